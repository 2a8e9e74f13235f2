/*
 * Fills the inherited picklist with files from the public Downloads directory, newest first. It
 * keeps only readable files from 1 byte up to 10 MB whose MIME type is listed in the
 * widget_file_upload_valid_mime_type resource array. Each kept file becomes a map that uses its
 * name as both label and key.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.dalledor.apps.iform.core.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class FileUploadEditor extends PicklistEditor {

    @Override
    protected void initializeOptionList() {
        mOptionList = new ArrayList<>();
        File downloadsDir = android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        // An unreadable or missing directory, or a failed listing, leaves the option list empty.
        if ((downloadsDir == null) || (!downloadsDir.canRead())) {
            return;
        }
        File[] files = downloadsDir.listFiles();
        if (files == null) {
            return;
        }

        Arrays.sort(files, new LastModifiedComparator());
        ContentResolver cr = getContentResolver();
        // 10485760 bytes is 10 × 1024 × 1024.
        final int MAX_FILE_SIZE = 10485760; // 10MB
        String[] validMimeTypes = getResources().getStringArray(R.array.widget_file_upload_valid_mime_type);
        HashSet<String> validMimeTypeSet = new HashSet<String>(Arrays.asList(validMimeTypes));

        for (int i = 0; i < files.length; i++) {
            HashMap<String, Object> fileMap = new HashMap<String, Object>();
            File file = files[i];

            // check file
            if (!file.canRead() ||
                    (file.length() == 0) ||
                    (file.length() > MAX_FILE_SIZE)) {
                continue;
            }
            Uri u = Uri.fromFile(file);
            String mime = cr.getType(u);

            // When the resolver gives no type, the type is guessed from the file extension; a file
            // with no known type stays null and is skipped by the set check below.
            if (mime == null) {
                String uri = u.toString();
                String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
                if (ext != null) {
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                }
            }

            if (!validMimeTypeSet.contains(mime)) {
                continue;
            }
            fileMap.put("label", file.getName());
            fileMap.put("key_value", file.getName());
            // sort_order is the index in the sorted array, so skipped files leave gaps, for
            // example 0, 2, 5.
            fileMap.put("sort_order", i);
            mOptionList.add(fileMap);
        }
    }

    // Newest files first
    private class LastModifiedComparator implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            // Negating the ascending comparison puts larger last-modified times, meaning the newer
            // files, first.
            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified()) * -1;
        }
    }

}
