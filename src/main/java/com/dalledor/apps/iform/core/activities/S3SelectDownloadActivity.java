/*
 * An Android screen for browsing one S3 bucket folder by folder and downloading database and media
 * files from it. Each navigation step runs GetFileListFromS3Task, which lists the immediate
 * children of mCurrentDirectory into the shared mTransferRecordObjects list and hands that list to
 * the adapter. Taps reach onFileClicked, which either descends into a folder or opens a
 * ProgressDialogFragment tagged "downloads" with the paths to fetch. S3FileDownloadIntentService
 * broadcasts progress and errors back, and the receiver forwards them to whichever dialog
 * currently holds that tag.
 */
package com.dalledor.apps.iform.core.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.android.material.snackbar.Snackbar;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.adapters.S3DownloadListAdapter;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.dialogFragments.PleaseWaitDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.ProgressDialogFragment;
import com.dalledor.apps.iform.core.interfaces.S3DownloadListener;
import com.dalledor.apps.iform.core.interfaces.S3FileClickHandler;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.services.S3FileDownloadIntentService;
import com.dalledor.apps.iform.core.util.AmazonS3Util;
import com.dalledor.apps.iform.core.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.xmlrpc.android.XMLRPCException;

import timber.log.Timber;

public class S3SelectDownloadActivity extends AppCompatActivity implements S3FileClickHandler,
     S3DownloadListener {
    /*The current directory in S3, starting at the base directory*/
    private String mCurrentDirectory = "Android-db-files/";

    private Toolbar mToolbar;

    /**
     * Bucket queried by every listing request; the region used with it is given separately at each
     * client call.
     */
    private String mBucketName = "mobile-client-logs-2018";

    private S3DownloadListAdapter mAdapter;

    /**
     * Holds the listing of the current directory, subfolder prefixes first and then object keys.
     * The listing task refills it and the "download all" button passes it to the progress dialog,
     * so it always reflects the folder last listed successfully.
     */
    private ArrayList<String> mTransferRecordObjects;

    private RecyclerView mRecyclerView;

    private TextView mCurrentDirectoryTextView;

    private Button mDownloadAll;

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled only while
     * this activity exists.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Replaced with a fresh client on every listing run rather than created once.
     */
    private AmazonS3Client mS3Client;

    /**
     * Only the download-complete and download-error strings produce a snackbar, green or red
     * respectively; any other status is ignored. The bar is indefinite and stays until its dismiss
     * action is tapped.
     */
    private void showSnackBar(String status) {
        final RelativeLayout relativeLayout = findViewById(R.id.root);
        final Snackbar snackbar;
        if (status.equals(getResources().getString(R.string.download_complete))) {
            snackbar = Snackbar.make(relativeLayout, status, Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(Color.GREEN);
            snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        } else if (status.equals(getResources().getString(R.string.download_error))) {
            snackbar = Snackbar.make(relativeLayout, status, Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(Color.RED);
            snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        }
    }

    @Override
    public void onBackPressed() {
        // At the root the back key closes the screen; anywhere else it moves up one level. For
        // example "Android-db-files/abc/media/" splits into three segments, because split drops
        // the trailing empty one, and rebuilding all but the last gives "Android-db-files/abc/".
        if (!mCurrentDirectory.equals("Android-db-files/")) {
            // The download-all button is only meant for a media folder, and its parent never is
            // one.
            mDownloadAll.setVisibility(View.GONE);
            String [] directoryArray = mCurrentDirectory.split("/");
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < directoryArray.length - 1; i++) {
                stringBuilder.append(directoryArray[i]);
                stringBuilder.append("/");
            }
            mCurrentDirectory = stringBuilder.toString();
            mCurrentDirectoryTextView.setText(mCurrentDirectory);
            new GetFileListFromS3Task().execute(mCurrentDirectory);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s3_select_download);

        mToolbar = findViewById(R.id.toolbar);
        ZCCompanyInfo zcCompanyInfo = ZCCompanyInfo.getSharedCompanyInfo();
        mToolbar.setTitleTextColor(zcCompanyInfo.getTopTextColorInt());
        setSupportActionBar(mToolbar);
        Util.prepareSupportActionBar(S3SelectDownloadActivity.this, getResources().getString(R.string.download_from_s3), true);

        // Both actions must match the strings the download service broadcasts, or progress and
        // errors never reach the dialog.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(
                "com.dalledor.app.iform.core.S3FileDownloadIntentService.PROGRESS_CALLBACK");
        mIntentFilter.addAction(
                "com.dalledor.app.iform.core.S3FileDownloadIntentService.ERROR_CALLBACK");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The dialog is looked up by the same "downloads" tag used when it is added, so
                // updates go to the current dialog and are dropped if none is showing.
                ProgressDialogFragment downloadProgressFragment =
                         (ProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("downloads");
                if (intent.getAction().equals(
                        "com.dalledor.app.iform.core.S3FileDownloadIntentService.PROGRESS_CALLBACK")) {
                    Bundle extras = intent.getExtras();
                    int progress = extras.getInt("progress_extra");
                    String fileName = extras.getString("filename_extra");
                    if (downloadProgressFragment != null) {
                        downloadProgressFragment.setProgress(progress, fileName, null);
                    }
                } else if (intent.getAction()
                        .equals("com.dalledor.app.iform.core.S3FileDownloadIntentService.ERROR_CALLBACK")) {
                    Bundle extras = intent.getExtras();
                    int key = extras.getInt("transfer_observer_id_extra");
                    String errorMessage = extras.getString("exception_extra");
                    String fileName = extras.getString("filename_extra");
                    // A failed transfer is cancelled by its observer id in the background, then
                    // shown as complete at 100 with the error message so the dialog can move past
                    // that file.
                    new TransferUtilityHelperTask(false).execute(key);
                    if (downloadProgressFragment != null) {
                        downloadProgressFragment.setProgress(100, fileName, errorMessage);
                    }
                }
            }
        };

        // Only this app's own services send these.
        Util.registerAppOnlyReceiver(this, mReceiver, mIntentFilter);

        // Hidden until the user enters a folder ending in "media/"; onBackPressed hides it again.
        mDownloadAll = (Button)findViewById(R.id.s3_download_all);
        mDownloadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialogFragment downloadProgressFragment = new ProgressDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("filename_key", mTransferRecordObjects);
                downloadProgressFragment.setArguments(bundle);
                // Not cancelable, so the dialog closes only under its own control rather than by
                // back press or outside touch.
                downloadProgressFragment.setCancelable(false);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(downloadProgressFragment, "downloads");
                ft.commit();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mCurrentDirectoryTextView = (TextView)findViewById(R.id.s3_current_directory);
        mCurrentDirectoryTextView.setTextColor(zcCompanyInfo.getTextColorInt());
        // The label font size is stored as a string preference, defaulting to 16 sp; a non-numeric
        // value makes Float.valueOf throw NumberFormatException.
        float fontsize = Float.valueOf(prefs.getString("labelFontSize", "16"));
        mCurrentDirectoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
        mCurrentDirectoryTextView.setText(mCurrentDirectory);

        mRecyclerView = findViewById(R.id.s3_download_recyclerview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new S3DownloadListAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        // Created before the first listing task starts because that task clears and fills this
        // list.
        mTransferRecordObjects = new ArrayList<>();
        // The initial listing uses the root literal, which equals the starting value of
        // mCurrentDirectory, so the root placeholder key is filtered correctly.
        new GetFileListFromS3Task().execute("Android-db-files/");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onDownloadCanceled() {
        // Cancelling from the dialog reports an error and stops every pending download, not only
        // the file in progress.
        showSnackBar(getResources().getString(R.string.download_error));
        // Runs with no arguments, which is valid only in cancel-all mode, since single-cancel mode
        // reads args[0].
        new TransferUtilityHelperTask(true).execute();
    }

    @Override
    public void onFileClicked(String fullPath) {

        String [] directoryArray = fullPath.split("/");
        // A path counts as a downloadable file if it ends in ".db" or its last segment starts with
        // "media_"; for example "a/b/media/media_1.jpg" downloads alone, while "a/b/media/" is
        // treated as a folder.
        if (fullPath.endsWith(".db") || directoryArray[directoryArray.length - 1].startsWith("media_")) {
            ProgressDialogFragment downloadProgressFragment = new ProgressDialogFragment();
            downloadProgressFragment.setCancelable(false);
            Bundle bundle = new Bundle();
            ArrayList<String> transferRecordObjects = new ArrayList<>();
            transferRecordObjects.add(fullPath);
            bundle.putStringArrayList("filename_key", transferRecordObjects);
            downloadProgressFragment.setArguments(bundle);
            downloadProgressFragment.setCancelable(false);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(downloadProgressFragment, "downloads");
            ft.commit();
        } else if (fullPath.endsWith("media/")) {
            mCurrentDirectory = fullPath;
            mCurrentDirectoryTextView.setText(fullPath);
            new GetFileListFromS3Task().execute(mCurrentDirectory);
            mDownloadAll.setVisibility(View.VISIBLE);

        } else {
            mCurrentDirectory = fullPath;
            mCurrentDirectoryTextView.setText(fullPath);
            new GetFileListFromS3Task().execute(mCurrentDirectory);
        }
    }

    @Override
    public void startDownload(String fileName) {
        // The callback action passed here is the same progress action the receiver listens for.
        Intent intent = new Intent(this, S3FileDownloadIntentService.class);
        intent.putExtra("filename_extra",
                fileName);
        intent.putExtra("callback",
                "com.dalledor.app.iform.core.S3FileDownloadIntentService.PROGRESS_CALLBACK");
        startService(intent);
    }

    /**
     * Cancels S3 download transfers off the main thread, either all of them or the single transfer
     * whose id is passed as the first argument.
     */
    public class TransferUtilityHelperTask extends AsyncTask<Integer, Void, Void> {

        boolean mCancelAll;
        TransferUtility mTransferUtility;

        public TransferUtilityHelperTask(boolean cancel) {
            mCancelAll = cancel;
        }

        @Override
        protected Void doInBackground(Integer... args) {
            // Builds a TransferUtility from fresh session credentials on each run and keeps no
            // state between runs.
            BasicSessionCredentials credentialsProvider = AmazonS3Util
                    .getCredentialsProvider();
            mTransferUtility = AmazonS3Util
                    .getTransferUtility(getApplicationContext(),
                            "us-east-1", credentialsProvider);
            if (mCancelAll) {
                mTransferUtility.cancelAllWithType(TransferType.DOWNLOAD);
            } else {
                int key = args[0];
                mTransferUtility.cancel(key);
            }
            return null;
        }
    }

    /**
     * Lists one S3 level with a please-wait dialog shown on the main thread before and dismissed
     * after the background listing.
     */
    private class GetFileListFromS3Task extends AsyncTask<String, Void, Void> {

        private List<S3ObjectSummary> s3ObjectList;

        private PleaseWaitDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            dialog = new PleaseWaitDialogFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dialog, null);
            ft.commit();
        }

        @Override
        protected Void doInBackground(String... args) {
            try {
                // A failed login is only logged, and the listing is still attempted with whatever
                // credentials are available.
                ServerProxy.getInstance().login();
            } catch (XMLRPCException xe) {
                Timber.e(xe);
            }

            String key = args[0];
            mS3Client = AmazonS3Util.getAwsS3Client(
                    "us-east-1", AmazonS3Util.getCredentialsProvider());
            // The "/" delimiter limits results to the direct children of the prefix: deeper keys
            // are rolled up into common prefixes that appear as subfolders.
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
                    .withBucketName(mBucketName)
                    .withPrefix(key)
                    .withDelimiter("/");

            List<String> list;
            try {
                // Object summaries and common prefixes are read from two separate listObjects
                // calls with the same request.
                ObjectListing objectListing = mS3Client.listObjects(listObjectsRequest);
                s3ObjectList = objectListing.getObjectSummaries();
                objectListing = mS3Client.listObjects(listObjectsRequest);
                list = objectListing.getCommonPrefixes();
            } catch (AmazonClientException ace) {
                Timber.e(ace);
                // On a client error the shared list is left unchanged, so onPostExecute still
                // dismisses the dialog and redisplays the previous listing.
                return null;
            }
            mTransferRecordObjects.clear();
            mTransferRecordObjects.addAll(list);

            for (S3ObjectSummary summary : s3ObjectList) {
                // S3 folder placeholders are objects whose key equals the prefix itself. They are
                // skipped so a folder does not list itself; this compares against
                // mCurrentDirectory, which callers set before starting the task.
                if (!summary.getKey().equals(mCurrentDirectory)) {
                    mTransferRecordObjects.add(summary.getKey());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            // Runs on the main thread, so the adapter receives the list only after the background
            // fill has finished.
            mAdapter.setData(mTransferRecordObjects);
        }
    }
}
