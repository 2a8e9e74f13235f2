/*
 * Downloads one S3 object, named by an S3 URI, into the app's attachment folder using credentials
 * parsed from a JSON string, and can then open the file in another app. The constructor parses the
 * URI and the credentials. downloadMedia picks a region, builds a local path from the decoded
 * object key, refuses keys that resolve outside the folder, and starts an asynchronous transfer.
 * It returns the local path at once, before the file is complete. The transfer listener later
 * dismisses the caller's dialog and, on completion, launches a viewer. Without credentials nothing
 * is downloaded and null is returned.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3URI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.AmazonS3Util;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

public class MediaS3 {
	private AmazonS3URI mUrl;
	/**
	 * Null when the credentials string was null or did not parse to a JSON object; downloadMedia
	 * then does nothing and returns null.
	 */
	private AWSCredentials mAWSCredentials;
    private Context mContext;
	
	public MediaS3(Context context, String url, String aws_creds) {
		mUrl = new AmazonS3URI(url);
		mAWSCredentials = parseCredentials(aws_creds);
        mContext = context;
	}
	
	/**
	 * Expects a JSON object with string members AWS_KEY and AWS_SECRET. A null string, or JSON
	 * that is not an object such as an array, yields null instead of credentials.
	 */
	private BasicAWSCredentials parseCredentials(String creds) {
		if (null != creds) {
			JsonParser parser = new JsonParser();
			JsonElement jsonTree = parser.parse(creds);
			if (jsonTree.isJsonObject()) {
				  JsonObject credsObject = jsonTree.getAsJsonObject();
				  String aws_key = credsObject.get("AWS_KEY").getAsString();
				  String aws_secret = credsObject.get("AWS_SECRET").getAsString();
				  return new BasicAWSCredentials(aws_key, aws_secret);
			}
		}
		return null;
	}

	/**
	 * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
	 * the prefix test. The added separator stops a sibling such as "/data/att2" from matching the
	 * base "/data/att". Example: base "/data/att" and key "../x" give "/data/x", which does not
	 * start with "/data/att/", so the result is false. The folder itself also yields false.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	public String downloadMedia(final boolean openAfterDownload, final DialogFragment dialogFragment) {
		if (mAWSCredentials != null) {
            try {
                final TransferUtility transferUtility;
                // A URI that names no region falls back to us-east-1.
                if (mUrl.getRegion() == null) {
                    transferUtility = AmazonS3Util.getTransferUtility(mContext, "us-east-1", mAWSCredentials);
                } else {
                    transferUtility = AmazonS3Util.getTransferUtility(mContext, mUrl.getRegion(), mAWSCredentials);
                }
                String attachmentFolder = String.valueOf(EMApplication.getAttachmentFolder());
                // The key in the URI is percent-encoded. Decoding turns "a%20b.pdf" into "a
                // b.pdf", and URLDecoder also turns '+' into a space. The decoded key is used both
                // for the local path and for the S3 request.
                String decodedKey = URLDecoder.decode(mUrl.getKey(), "UTF-8");
                String localUrl = attachmentFolder + File.separator + decodedKey;
                final File file = new File(localUrl);
                // The check runs on the decoded key, because decoding can produce "../" segments
                // that were hidden as percent escapes.
                if (!isInsideFolder(new File(attachmentFolder), file)) {
                    Log.e("MediaS3", "Invalid key " + mUrl.getKey());
                    return null;
                }
                // The download runs in the background, so the file at this path may still be
                // partial or missing when this method returns.
                TransferObserver observer = transferUtility.download(mUrl.getBucket(), decodedKey, file);
                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // COMPLETED opens the file, FAILED and CANCELED only dismiss the dialog.
                        // Other states, and downloads with openAfterDownload false, do nothing here.
                        if (state == TransferState.COMPLETED && openAfterDownload == true) {
                            // This branch and the FAILED/CANCELED one run only when
                            // openAfterDownload is true. In that case dialogFragment must be
                            // non-null.
                            dialogFragment.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The file is shared as a content URI under the app's provider
                            // authority, so the receiving app reads it through the provider rather
                            // than by file path.
                            Uri fileUri = FileProvider.getUriForFile(mContext, Constants.PROVIDER_AUTHORITY, file);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setData(fileUri);

                            // Read access is granted to every activity that can handle the intent,
                            // because the content URI cannot be read without that grant.
                            List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                mContext.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            mContext.startActivity(intent);
                        } else if ((state == TransferState.FAILED || state == TransferState.CANCELED) && openAfterDownload == true) {
                            dialogFragment.dismiss();
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onError(int id, Exception e) {
                        // Errors are only logged here. Dismissing the dialog depends on
                        // onStateChanged reporting FAILED.
                        Log.e("MediaS3", e.getMessage() + " for key " + mUrl.getKey());
                    }
                });
                // The return value is where the file will land, not proof that it exists.
                return localUrl;
            } catch (IOException e) {
                // Reached when decoding the key or resolving canonical paths fails. The method
                // then falls through and returns null.
                Log.e("MediaS3", e.getMessage());
            }
        }
		return null;
	}
}
