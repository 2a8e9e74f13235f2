/*
 * Fetches a URL, follows redirects by hand, and saves the text as a file in the application's
 * attachment folder. It returns the saved file's path, or null on any failure.
 */
package com.dalledor.apps.iform.core.util.media;

import android.util.Log;

import com.dalledor.apps.iform.core.EMApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaHtml {
	private String mUrl;
	
	public MediaHtml(String filePath) {
		mUrl = filePath;
	}
	
	public String downloadHtml(String localFileName) {		
		try {
			int index = mUrl.lastIndexOf("/");
			URL url = new URL(mUrl);
			if (localFileName == null) {
				localFileName = mUrl.substring(index + 1);
			}
			String localFilePath = EMApplication.getAttachmentFolder() + "/" + localFileName;
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // follow 3xx redirects until a non-redirect response
            int status = conn.getResponseCode();
            // Only 301, 302 and 303 are followed, and each hop opens a new connection. The
            // Location value is parsed on its own, so it must be an absolute URL or the method
            // returns null.
            while (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER) {
                // get redirect url from "location" header field
                String newUrl = conn.getHeaderField("Location");

                // open the new connnection again
                conn = (HttpURLConnection) new URL(newUrl).openConnection();
                status = conn.getResponseCode();
            }
		
			// The text is decoded with the platform default charset and rewritten line by line, so
			// every line, including the last, ends with "\n".
			BufferedReader in = new BufferedReader(
			                        new InputStreamReader(
			                        conn.getInputStream()));
			
			try {
				String inputLine;
				File file = new File(localFilePath);
				FileWriter fileWriter = new FileWriter(file);
				try {
					while ((inputLine = in.readLine()) != null) {
						fileWriter.write(inputLine);
						fileWriter.write("\n");
					}
				} finally {
					fileWriter.close();
				}
			} finally {
				in.close();
			}
			return localFilePath;
		}
		catch (Exception e) {
			// Any error, such as a bad URL or a failed write, is logged, and the method returns
			// null.
			Log.e("MediaHtml", "Failed to download html: " + e.getMessage(), e);
		}
		
		return null;
	}
}
