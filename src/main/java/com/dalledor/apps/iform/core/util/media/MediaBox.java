/*
 * Resolves a slash-separated Box path to a file id and streams that file's content from the Box
 * API, putting a bearer token from OAuth2Client on every request. When the client has no token, or
 * its token is within 100 seconds of expiry, the client calls onAccessTokenExpires here, which
 * asks ServerProxy for a new one. The lookup first uses the search endpoint and checks both the
 * name and the ancestor folder names. If that finds nothing, it walks the folders one level at a
 * time from the root id "0". A lookup failure gives a null id, and download reports it as
 * MediaDownloadException.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.google.android.gms.security.ProviderInstaller;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.api.OAuth2Client;
import com.dalledor.apps.iform.core.util.api.OAuth2Client.OAuth2AccessToken;
import com.dalledor.apps.iform.core.util.api.OAuth2Client.OnAccessTokenExpiresListener;
import com.dalledor.apps.iform.core.util.media.ExternalMedia.MediaDownloadException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCException;

public class MediaBox extends MediaProvider implements OnAccessTokenExpiresListener {
    /**
     * There is one client per MediaBox, and MediaProvider caches MediaBox per profile, so the
     * token is reused across downloads for that profile.
     */
    private OAuth2Client sOAuth2Client = null;
	
	MediaBox(Context context) {
		super(context, MediaProviderType.BOX);
		sOAuth2Client = new OAuth2Client(mContext, this);
	}
	
	private String getBoxIdFromFilePath(String filePath) {
		String boxId = null;
		
		// The last element is the search query; for example "Docs/Reports/a.pdf" searches for
		// "a.pdf" and then checks the folders "Docs" and "Reports".
		String[] path = filePath.split("/");
		String name = path[path.length - 1];
		int offset = 0;
		
		try {
			do {
				List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
				searchParams.add(new BasicNameValuePair("fields", "name,path_collection"));
				searchParams.add(new BasicNameValuePair("query", name));
				// Results come in pages of 200. The offset grows by 200 after each page until a
				// match is found or the offset reaches total_count, so 450 hits take three
				// requests.
				searchParams.add(new BasicNameValuePair("limit", Integer.valueOf(200).toString()));
				searchParams.add(new BasicNameValuePair("offset", Integer.valueOf(offset).toString()));
				searchParams.add(new BasicNameValuePair("type", "file"));
				searchParams.add(new BasicNameValuePair("content_types", "name"));
				HttpURLConnection connection = (HttpURLConnection)new URL("https://api.box.com/2.0/search" + "?"
			      				 					+ URLEncodedUtils.format(searchParams, "UTF-8")).openConnection();
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				sOAuth2Client.addAuthorization(connection);
				connection.connect();
				
				JSONObject response = new JSONObject(Util.readStringFromInputStream(connection.getInputStream()));
				int total = response.getInt("total_count");
				JSONArray entries = response.getJSONArray("entries");
				
				final int len = entries.length();
				for (int i = 0; i < len; ++i) {
					JSONObject entry = entries.getJSONObject(i);
					// Search results can be partial name matches, so the name must be exactly
					// equal before the folder chain is compared.
					if (entry.getString("name").equals(name)) {
						if (isEqualPathCollection(path, entry.getJSONObject("path_collection"))) {
							boxId = entry.getString("id");
							ZLog.d("MediaBox", "Box search found file: " + name + " File id: " + boxId);
							break;
						}
					}
				}
				
				offset += 200;
				
				if (boxId != null) {
					break;
				}
				else if (total <= offset) {
					break;
				}
			} while (true);
    
			// Fallback walk: at each level, list the current folder's items in pages of 1000 and
			// take the entry whose name exactly matches that path element. Intermediate elements
			// must be folders and the last must be a file. The id found becomes the folder listed
			// at the next level.
			if (boxId == null) {
				// Traverse file path to find box id
				String folderId = "0";
				int limit = 1000;
				for (int level=0; level<path.length; ++level) {
					offset = 0;
					String cacheId = null;
					
					do {
						String urlString = "https://api.box.com/2.0/folders/" + folderId + "/items";
						List<NameValuePair> querParams = new ArrayList<NameValuePair>();
						querParams.add(new BasicNameValuePair("fields", "name"));
						querParams.add(new BasicNameValuePair("limit", Integer.valueOf(limit).toString()));
						querParams.add(new BasicNameValuePair("offset", Integer.valueOf(offset).toString()));
			      		URL url = new URL(urlString + "?" + URLEncodedUtils.format(querParams, "UTF-8"));
			      		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			      		
			      		connection.setDoInput(true);
			      		connection.setRequestMethod("GET");
			      		sOAuth2Client.addAuthorization(connection);
			      		connection.connect();
			      		
			      		InputStream in = null;
			      		JSONObject response;
			      		try {
			      			in = connection.getInputStream();
			      			response = new JSONObject(IOUtils.toString(in));
			      		}
			      		finally {
			      			// By this point the body has been read fully into the JSON object, so
			      			// the stream and connection are released before the paging counters
			      			// are used.
			      			IOUtils.closeQuietly(in);
			      			connection.disconnect();
			      		}
			      		int total = response.getInt("total_count");
			      		JSONArray entries = response.getJSONArray("entries");
			      		
			      		final int len = entries.length();
			      		for (int i = 0; i < len; ++i) {
			      			JSONObject entry = entries.getJSONObject(i);
			      			
			      			String type = entry.getString("type");
				      		if (((level != (path.length - 1)) &&
				      			 (type.equals("folder"))) ||
				      			((level == (path.length - 1)) &&
					      		 (type.equals("file")))) {
				      			String folderName = entry.getString("name");
				      			if (folderName.equals(path[level])) {
				      				cacheId = entry.getString("id");
				      				ZLog.d("MediaBox", "Box scan found folder: " + path[level] + " Found id: " + cacheId);
				      				break;
				      			}
				      		}
			      		}
			      		
			      		offset += limit;
			      		
			      		if (cacheId != null) {
			      			break;
			      		}
			      		else if (total <= offset) {
			      			break;
			      		}
					} while (true);
		      
					if (cacheId != null) {
						folderId = cacheId;
					}
					else {
						// Path element not found, stop traversing
						folderId = "0";
						break;
					}
				}
				if (!folderId.equals("0")) {
					boxId = folderId;
				}
			}
		}
		catch (Exception e) {
			// Any network, JSON or token-refresh error ends the lookup with null. An error in the
			// search phase therefore skips the folder walk entirely.
			e.printStackTrace();
		}
		
		return boxId;
	}
	
	/**
	 * Walks the ancestors Box reports for a hit, skipping the root entry with id "0", and compares
	 * each name with the path element at the same position. It returns whether the count of
	 * compared names, including one that ended the loop, equals path.length - 1. For example, path
	 * {"Docs","a.pdf"} with entries [root, Docs] gives 1, which equals 2 - 1.
	 */
	private boolean isEqualPathCollection(String[] path, JSONObject pathCollection) {
		int index = 0;
		try {
			JSONArray entries = pathCollection.getJSONArray("entries");
			final int len = entries.length();
			for (int i = 0; i < len; ++i) {
				JSONObject entry = entries.getJSONObject(i);
				if (!entry.getString("id").equals("0")) {
					String name = entry.getString("name");
					if (!name.equals(path[index++])) {
						break;
					}
				}
			}
			
			return (index == (path.length - 1));
		}
		catch (JSONException e) {
		}
		// A missing entries, id or name field lands here and counts as no match.
		return false;
	}

	@Override
	public InputStream download(String filePath) throws MediaDownloadException {
		try {
			// Updates the device's security provider through Google Play services before any HTTPS
			// request. Failures here are also wrapped as MediaDownloadException.
			ProviderInstaller.installIfNeeded(EMApplication.getInstance().getApplicationContext());
			String boxId = getBoxIdFromFilePath(filePath);
			if (boxId == null) {
				throw new MediaDownloadException("Unable to find file at path: " + filePath);
			}
    		
			HttpURLConnection connection = (HttpURLConnection)new URL("https://api.box.com/2.0/files/" + boxId + "/content").openConnection();
	      	connection.setDoInput(true);
	      	connection.setRequestMethod("GET");
	      	sOAuth2Client.addAuthorization(connection);
	      	connection.connect();
	  	  	// Any status other than 200 is reported as "File not found". On 200 the caller
	  	  	// receives the open stream and must close it.
	  	  	if (connection.getResponseCode() != HttpStatus.SC_OK) {
	  	  		throw new Exception("File not found");
	  	  	}
	  	  	else {
	  	  		return connection.getInputStream();
	  	  	}
		}
		catch (Exception e) {
			// Every failure is rewrapped here with only its message, including the
			// MediaDownloadException thrown above for a missing id.
			throw new MediaDownloadException(e.getMessage());
		}
	}

	@Override
	public OAuth2AccessToken onAccessTokenExpires() {
		ZLog.i("MediaBox", "Refreshing access token");
		long expireTime = 0;
		String accessToken = null;
		try {
			HashMap<String, Object> accessTokenResult = ServerProxy.getInstance().getMediaConnectorToken(3);
			accessToken = (String)accessTokenResult.get("ACCESS_TOKEN");
			if (accessToken != null) {
				// Both times come from the server, so the remaining lifetime uses the server
				// clock. For example, modified 1000 and current 2000 give 2500 seconds, which
				// OAuth2AccessToken adds to the device's current time.
				int currentTime = ((Integer)accessTokenResult.get("CURRENT_DATE")).intValue();
				int createdTime = ((Integer) accessTokenResult.get("MODIFIED_DATE")).intValue();
				// Seconds left until 3500 seconds after the token was modified
				expireTime = (createdTime + (3500 - currentTime));
				ZLog.d("MediaBox", "Expire time: " + expireTime);
			}
		} catch (XMLRPCException e) {
			// An XML-RPC failure is only logged. With no token this returns null, and OAuth2Client
			// then throws AccessTokenRefreshException.
			e.printStackTrace();
		}
		
		return accessToken == null ? null : new OAuth2AccessToken(accessToken, expireTime);
	}
}
