/*
 * Downloads one media item named by the intent extras and reports the outcome by broadcast. The
 * file type picks the download path: attachment types go through ServerProxy, html goes through
 * MediaHtml. The completion broadcast carries the resulting local link and the element id, and any
 * exception becomes an error broadcast instead.
 */
package com.dalledor.apps.iform.core.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.util.media.MediaHtml;

public class MediaDownloadService extends IntentService {
    public MediaDownloadService() {
        super("MediaDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String urlPath = intent.getStringExtra("url_extra");
            // A missing element id arrives as 0.
            long id = intent.getLongExtra("element_id_extra", 0);
            String fileType = intent.getStringExtra("file_type_extra");

            try {
                Intent completionIntent = new Intent("com.dalledor.app.iform.core.MediaDownloadService.COMPLETION_CALLBACK");
                // An unlisted type adds no local_link_extra, but the completion broadcast is still
                // sent with the id. A null type makes the String switch throw
                // NullPointerException, which the catch turns into an error broadcast.
                switch (fileType){
                    case "mp4":
                    case "mov":
                    case "pdf":
                    case "jpeg":
                    case "jpg":
                    case "png":
                        completionIntent.putExtra("local_link_extra", ServerProxy.downloadAttachment(urlPath, this, null));
                        break;
                    case "html":
                        completionIntent.putExtra("local_link_extra", new MediaHtml(urlPath).downloadHtml(null));
                        break;
                }
                completionIntent.putExtra("element_id_extra", id);
                sendBroadcast(completionIntent);
            }
            catch (Exception e){
                Intent exceptionIntent = new Intent("com.dalledor.app.iform.core.MediaDownloadService.ERROR_CALLBACK");
                exceptionIntent.putExtra("exception_extra", e.getLocalizedMessage());
                sendBroadcast(exceptionIntent);
                Log.e("MediaDownloadService", e.getMessage());
            }
        }
    }
}
