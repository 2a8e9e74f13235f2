/*
 * Maps a scheme name to a downloader. "dropbox", "box" and "privatecloudfiles" get an instance
 * cached by the current company profile id and then by type. Any other name gets a new MediaUrl on
 * each call. Subclasses implement download for the part of the address after the scheme.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.dalledor.apps.iform.core.data.ZCCompanyInfo;

import java.io.InputStream;
import java.util.HashMap;

public abstract class MediaProvider {
	public enum MediaProviderType {
	   URL, 
	   DROPBOX,
	   BOX,
	   PRIVATE_CLOUDFILES
	}
	
	/**
	 * Keyed by profile id, so state held inside a provider, such as the Box OAuth client or the
	 * Dropbox token, is not shared between profiles.
	 */
	private static HashMap<Long, HashMap<MediaProviderType, MediaProvider>> sMediaProviderList = new HashMap<Long, HashMap<MediaProviderType, MediaProvider>>();
	
	public static MediaProvider getMediaProvider(Context context, String providerName) {
		// Determine media provider
		MediaProviderType providerType = MediaProviderType.URL;
		if (providerName.equals("dropbox")) {
			providerType = MediaProviderType.DROPBOX;
		}
		else if (providerName.equals("box")) {
			providerType = MediaProviderType.BOX;
		}
		else if (providerName.equals("privatecloudfiles")) {
			providerType = MediaProviderType.PRIVATE_CLOUDFILES;
		}
		else {
			// Any other name, including ones like "https", is passed on to a new, uncached
			// MediaUrl.
			return new MediaUrl(context, providerName);
		}
		
		// Use media provider instance cache
		Long curProfileId = ZCCompanyInfo.getSharedCompanyInfo().getProfileId();
		HashMap<MediaProviderType, MediaProvider> providerList = null;
		if (sMediaProviderList.containsKey(curProfileId)) {
			providerList = sMediaProviderList.get(curProfileId);
		}
		else {
			providerList = new HashMap<MediaProviderType, MediaProvider>();
			sMediaProviderList.put(curProfileId, providerList);
		}
		
		// A cached instance keeps the context from the first call for its profile and type, and
		// later contexts are ignored.
		if (!providerList.containsKey(providerType)) {
			switch (providerType) {
				case DROPBOX:
					providerList.put(providerType, new MediaDropbox(context));
					break;
					
				case BOX:
					providerList.put(providerType, new MediaBox(context));
					break;
					
				case PRIVATE_CLOUDFILES:
					providerList.put(providerType, new MediaPrivateCloudFiles(context));
					break;
					
				// URL never reaches here because unknown names returned above.
				default:
					break;
			}
		}
		return providerList.get(providerType);
	}
	
	protected Context mContext = null;
	
	protected MediaProvider(Context context, MediaProviderType mediaType) {
		mContext = context;
	}
	
	public abstract InputStream download(String filePath) throws ExternalMedia.MediaDownloadException;
}
