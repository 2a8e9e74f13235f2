/*
 * Downloads an object from a storage endpoint using a token and storage URL fetched through
 * ServerProxy. These are cached per account and container in a static map shared by all instances.
 * The file path packs account, container, host, version, profile id and object name. A path for a
 * profile other than the current company profile returns null. A 401 response causes one retry
 * with a forced token renewal.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.media.ExternalMedia.MediaDownloadException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.xmlrpc.android.XMLRPCException;

public class MediaPrivateCloudFiles extends MediaProvider {
	
	// Keyed by the combination of accountId and containerId;
	// each value holds the access token (AUTH_TOKEN) and the
	// retrieval url (STORAGE_URL)
	private static HashMap<String,HashMap<String,String>> sCloudFilesContainerList = new HashMap<String,HashMap<String,String>>();
	
	MediaPrivateCloudFiles(Context context) {
		super(context, MediaProviderType.PRIVATE_CLOUDFILES);
	}
	
	/**
	 * Fetches when the key "account_container" is missing or renew is set. An entry is stored only
	 * when AUTH_TOKEN came back, because only then does the map reach two keys. A failed renewal
	 * therefore keeps and returns the old entry, and with no entry at all it returns null.
	 */
	private HashMap<String,String> getToken(String accountId, String containerId, boolean renew) {
		String key = accountId + "_" + containerId;
		if (!sCloudFilesContainerList.containsKey(key) || renew) {
			HashMap<String,String> container = new HashMap<String,String>();
			try {
				HashMap<String, Object> accessTokenResult = ServerProxy.getInstance().getPrivateCloudFilesToken(accountId, containerId, renew);
				String accessToken = (String)accessTokenResult.get("AUTH_TOKEN");
				if (accessToken != null) {
					container.put("AUTH_TOKEN", accessToken);
					container.put("STORAGE_URL", (String)accessTokenResult.get("STORAGE_URL"));
					ZLog.d("MediaPrivateCloudFiles", "Storage URL: " + container.get("STORAGE_URL"));
				}
			} catch (XMLRPCException e) {
				e.printStackTrace();
			}
			
			if (container.size() == 2) {
				sCloudFilesContainerList.put(key, container);
			}
		}
		return sCloudFilesContainerList.get(key);
	}

	@Override
	public InputStream download(String filePath) throws MediaDownloadException {
		if (filePath == null || filePath.length() == 0) {
			return null;
		}
		
		// The limit of six keeps slashes inside the object name; for example
		// "acc/cont/host/v1/42/dir/a.jpg" gives the object name "dir/a.jpg". A non-numeric fifth
		// part throws NumberFormatException, not MediaDownloadException.
		String[] paths = filePath.split("/", 6);
		if (paths.length < 6) {
			return null;
		}
		
		String accountId = paths[0];
		String containerId = paths[1];
		String host = paths[2];
		String version = paths[3];
		long profileId = Long.parseLong(paths[4]);
		String objectName = paths[5];
		
		ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
		if (companyInfo.getProfileId() != profileId) {
			return null;
		}
		
		String storageUrl = null;
		String accessToken = null;
		
		int retry = 0;
		// First pass: renew is false. On a 401, retry becomes 1 and continue re-tests the loop,
		// giving a second pass with renew true. A second 401 makes retry 2 and ends in "File not
		// found", so at most two requests are made.
		do {
			boolean isRenew = (retry > 0);
			try {		
				// A null entry makes token.get throw, and the catch below reports that as
				// MediaDownloadException.
				HashMap<String,String> token = getToken(accountId, containerId, isRenew);
				storageUrl = token.get("STORAGE_URL");
				accessToken = token.get("AUTH_TOKEN");
				if ((storageUrl == null) || (storageUrl.length() == 0) ||
					(accessToken == null) || (accessToken.length() == 0)) {
					throw new Exception("Failed to get access to CloudFiles");
				}
				
				// For example, storage URL S, host h, version v1, profile 42 and object
				// "dir/a.jpg" request "S/h/v1/42/dir/a.jpg".
				HttpURLConnection connection = (HttpURLConnection)new URL(String.format(
							Locale.US,
							"%s/%s/%s/%d/%s", 
							storageUrl, 
							host, 
							version, 
							profileId,
							objectName)).openConnection();
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("X-Auth-Token", accessToken);
				connection.connect();
				
				int responseCode = connection.getResponseCode();
				InputStream stream = null;
				if (responseCode == HttpStatus.SC_OK) {
					stream = connection.getInputStream();
				}
				else if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
					retry++;
				}
				
				if ((responseCode == HttpStatus.SC_UNAUTHORIZED) && 
					(retry <= 1)) {
					continue;
				}
				
	  	  		if (responseCode != HttpStatus.SC_OK) {
	  	  			throw new Exception("File not found");
	  	  		}
	  	  		
	  	  		return stream;
			}
			catch (Exception e) {
				// Every failure, including missing credentials and non-200 statuses, is rethrown
				// with only its message.
				throw new MediaDownloadException(e.getMessage());
			}
		} while (retry <= 1);
		return null;
	}
}
