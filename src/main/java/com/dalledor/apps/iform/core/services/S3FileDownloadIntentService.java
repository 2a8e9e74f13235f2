/*
 * Downloads one file from the S3 bucket through a TransferUtility and reports progress, completion
 * and errors as broadcasts keyed by the requested S3 path. A key whose name ends in ".db" is
 * written to the app's database path under that name. Any other key is treated as a media upload
 * and written to a per-user media folder under the files directory, after a check that the
 * resolved path stays inside it. Both branches attach the same listener logic, so the receivers
 * see identical progress and error extras either way.
 */
package com.dalledor.apps.iform.core.services;

import android.app.IntentService;
import android.content.Intent;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.AmazonS3Util;

import java.io.File;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that downloads uploaded database and media files
 * from AWS S3 and reports progress through broadcasts.
 */
public class S3FileDownloadIntentService extends IntentService {
    /**
     * Only the bucket name is kept here, and the folder prefix travels inside the requested key.
     */
    private String mBucketName = "mobile-client-logs-2018";
    private TransferUtility mTransferUtility;
    private TransferObserver mTransferObserver;

    public S3FileDownloadIntentService() {
        super("S3FileDownloadIntentService");
    }

    private void sendCallback(int progress, String file)
    {
        Intent progressIntent = new Intent("com.dalledor.app.iform.core.S3FileDownloadIntentService.PROGRESS_CALLBACK");
        progressIntent.putExtra("progress_extra", progress);
        progressIntent.putExtra("filename_extra", file);
        sendBroadcast(progressIntent);
    }

    /**
     * The id is the transfer id, or -1 when the request is rejected before any transfer exists.
     */
    private void sendErrorCallback(String file, int id, Exception ex)
    {
        Intent ExceptionIntent = new Intent("com.dalledor.app.iform.core.S3FileDownloadIntentService.ERROR_CALLBACK");
        ExceptionIntent.putExtra("transfer_observer_id_extra", id);
        ExceptionIntent.putExtra("exception_extra", ex.getMessage());
        ExceptionIntent.putExtra("filename_extra", file);
        sendBroadcast(ExceptionIntent);
    }

    /**
     * The directory path gets a trailing separator so that a sibling such as "files2" does not
     * pass a prefix test against "files". Canonical paths resolve ".." segments and symlinks
     * first, and an IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file)
    {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fileToDownload = intent.getStringExtra("filename_extra");

        // Keeps only the last path segment, so "a/b/x.db" gives "x.db". A key without "/" is used
        // whole, because lastIndexOf returns -1.
        String fileName = fileToDownload.substring(fileToDownload.lastIndexOf("/") + 1);

        BasicSessionCredentials credentialsProvider = AmazonS3Util.getCredentialsProvider();
        mTransferUtility = AmazonS3Util.getTransferUtility(EMApplication.getInstance().getApplicationContext(), "us-east-1", credentialsProvider);


        if (fileName.endsWith(".db")){
            File myFile = this.getDatabasePath(fileName);
            // The parent folder is created only when the file is missing, so the transfer has a
            // directory to write into.
            if(!myFile.exists()) {
                File dbFolder = new File(myFile.getParent());
                dbFolder.mkdirs();
            }
            mTransferObserver = mTransferUtility.download(mBucketName, fileToDownload, myFile);
            mTransferObserver.setTransferListener(new TransferListener()
            {
                public void onError(int id, Exception ex)
                {
                    // The failed transfer is cancelled before the error is reported.
                    mTransferUtility.cancel(id);
                    sendErrorCallback(fileToDownload, id, ex);
                }
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
                {
                    // A zero total is skipped, since the float division would give NaN and the
                    // percentage would be meaningless.
                    if (bytesTotal == 0)
                    {
                        return;
                    }

                    // For example, 512 of 2048 bytes gives 0.25 × 100 = 25, and the cast truncates
                    // any fraction.
                    long percentile = (long) (((float) bytesCurrent / bytesTotal) * 100);
                    // 100 is held back here and sent only from onStateChanged on COMPLETED, so
                    // receivers get 100 exactly once and only after the file is complete.
                    if (percentile != 100)
                    {
                        sendCallback((int) percentile, fileToDownload);
                    }

                }
                public void onStateChanged(int id, TransferState state)
                {
                    if (state == TransferState.COMPLETED)
                    {
                        sendCallback(100, fileToDownload);
                    }
                }
            });
            mTransferObserver.getState();
        } else {

            // file path is .../{serverName}/{time}-{username}/media/{file}
            String[] s3_folders = fileToDownload.split("/");
            // For "Android-db-files/s1/1700-bob/media/photo.jpg" the split has 5 parts, and index
            // 2 is "1700-bob". The user name after the first "-" is "bob", so the local path is
            // files/bob/media/photo.jpg. Without a "-", indexOf gives -1 and the whole folder name
            // is kept.
            String uploadFolder = s3_folders[s3_folders.length - 3];
            String userName = uploadFolder.substring(uploadFolder.indexOf("-") + 1);
            String localDirName = userName + File.separator + "media";
            String localDirPath = this.getFilesDir().getAbsolutePath() + File.separator + localDirName;
            String localPath = localDirPath + File.separator + s3_folders[s3_folders.length - 1];
            File myFile = new File(localPath);

            // The check rejects any resolved path that leaves the files directory. Nothing is
            // created or downloaded then, and the error goes out with id -1.
            if (!isInsideDirectory(this.getFilesDir(), myFile)) {
                sendErrorCallback(fileToDownload, -1, new IOException("Invalid file path: " + fileToDownload));
                return;
            }

            // All missing folders on the way to the media file are created before the download
            // starts.
            File localDir = new File(myFile.getParent());
            localDir.mkdirs();

            mTransferObserver = mTransferUtility.download(mBucketName, fileToDownload, myFile);
            mTransferObserver.setTransferListener(new TransferListener()
            {
                public void onError(int id, Exception ex)
                {
                    mTransferUtility.cancel(id);
                    sendErrorCallback(fileToDownload, id, ex);
                }
                // Same rule as the database branch: a zero total is ignored, and 100 is sent only
                // on completion.
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
                {
                    if (bytesTotal == 0)
                    {
                        return;
                    }

                    long percentile = (long) (((float) bytesCurrent / bytesTotal) * 100);
                    if (percentile != 100)
                    {
                        sendCallback((int) percentile, fileToDownload);
                    }
                }
                public void onStateChanged(int id, TransferState state)
                {
                    if (state == TransferState.COMPLETED)
                    {
                        sendCallback(100, fileToDownload);
                    }
                }
            });
            mTransferObserver.getState();
        }
    }
}
