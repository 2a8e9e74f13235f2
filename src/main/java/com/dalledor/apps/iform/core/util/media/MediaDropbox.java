/*
 * Downloads a Dropbox file with one POST to the content API. The path goes as JSON in the
 * Dropbox-API-Arg header, and the company's stored Dropbox token goes as a bearer token. The token
 * is read from ZCCompanyInfo when the provider is built, and read again before a request only if
 * it is still null or empty. On failure the error response body is logged, and the exception is
 * rethrown as MediaDownloadException.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.media.ExternalMedia.MediaDownloadException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class MediaDropbox extends MediaProvider {
    /**
     * This value is cached per instance and re-read only when null or empty, so a replaced
     * non-empty token is not seen by this instance.
     */
    private String sOAuth1Token = null;

	MediaDropbox(Context context) {
		super(context, MediaProviderType.DROPBOX);
        initialDropBoxToken();
	}

    private void initialDropBoxToken() {
        ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
        String token = companyInfo.getDropboxAccessToken();
        sOAuth1Token = token;
    }

    /**
     * Reads the whole error body line by line without line breaks, for the debug log only. A null
     * stream means there is no body, and read errors are just printed.
     */
    private void logErrorMessage(InputStream in){
        if (null == in) {
            return;
        }

        BufferedReader br = null;
        StringBuilder sb = null;

        try {
            sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            ZLog.d("MediaDropbox", "error response body = " + sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (sb != null) {
                    sb.setLength(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	@Override
	public InputStream download(String filePath) throws MediaDownloadException {
		// A null or empty path returns null instead of throwing, so callers must check for null.
		if (filePath == null || filePath.length() == 0){
			return null;
		}
		HttpURLConnection connection = null;
		try {
      		
			URL url =  new URL("https://content.dropboxapi.com/2/files/download");
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setRequestMethod("POST");

			if (sOAuth1Token == null || sOAuth1Token.length() == 0){
				initialDropBoxToken();
			}
			JSONObject dropboxPath = new JSONObject();
			String jsonInString = filePath;

			// Dropbox paths are rooted, so "docs/a.pdf" is sent as "/docs/a.pdf".
			if(!jsonInString.startsWith("/")){
				jsonInString = "/" + jsonInString;
			}
			dropboxPath.put("path", jsonInString);

			jsonInString = dropboxPath.toString();

			// The JSON encoder writes "/" as "\/". Removing every backslash turns
			// {"path":"\/docs\/a.pdf"} into {"path":"/docs/a.pdf"} for the header.
			jsonInString = jsonInString.replace("\\","");

			connection.setRequestProperty("Authorization", "Bearer " + sOAuth1Token);
			connection.setRequestProperty("Dropbox-API-Arg", jsonInString);
			connection.setRequestProperty("Content-Type", "");
			ZLog.d("MediaDropbox", "dropbox file path = " + jsonInString);
			connection.connect();
			int responseCode = connection.getResponseCode();
			ZLog.d("MediaDropbox","drop box response code = " + responseCode);

			// Any status other than 200 becomes "File not found". On 200 the caller owns the
			// returned stream.
			if (responseCode != HttpStatus.SC_OK) {
				throw new Exception("File not found");
			} else { // success
				return connection.getInputStream();
			}
		}
		catch (Exception e) {
			if (null != connection){
				// After an error status the error stream holds the body, and logErrorMessage
				// ignores a null stream.
				InputStream errorStream = connection.getErrorStream();
				logErrorMessage(errorStream);
			}
			ZLog.d("MediaDropbox",e.toString());
			throw new MediaDownloadException(e.getMessage());
		}
	}

}
