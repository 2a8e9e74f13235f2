package com.dalledor.apps.iform.core.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.PageEditControllerIdlingResource;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.util.AmazonS3Util;
import com.dalledor.apps.iform.core.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCException;

/**
 * An {@link IntentService} that uploads the database, media files and logs to AWS S3
 * and posts a summary of the upload to Slack.
 */
public class DbUploadIntentService extends IntentService {
    private static final String BUCKET = "mobile-client-logs-2018/Android-db-files";
    private String mBucket = BUCKET;
    private String mMedia;
    private String mLogs;

    public DbUploadIntentService() {
        super("DbUploadIntentService");
    }

    private void publishProgress(String progressMessage) {

        Intent messageIntent = new Intent("com.dalledor.app.iform.core.DbUploadIntentService.MESSAGE_CALLBACK");
        messageIntent.putExtra("extra_message_from_upload_service", progressMessage);
        sendBroadcast(messageIntent);
    }

    /**
     * Every run ends with exactly one call here, including failures, because it balances the
     * increase made at the start of onHandleIntent.
     */
    private void publishReturnValue(String exceptionMessage) {
        Intent returnIntent = new Intent("com.dalledor.app.iform.core.DbUploadIntentService.RETURN_CALLBACK");
        returnIntent.putExtra("extra_exception_message_from_upload_service", exceptionMessage);
        sendBroadcast(returnIntent);
        // entirely for our test app to know when to start the next test
        PageEditControllerIdlingResource.decrease();
    }

    /**
     * Builds filepaths for AWS
     * Dependent on time of upload and user info
     */
    private void setup()
    {
        // Seconds since the epoch, so two uploads by the same user in the same second share a
        // folder.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String serverName = prefs.getString("serverName", "");
        String username = prefs.getString("username", "");
        // Example: server "s1", user "bob" at epoch second 1700 gives
        // ".../Android-db-files/s1/1700-bob".
        mBucket = BUCKET + "/" + serverName + "/" + time + "-" + username;
        mMedia = mBucket + "/media";
        mLogs = mBucket + "/logs";
    }

    /**
     * Uploads a file to Amazon AWS.
     *
     * @param s3Client client used for the upload
     * @param bucket target bucket path
     * @param file file to upload
     * @return true when the upload succeeds, false when it fails with any exceptions
     */
    private boolean uploadFile(AmazonS3Client s3Client, String bucket, File file) {
        try {
            // The object key is the bare file name, so files with the same name in one folder
            // overwrite each other.
            s3Client.putObject(bucket, file.getName(), file);
        } catch (AmazonServiceException ex) {
            Log.e("DbUploadIntentService", ex.getMessage(), ex);
            return false;
        } catch (AmazonClientException ex) {
            Log.e("DbUploadIntentService", ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link        android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Must be matched by the decrease in publishReturnValue, which every branch below reaches
        // unless an unchecked exception escapes.
        PageEditControllerIdlingResource.increase();

        // Runs before the null check, so the paths are built even when no intent arrives.
        setup();

        String returnValue = "";
        if (intent != null) {
            final String ARG_REASON = intent.getStringExtra("extra_reason");

            final ServerProxy serverProxy = ServerProxy.getInstance();

            publishProgress(getString(R.string.login));

            try {
                // logging parameters
                JSONObject message = new JSONObject();
                JSONObject slackMsg = new JSONObject();
                message.put("*Reason for Upload*", ARG_REASON);
                // Starts as true and is overwritten with false only when the database upload
                // fails.
                message.put("*DB Upload Successful*", true);
                message.put("*Servername*", PreferenceManager.getDefaultSharedPreferences(this).getString("serverName",""));
                message.put("*Username*", PreferenceManager.getDefaultSharedPreferences(this).getString("username",""));
                message.put("*OS Version*", Build.VERSION.RELEASE);
                message.put("*App Version*", EMApplication.getInstance().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
                message.put("*Device Model*", Build.MODEL);


                // Login failure throws XMLRPCException and ends the run before anything is
                // uploaded.
                serverProxy.login();
                publishProgress(getString(R.string.uploading_database_file));

                File myFile = this.getDatabasePath(DatabaseHelper.getDbName());
                if(!myFile.exists())
                {
                    returnValue = getString(R.string.could_not_find_file);
                }
                else {
                    // logging second batch of parameters
                    String fileName = myFile.getName();
                    // Integer division truncates, so files under 1024 bytes report "0 KB".
                    long numKiloBytes = myFile.length() / 1024;
                    String fileSize = numKiloBytes + " KB";
                    message.put("*FileName*", fileName);
                    message.put("*DB FileSize*", fileSize);

                    // uploading database
                    BasicSessionCredentials credentialsProvider = AmazonS3Util.getCredentialsProvider();
                    AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
                    AmazonS3Util.setEndpoint(s3Client);
                    // Media and logs are uploaded only when the database upload succeeds.
                    if(uploadFile(s3Client, mBucket, myFile)) {
                        returnValue += getString(R.string.upload_database_success) + "\n";
                        // uploading media
                        File mediaFolder = EMApplication.getMediaFolder();
                        // listFiles returns null when the folder is missing or unreadable, which
                        // is treated as an empty folder.
                        File[] mediaFileArray = mediaFolder.listFiles();
                        if (mediaFileArray == null) {
                            mediaFileArray = new File[0];
                        }
                        int numMediaFiles = mediaFileArray.length;
                        int numMediaUploads = 0;
                        for (int i = 0; i < mediaFileArray.length; i++) {
                            // The counter shown is zero-based, so the last file reads as "n-1/n".
                            publishProgress("Uploading media file " + i +"/" + mediaFileArray.length);
                            if (uploadFile(s3Client, mMedia, mediaFileArray[i]))
                            {
                                numMediaUploads++;
                            }
                        }

                        // uploading logs
                        File logFolder = new File(getFilesDir(), "logs");
                        File[] logArray = logFolder.listFiles();
                        if (logArray != null && logArray.length > 0)
                        {
                            for(File log : logArray)
                            {
                                // Log upload results are ignored and do not affect the summary or
                                // the returned text.
                                uploadFile(s3Client, mLogs, log);
                            }
                        }

                        // logging third batch of parameters (s3)
                        message.put("*Number of media files uploaded*", numMediaUploads);
                        // Counts files that failed, including any subfolders returned by
                        // listFiles, since those are passed to uploadFile too.
                        message.put("*Number of failed media uploads*", numMediaFiles - numMediaUploads);
                        message.put("*Files Uploaded to*", mBucket);



                        // building the result message
                        returnValue += "Uploaded " + numMediaUploads + "/" + numMediaFiles + " media files.\n";
                        if (numMediaUploads < numMediaFiles)
                        {
                            returnValue += "\n" + getString(R.string.upload_media_failed);
                        }
                    } else {
                        returnValue += getString(R.string.upload_database_failed);
                        message.put("*DB Upload Successful*", false);
                    }

                    // Flattens the JSON into "key: value" lines by replacing every comma, quote
                    // and backslash, which also alters any of those characters inside values.
                    // Example: {"a":1,"b":2} becomes "{a: 1\nb: 2}" and the substring below drops
                    // the braces.
                    String jString = message.toString().replace(",","\n").replace("\"","").replace("\\","").replace(":",": ");
                    slackMsg.put("text", jString.substring(1, jString.length() - 1));

                    // sending log message to slack and taking results

                    URL url = new URL(PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("dbUploadWebhook", getString(R.string.db_upload_webhook)));
                    // The body is built from message, not slackMsg, so the flattened text above is
                    // not what gets posted.
                    byte[] byteData = Util.formatObjectForSlack(message).getBytes("UTF-8");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("content-type", "application/json");
                        OutputStream outputStream = urlConnection.getOutputStream();
                        try {
                            outputStream.write(byteData);
                        } finally {
                            outputStream.close();
                        }
                        // Reading the response code is what actually sends the request; connect
                        // afterwards has no further effect.
                        urlConnection.getResponseCode();

                        urlConnection.connect();
                    } finally {
                        urlConnection.disconnect();
                    }

                }
                // Reached with an empty-prefixed failure text when the database file is missing;
                // no upload or Slack post happens then.
                publishReturnValue(returnValue);

            } catch (XMLRPCException ex) {
                Log.e("DbUploadIntentService", ex.getMessage(), ex);
                publishReturnValue(ex.getMessage());
            } catch (IOException ex) {
                Log.e("DbUploadIntentService", ex.getMessage(), ex);
                publishReturnValue(ex.getMessage());
            } catch (JSONException ex) {
                Log.e("DbUploadIntentService", ex.getMessage(), ex);
                publishReturnValue(ex.getMessage());
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e("DbUploadIntentService", ex.getMessage(), ex);
                publishReturnValue(ex.getMessage());
            }
        } else {
            returnValue = getString(R.string.wrong_password);
            publishReturnValue(returnValue);
        }

    }
}
