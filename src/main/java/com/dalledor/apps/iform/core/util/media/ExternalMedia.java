package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalMedia {
	@SuppressWarnings("serial")
	public static class MediaDownloadException extends Exception {
		public MediaDownloadException(String message) {
			super(message);
		}
	}
	
	private Context mContext = null;
	private MediaProvider mMediaProvider = null;
	private String mFilePath = null;
	
	public ExternalMedia(Context context, String url) {
		mContext = context;
		
		Pattern filePathPattern = Pattern.compile("^([a-zA-Z0-9]+)://(.*)$");
		Matcher matcher = filePathPattern.matcher(url);
		String protocol;
		if (matcher.find()) {
			protocol = matcher.group(1).toLowerCase(Locale.US);
			mFilePath = matcher.group(2);
			ZLog.i("ExternalMedia", "Protocol: " + protocol + " File path: " + mFilePath);
			mMediaProvider = MediaProvider.getMediaProvider(mContext, protocol);
		}
	}
	
	public static InputStream downloadFile(Context context, String url) throws MediaDownloadException {
		return new ExternalMedia(context, url).download();
	}
	
	public InputStream download() throws MediaDownloadException {
		// Null when the URL did not match the pattern, or when no provider came back for its
		// protocol.
		if (mMediaProvider == null) {
			throw new MediaDownloadException(mContext.getResources().getString(R.string.media_error_unknown_protocol));
		}
		else {
			return mMediaProvider.download(mFilePath);
		}
	}
}
