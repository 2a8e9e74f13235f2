/*
 * Builds Amazon S3 clients for file transfers from short-lived session credentials supplied by the
 * app's server. getCredentialsProvider fetches and parses those credentials. getAwsS3Client or
 * getTransferUtility turns them and a region name into a client. setEndpoint then points each such
 * client at the host stored in shared preferences, with path-style bucket addressing. Every call
 * builds a new client, so a changed preference applies only to clients created afterwards.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.server.ServerProxy;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCException;

public class AmazonS3Util {
    /**
     * Create AwsS3Client
     *
     * @param regionName the region name of the amazon s3 bucket
     * @param credentials      the credentials object created from session credentials
     * @return AmazonS3Client
     */
    static public AmazonS3Client getAwsS3Client(final String regionName, final AWSCredentials credentials) {

        AmazonS3Client amazonS3Client = new AmazonS3Client(credentials);
        // Regions.fromName throws IllegalArgumentException for a region name it does not know. The
        // region is set before the endpoint so that setEndpoint overrides the endpoint the region
        // would otherwise choose.
        amazonS3Client.setRegion(Region.getRegion(Regions.fromName(regionName)));
        setEndpoint(amazonS3Client);
        return amazonS3Client;
    }

    /**
     * Points the client at the S3 server setting (host:port, pref "s3ServerName", default
     * R.string.s3_server_name), as the server-name setting does for the form server; buckets go in
     * the path.
     */
    static public void setEndpoint(final AmazonS3Client amazonS3Client) {
        // Uses the application context from the EMApplication singleton, so callers need not pass
        // one in.
        Context context = EMApplication.getInstance().getApplicationContext();
        String serverName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("s3ServerName", context.getString(R.string.s3_server_name));
        amazonS3Client.setEndpoint("https://" + serverName);
        amazonS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
    }

    /**
     * Prints the stack trace and returns null when the server call fails or the reply lacks any of
     * the three JSON keys, so callers must handle null before building a client.
     */
    static public BasicSessionCredentials getCredentialsProvider() {
        String result;
        ServerProxy proxy = ServerProxy.getInstance();
        BasicSessionCredentials awsCredentials = null;

        try {
            result = proxy.getAwsCredentials();
            JSONObject credentials = new JSONObject(result);
            String accessKey = credentials.getString("AccessKeyId");
            String secretKey = credentials.getString("SecretAccessKey");
            String sessionToken = credentials.getString("SessionToken");
            awsCredentials = new BasicSessionCredentials(accessKey, secretKey, sessionToken);

        } catch (XMLRPCException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return awsCredentials;
    }

    static public TransferUtility getTransferUtility(final Context context, final String regionName, final AWSCredentials credentials) {

        // Each call creates its own client through getAwsS3Client.
        return TransferUtility.builder()
                .s3Client(getAwsS3Client(regionName, credentials))
                .context(context)
                .build();
    }
}
