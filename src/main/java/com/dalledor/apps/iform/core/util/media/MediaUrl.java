/*
 * A MediaProvider of URL type that fetches media with a plain GET request. It prefixes the
 * configured protocol to an address given without a scheme and returns the response body stream.
 * Any failure is rethrown as MediaDownloadException, which carries only the message.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaUrl extends MediaProvider {
    private String mProtocol = null;

    MediaUrl(Context c, String protocol) {
        super(c, MediaProviderType.URL);

        mProtocol = protocol;
    }

    @Override
    public InputStream download(String url) throws ExternalMedia.MediaDownloadException {
        try {
            URL mediaUrl = new URL(mProtocol + "://" + url);
            HttpURLConnection connection = (HttpURLConnection) mediaUrl.openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.connect();
            // The caller receives the open stream and is responsible for closing it. The
            // connection is not disconnected here.
            return connection.getInputStream();
        } catch (Exception e) {
            throw new ExternalMedia.MediaDownloadException(e.getMessage());
        }
    }
}
