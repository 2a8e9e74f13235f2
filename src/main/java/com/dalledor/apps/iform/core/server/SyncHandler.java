/*
 * Runs one synchronization between the device database and the server as an AsyncTask.
 * doInBackground walks a fixed series of numbered steps: login, password check, record upload,
 * post-processing, user header, company info, pages, sub-pages, option lists, assigned records,
 * users and their assignments, assignment removal, lookup headers and records, form validation,
 * lookup deletion and option-count dependencies. Most steps use a preference flag to pick either
 * an XML-RPC path through ServerProxy or an API path through SyncLifeCycleComponent. The header
 * step fills the download lists and ids that later steps read, so the steps must run in this
 * order. Every step adds to a shared success list and error list, which onPostExecute or
 * onCancelled pass to the SyncViewModel, while progress text goes through publishProgress to the
 * ISyncCallback.
 */
package com.dalledor.apps.iform.core.server;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalledor.apps.apisdk.AccessToken;
import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;
import com.dalledor.apps.apisdk.ResponseObjects.Element;
import com.dalledor.apps.apisdk.ResponseObjects.LookupHeader;
import com.dalledor.apps.apisdk.ResponseObjects.Page;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.UserTimeoutHelper;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCElementAttribute;
import com.dalledor.apps.iform.core.data.ZCLocation;
import com.dalledor.apps.iform.core.data.ZCMap;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCPageAttribute;
import com.dalledor.apps.iform.core.data.ZCPageGroup;
import com.dalledor.apps.iform.core.data.ZCServerConfig;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.data.ZCUserGroup;
import com.dalledor.apps.iform.core.data.ZCUserPage;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.fcm.IformFirebaseMessagingService;
import com.dalledor.apps.iform.core.repositories.RepositoriesObject;
import com.dalledor.apps.iform.core.sdkimplementations.CompanyInfoSqliteRepository;
import com.dalledor.apps.iform.core.settings.ApiAppSettings;
import com.dalledor.apps.iform.core.syncreport.SimpleSyncMessage;
import com.dalledor.apps.iform.core.syncreport.SyncErrorMessageGenerator;
import com.dalledor.apps.iform.core.syncreport.SyncMessage;
import com.dalledor.apps.iform.core.util.PageAttributePrefSaver;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.media.ExternalMedia;
import com.dalledor.apps.iform.core.util.media.MediaHtml;
import com.dalledor.apps.iform.core.util.media.MediaS3;
import com.dalledor.apps.iform.core.widget.ZCTimer;
import com.evnevia.iformdomainsdk.data.retrofit.RetrofitClient;
import com.evnevia.iformdomainsdk.domain.ApiLoggerImpl;
import com.evnevia.iformdomainsdk.domain.ErrorResponseFormatter;
import com.evnevia.iformdomainsdk.domain.LoginParams;
import com.evnevia.iformdomainsdk.domain.repository.AssignedRecordCallback;
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse;
import com.evnevia.iformdomainsdk.domain.repository.PostProcessingCallback;
import com.evnevia.iformdomainsdk.domain.repository.RecordUploadCallback;
import com.evnevia.iformdomainsdk.domain.repository.TotalToProcessCallback;
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo;
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessedRecordsResponse;
import com.evnevia.iformdomainsdk.domain.repository.user.User;
import com.evnevia.iformdomainsdk.domain.repository.userheader.Counts;
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData;
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment;
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia;
import com.evnevia.iformdomainsdk.domain.syncstep.LookupHeaderSyncStepReturnData;
import com.evnevia.iformdomainsdk.domain.syncstep.UsersResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

import timber.log.Timber;

/**
 * Takes one ISyncCallback, publishes String progress and returns nothing. As with any AsyncTask,
 * an instance runs only once. All per-run state lives in the fields below and is written on the
 * background thread after onPreExecute.
 */
public class SyncHandler extends AsyncTask<ISyncCallback, String, Void> {

	//TODO REFACTOR THIS LIKE ITS CRAZY

	private boolean _shouldDownloadRecords;
	/**
	 * Cleared only when the sub-page pass of the XML-RPC header is cancelled. While it is true,
	 * that pass deletes local pages missing from _assignedPages.
	 */
	private boolean _removeUnassigned;
	/**
	 * Read from the "deleteOnUpload" preference. The XML-RPC upload lets a page's reference id 4
	 * override it for that page, while the API upload receives it unchanged.
	 */
	private boolean _deleteOnUpload;
	/**
	 * Every page and sub-page id listed in the XML-RPC header, kept so that local pages outside
	 * this list can be deleted.
	 */
	private ArrayList<Long> _assignedPages;
	/**
	 * Page ids whose stored version calls for a download, lookup pages included. Steps 6 and 7
	 * read it, and the sub-page pass checks it to avoid queuing a page twice.
	 */
	private ArrayList<Long> _pageDownloadList;
	/**
	 * Pages flagged IS_LOOKUP "1", whether or not they need a download. It drives the lookup
	 * header, lookup deletion and the lookup flag written on stored pages.
	 */
	private ArrayList<Long> _pageLookupList;
	/**
	 * Sub-page ids that need a download and are not already in the page list. Step 7 consumes it.
	 */
	private ArrayList<Long> _subPageDownloadList;
	/**
	 * Option list ids whose version calls for a download. Step 8 consumes it on either path.
	 */
	private ArrayList<Long> _optionListDownloadList;
	/**
	 * Ids from _optionListDownloadList that finished the XML-RPC download without an XML-RPC
	 * error. Each one is post-processed as a segmented list after the transaction commits.
	 */
	private ArrayList<Long> _optionListDownloadedList = new ArrayList<>();
	/**
	 * Each entry is a long[6]: server record id, page id, 0, top page id, top record id, and a
	 * downloaded flag. The record download sets the flag to 1 and step 14 reads it.
	 */
	private ArrayList<long[]> _recordDownloadList;
	/**
	 * Each entry is an Object[3] holding record id, page id and 1. The XML-RPC lookup download
	 * sends these entries to the server in batches.
	 */
	private ArrayList<Object[]> _lookupRecordDownloadList = new ArrayList<>();
	/**
	 * User ids that need a download. Both user download paths read it.
	 */
	private ArrayList<Long> _userDownloadList;
	/**
	 * User page ids that need a download, filled only by the XML-RPC header.
	 */
	private ArrayList<Long> _userPageDownloadList;
	/**
	 * User group ids that need a download, filled only by the XML-RPC header.
	 */
	private ArrayList<Long> _userGroupDownloadList;
	/**
	 * Page group ids that need a download, filled only by the XML-RPC header.
	 */
	private ArrayList<Long> _pageGroupDownloadList;
	/**
	 * Every page group id the header listed, downloaded or not. Local page groups outside this
	 * list are deleted.
	 */
	private ArrayList<Long> _totalPageGroupDownloadList;
	/**
	 * Pairs of a page id with its record ids for the API lookup download. Either lookup header
	 * path fills it, and downloadLookupHeaderForUser clears it first.
	 */
	private List<Pair<Long, List<Long>>> lookupApiDownloads = new ArrayList<>();
    /**
     * Like the page group total, these three lists hold every user, user group and user page id
     * the header named, so local rows outside them can be deleted.
     */
    private ArrayList<Long> _totalUserDownloadList;
    private ArrayList<Long> _totalUserGroupDownloadList;
    private ArrayList<Long> _totalUserPageDownloadList;
    /**
     * Pages to download that are not lookup pages. A page in _pageLookupList but absent here is
     * stored as a lookup page and passed to the API as structured.
     */
    private ArrayList<Long> _pageToDownloadList;
	/**
	 * Readable results of finished steps, shown when the sync ends. Some failure texts also land
	 * here.
	 */
	private final ArrayList<String> _successList = new ArrayList<>();
	/**
	 * Errors from any step. Whether it is empty decides which logout event onPostExecute raises.
	 */
	private final ArrayList<SyncMessage> _errorList = new ArrayList<>();

	/**
	 * Record assignments from the API header, consumed by the API record download.
	 */
	private List<RecordAssignment> assignedRecordsApi = new ArrayList<>();
	/**
	 * Group members returned by the API header, passed to the API user download together with
	 * _userDownloadList.
	 */
	private List<User> userGroupsAsUsers = new ArrayList<>();

	/**
	 * Cache of loaded elements by id, so processServerRecord reads each element row once per sync.
	 * startSync resets it.
	 */
	private HashMap<Long, ZCElement> elementHashMap;

	private ServerProxy _sp;
	/**
	 * Keys of the form "pageId::serverRecordId" whose assignments step 14 removes on the server in
	 * batches of 100.
	 */
	private ArrayList<String> _topRecordsDeleteList = new ArrayList<>();
	/**
	 * The constructor sets this for onPreExecute, which casts it to AppCompatActivity.
	 * doInBackground then replaces it with the callback's context, and onPostExecute and
	 * onCancelled cast it again.
	 */
	private Context _context;
	private ISyncCallback _callback;
	/**
	 * Set by either header step. Step 5 downloads company info only when it is true.
	 */
	boolean _shouldDownloadCompanyInfo = false;
	/**
	 * Overwritten by the header, from a PROFILE_ID entry or the API profile. Calls made before
	 * that, and every element attribute request, read this field.
	 */
	private long mProfileId = 363575; //turn this into profile data
	/**
	 * Current user id and version from the header. They decide whether the current user's own row
	 * must be refreshed.
	 */
	private Long mCurrentUserId;
	private int mCurrentUserVersion;

	/**
	 * Mirrors the API logging preference read in onPreExecute, so the logger is stopped only when
	 * it was started.
	 */
	private boolean enableLogging=false;



	/**
	 * Keys of the form "pageId::primaryKey::GMT modified time" for records sent in this upload,
	 * matched against the server's reply.
	 */
	private ArrayList<String> _sendRecordKeyList;
	/**
	 * Set by step 19 to end the loop in doInBackground.
	 */
	private boolean _syncDone;
	/**
	 * Bridge to the API repositories. It is registered as an observer of the activity lifecycle
	 * for as long as the task runs.
	 */
	private SyncLifeCycleComponent lifeCycleComponent;

	/**
	 * Set when the API upload gets a 404 for a record. A notice about records deleted on the
	 * server is then added to the messages.
	 */
	private boolean recordNotFound=false;

	/**
	 * Local lookup record ids that the API lookup header marked for deletion. Step 18 removes
	 * them.
	 */
	private List<Long> lookupRecordIdDeleteList = new ArrayList<>();

	/**
	 * When true, onPostExecute raises a logout event and clears the stored access token instead of
	 * the normal completion event.
	 */
	private boolean mShouldLogout = false;

	/**
	 * Maps an option list id to the count elements whose dynamic value counts options in that
	 * list. XML-RPC page download fills it, and step 19 hands it to the lifecycle component.
	 */
	private Map<Long, Set<OptionCountData>> optionCount;
	/**
	 * True from the start of loginApi until a successful return. The threshold timer cancels the
	 * sync only while it is set.
	 */
	private boolean mIsLoggingIn;
	/**
	 * Set when login fails with code -1000. onPostExecute then raises the SSO event and drops the
	 * stored password.
	 */
	private boolean ssoTokenFlag;
	private SyncViewModel mSyncViewModel;

	/**
	 * Leaves logout mode off. This constructor sets neither the view model nor the context.
	 */
	public SyncHandler() {
		mShouldLogout = false;
	}

	/**
	 * The context must be an AppCompatActivity, because onPreExecute attaches the lifecycle
	 * observer to it.
	 */
	public SyncHandler(boolean shouldLogout, SyncViewModel syncViewModel, Context context) {
		this.mShouldLogout = shouldLogout;
		this.mSyncViewModel = syncViewModel;
		this._context = context;
	}

	/**
	 * Counts down timerThreshold milliseconds in one-second ticks, and each tick stops the timer
	 * once the task has finished. If the countdown ends while login is still in progress, it
	 * records a sync_too_long error, cancels this task with interruption and cancels pending
	 * Retrofit calls, so the error reaches onCancelled. A threshold of 30000 gives up to 30 ticks
	 * before onFinish.
	 */
	private CountDownTimer createSyncThresholdTimer(long timerThreshold) {
		return new CountDownTimer(timerThreshold, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				if (getStatus() == Status.FINISHED) {
					cancel();
				}
			}

			@Override
			public void onFinish() {
				//cancel this thing
				if (mIsLoggingIn) {
					String exitDueToTime = _context.getString(R.string.sync_too_long);
					_errorList.add(new SimpleSyncMessage(exitDueToTime));
					SyncHandler.this.cancel(true);
					RetrofitClient.INSTANCE.cancelCalls();
				}
			}
		};
	}

	/**
	 * Runs on the main thread before doInBackground. It starts API logging if the preference or
	 * its resource default says so, attaches the lifecycle component, and may arm the sync
	 * threshold timer.
	 */
	protected void onPreExecute() {
		super.onPreExecute();
        final SharedPreferences sharedPrefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext());
        enableLogging = sharedPrefs.getBoolean(_context.getString(R.string.prefs_key_api_logging),
                _context.getResources().getBoolean(R.bool.api_logging));
        if(enableLogging){
            ApiLoggerImpl.INSTANCE.start();
        }

		lifeCycleComponent = new SyncLifeCycleComponent();
		((AppCompatActivity) _context).getLifecycle().addObserver(lifeCycleComponent);
		// The timer is armed only when this preference is on and company info gives a positive
		// threshold in seconds. For example, 45 becomes 45000 ms, and 0 or a negative value leaves
		// the timer off.
		boolean enableSyncTasks = sharedPrefs.getBoolean(EMApplication.getInstance().getString(R.string.prefs_key_sync_threshold),
				EMApplication.getInstance().getApplicationContext().getResources().getBoolean(R.bool.prefs_prevent_sync));

		int syncThreshold = ZCCompanyInfo.getSharedCompanyInfo().getSyncThreshold();
		long threshold = syncThreshold * 1000L;

		if (enableSyncTasks && syncThreshold > 0) {
			this.createSyncThresholdTimer(threshold).start();
		}
 	}

	@Override
	protected Void doInBackground(ISyncCallback... params) {
		// Runs the steps in index order until step 19 sets _syncDone, the task is cancelled, or a
		// step throws. performSyncTask records an error before rethrowing, so the exception is
		// dropped here and just ends the sync. Completion then goes to onPostExecute, or to
		// onCancelled if any step called cancel.
		long syncStartTime = System.currentTimeMillis();
		// Only the first callback is used. Its context replaces the one given to the constructor
		// for the rest of the run.
		_callback = params[0];
		_context = _callback.getContext();
		startSync();
		int syncTaskIndex = 0;

		// A fresh map for each run. downloadPages fills it and step 19 reads it.
		optionCount = new HashMap<>();
		_syncDone = false;
		while(!_syncDone && !isCancelled()){
			try {
				performSyncTask(syncTaskIndex++);
			} catch (Exception e) {
				break;
			}
		}
		long syncEndTime = System.currentTimeMillis();
		Timber.d("Total time: %s", (syncEndTime - syncStartTime)/1000.0);
		return null;
	}

	/**
	 * Resets per-run state and loads connection settings into the ServerProxy singleton:
	 * credentials unless SSO is active, the server name, the upload and download preferences, and
	 * the push registration token.
	 */
	private void startSync()
	{
		lifeCycleComponent.clearSyncErrorLog();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		_sp = ServerProxy.getInstance();
		elementHashMap = new HashMap<Long, ZCElement>();
		// With SSO active, the proxy keeps the credentials it already holds. Otherwise the
		// username comes from preferences, and the password comes from preferences or, when the
		// prefs_is_es resource flag is set, from the application's last good password.
		if (!_sp.getSsoFlag()){
			_sp.setUsername(prefs.getString("username", ""));
			if (!_context.getResources().getBoolean(R.bool.prefs_is_es)) {
				_sp.setPassword(prefs.getString("password", _context.getString(R.string.disruptathon_password)));
			} else {
				_sp.setPassword(EMApplication.getInstance().getLastGoodPassword());
			}

		}
		_sp.setServerName(prefs.getString("serverName", ""));
		_deleteOnUpload = prefs.getBoolean("deleteOnUpload", false);
		_shouldDownloadRecords = prefs.getBoolean("downloadRecords", false);
		// Reset to true each run. Only a cancelled sub-page pass in the XML-RPC header clears it.
		_removeUnassigned = true;
		String regId= IformFirebaseMessagingService.getToken_2(_context);
		_sp.setDeviceGcmRegistrationId(regId);

		recordNotFound=false;
    }

	/**
	 * Runs the step for one index; an index above 19 matches no case and does nothing. Every step
	 * needs network access, otherwise an exception carrying the please-connect text is thrown.
	 * Each catch below records an error, or a wipe, logout or SSO state, and rethrows, so one
	 * failed step ends the sync.
	 */
	private void performSyncTask(int syncTaskIndex) throws Exception {
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
		try {
			// test for network connectivity
			if (Util.isNetworkAvailable(_context)) {
				// Steps 6 to 18 read lists filled by step 4, and step 5 reads the company-info
				// flag set there. Reordering these cases would leave those lists null or stale.
				switch (syncTaskIndex) {
					case 0:
						Timber.d("*** Login");
						loginApi();
						break;
					case 1:
						validatePassword();
						break;

					case 2:
						Timber.d("*** Update Upload Data Records");
						// This preference, defaulting to the api_record_upload resource, chooses
						// the API upload over the XML-RPC upload.
						if (sharedPrefs.getBoolean(_context.getString(R.string.prefs_key_api_record_upload_2),
								_context.getResources().getBoolean(R.bool.api_record_upload))) {
							uploadRecordsApi();
						} else {
							updateUploadDataRecords();
						}
						break;
					case 3:
						Timber.d("*** Server Post Processing");
						if(!ApiAppSettings.INSTANCE.apiIsEnabled(_context.getString(R.string.prefs_key_api_post_processing_2))){
							serverPostProcessing();
						}else {
							postProcessApi();
						}
						// Checked after post-processing on both paths. A user whose timeout has
						// elapsed cancels the sync, and the view model switches user.
						checkForUserTimeout();
						break;
					case 4:
						Timber.d("*** Download Header For User");
						// Both header paths fill the page, option list, record and user lists.
						// Only the XML-RPC path fills the user page, user group and page group
						// lists that steps 11 to 13 read.
						boolean useApi = sharedPrefs.getBoolean(_context.getString(R.string.prefs_key_api_user_header),
								_context.getResources().getBoolean(R.bool.api_user_header));
						Timber.e("useApi: " + useApi);
						if(useApi){
							userHeaderApi();
						}else{
							downloadHeaderForUser();
						}
						break;
					case 5:
						Timber.d("*** Downlaod Company Info");
						// A returned message, whether success text or failure text, goes into the
						// success list. A failure is also in the error list and has already
						// cancelled the task.
						String msg = downloadCompanyInfoViaApi(_sp.getServerName(), _sp.getUsername(), _sp.getUnencryptedPassword()
						);
						if(msg!=null){_successList.add(msg);}
						break;
					case 6:
						Timber.d("*** Download Pages");
						// Pages and sub-pages share one preference, so steps 6 and 7 always take
						// the same path.
						if (!sharedPrefs.getBoolean(_context.getString(R.string.prefs_key_api_pages),
								_context.getResources().getBoolean(R.bool.api_pages))) {
							downloadPages(_pageDownloadList, false);
						} else {
							downloadPagesApi(_pageDownloadList, false);
						}
						break;
					case 7:
						Timber.d("*** Download Sub Pages");
						if (!sharedPrefs.getBoolean(_context.getString(R.string.prefs_key_api_pages),
								_context.getResources().getBoolean(R.bool.api_pages))) {
							downloadPages(_subPageDownloadList, true);
						} else {
							downloadPagesApi(_subPageDownloadList, true);
						}
						break;
					case 8:
						Timber.d("*** Download Option Lists");
						if(!ApiAppSettings.INSTANCE.apiIsEnabled(_context.getString(R.string.prefs_key_api_optionlists))){
							//use xmlrpc
							downloadOptionLists();
						}else {
							//use api
							downloadOptionListsApi();
						}
						break;
					case 9:
						// This preference, defaulting to the api_assigned_record_download
						// resource, chooses the API download of assigned records.
						boolean use_download_records_api = sharedPrefs.getBoolean(_context.getString(R.string.prefs_key_api_assigned_record_download),
								_context.getResources().getBoolean(R.bool.api_assigned_record_download));
						Timber.d("*** Download Records: " + use_download_records_api);
						if(use_download_records_api){
							downloadAssignedRecordsApi();

						}else {
							//use xml rpc
							downloadRecords();
						}
						break;
					case 10:
						Timber.d("*** Download Users");
						if(!sharedPrefs.getBoolean(_context.getString(R.string.prefs_key_api_users), _context.getResources().getBoolean(R.bool.api_users))){
                        	//use XML
                        	downloadUsers();
						}else {
							//user API
							downloadUsersApi();
						}
						// The heartbeat starts after the user download on either path, using the
						// current username.
						mSyncViewModel.startHeartbeat(_sp.getUsername(), RepositoriesObject.INSTANCE);
						break;
					case 11:
						Timber.d("*** Download User Pages");
						downloadUserPages();
						break;
					case 12:
						Timber.d("*** Download User Group");
						downloadUserGroups();
						break;
					case 13:
						Timber.d("*** Download Page Group");
						downloadPageGroups();
						break;
					case 14:
						Timber.d("*** Delete Record Assignment");
						deleteRecordAssignment();
						break;
					case 15:
						Timber.d("*** Download Lookup Header For User");
						if(sharedPrefs.getBoolean(_context.getString(R.string.prefs_key_api_lookup),
                                _context.getResources().getBoolean(R.bool.api_lookup_header))){
							//use api
							LookupHeaderSyncStepReturnData result = lifeCycleComponent.downloadLookupHeader(_pageLookupList, _sp.getUsername(), _sp.getUnencryptedPassword(), "https://" + _sp.getServerName());
							// The API lookup header splits its result three ways: records for the
							// XML-RPC lookup download, page-to-record pairs for the API download,
							// and local ids to delete in step 18. Each failure becomes an error
							// message but does not stop the sync.
							_lookupRecordDownloadList.addAll(result.getXmlrpdDownloadData());
							lookupApiDownloads = result.getApiDownloadData();
							lookupRecordIdDeleteList.addAll(result.getLocalRecordIdsToDelete());
							for(LocalResponse.Failure failure : result.getFailures()){
								_errorList.add(SyncErrorMessageGenerator.INSTANCE.createErrorMessage(failure, _context.getString(R.string.lookup_header_download_issues), _context));
							}
						}else{
							downloadLookupHeaderForUser(_pageLookupList);
						}
						break;
					case 16:
						Timber.d("*** Download Lookup Records");
						if(sharedPrefs.getBoolean(_context.getString(R.string.prefs_key_api_lookup_record_download),
                                _context.getResources().getBoolean(R.bool.api_lookup_record_download))){
							downloadLookupsApi();
						}else {
							downloadLookupRecords();
						}
						break;
					case 17:
						Timber.d("*** Download Reports");
						downloadReports();
						break;
					case 18: //delete lookups
						// Deletion returns null when it removed nothing. The
						// synchronization_successful message is added whenever this step runs,
						// after any deletion message.
						String result = deleteLookups(_sp.getServerName(),_sp.getUsername(), _sp.getUnencryptedPassword());
						if(result!=null) _successList.add(result);
						_successList.add(_context.getString(R.string.synchronization_successful));
						break;
					case 19:
						// Final step. It passes the option-count map gathered during page download
						// to the lifecycle component, then marks the sync done.
						lifeCycleComponent.getOptionCountDependencies(_context, _sp.getUsername(), _sp.getUnencryptedPassword(), _sp.getServerName(), optionCount);
						_syncDone = true;
						break;
				}
			} else {
				throw new Exception(_context.getString(R.string.please_connect_to_the_internet));
			}
		} catch (XMLRPCFault e) {
			// Codes -900 and -901 get special handling; every other fault just records its fault
			// string.
			final int faultCode = e.getFaultCode();
			switch(faultCode) {
			// On -900 the stored login and local data are erased and the server is told the wipe
			// happened, where a failure is only printed. The in-memory credentials are cleared and
			// the view model is told the wipe completed with the fault text.
			case -900:
				//Remote Wipe
				emptyUserLoginInfo();
				emptyDatabase();
				try {
					_sp.postProcessingForRemoteWipe();
				} catch (XMLRPCException e1) {
					e1.printStackTrace();
				}
				_sp.setUsername("");
				_sp.setPassword("");
				mSyncViewModel.completedRemoteWipeEvent(e.getFaultString());
				break;
			// -901 clears stored and in-memory credentials and records the fault string as an
			// error, without touching local data.
			case -901:
				emptyUserLoginInfo();
				_sp.setUsername("");
				_sp.setPassword("");
				_errorList.add(new SimpleSyncMessage(e.getFaultString()));
				break;
			default:
				_errorList.add(new SimpleSyncMessage(e.getFaultString()));
				break;
			}
			throw e;
		}catch(XMLRPCException e){
			// The message is chosen from the cause: timeout text, unknown-host text plus the host
			// detail, the cause's own message, or a generic connection error naming the server.
			if(e.getCause() instanceof SocketTimeoutException){
				_errorList.add(new SimpleSyncMessage(_context.getString(R.string.connection_timeout)));
			}else if(e.getCause() instanceof UnknownHostException){
				UnknownHostException uhe = (UnknownHostException) e.getCause();
				_errorList.add(new SimpleSyncMessage(_context.getString(R.string.unknown_host) + uhe.getMessage()));
			}else if(e.getCause() != null){
				_errorList.add(new SimpleSyncMessage(e.getCause().getMessage()));
			}else{
				_errorList.add(new SimpleSyncMessage(_context.getString(R.string.connection_error) + "[" + _sp.getServerName() + "]"));
			}
			e.printStackTrace();
			throw e;
		}catch (UserLoginException e){

			// loginApi throws this with the failure's message and error code. The message is
			// formatted for display before any branch uses it.
			String message = ErrorResponseFormatter.INSTANCE.formatError(e.getMessage());
			int code = e.getCode();

			switch (code){
				// The API remote wipe also confirms the wipe to the server with the device id and
				// clears the stored access token before reporting to the view model.
				case -900:
					emptyUserLoginInfo();
					emptyDatabase();
					lifeCycleComponent.confirmRemoteWipe(_sp.getUsername(), _sp.getUnencryptedPassword(), "https://" + _sp.getServerName(), _sp.getDeviceId());

					_sp.setUsername("");
					_sp.setPassword("");
					mSyncViewModel.clearStoredAccessToken();
					mSyncViewModel.completedRemoteWipeEvent(message);
					break;
				case -901:
					emptyUserLoginInfo();
					_sp.setUsername("");
					_sp.setPassword("");
					_errorList.add(new SimpleSyncMessage(message));
					break;
				// -1000 records no error. onPostExecute sees ssoTokenFlag and raises the SSO
				// event.
				case -1000:
					ssoTokenFlag = true;
					break;
				default:
					_errorList.add(new SimpleSyncMessage(message));
					break;
			}


			throw e;
		} catch (Exception e) {
			if(e.getCause() instanceof SocketTimeoutException){
				_errorList.add(new SimpleSyncMessage(_context.getString(R.string.connection_timeout)));
			}else if(e.getCause() instanceof UnknownHostException){
				UnknownHostException uhe = (UnknownHostException) e.getCause();
				_errorList.add(new SimpleSyncMessage(_context.getString(R.string.unknown_host) + uhe.getMessage()));
			}else if(e.getCause() != null && e.getCause().getMessage() != null){
				_errorList.add(new SimpleSyncMessage(e.getCause().getMessage()));
			}else{
				if (e.getMessage() != null) {
					_errorList.add(new SimpleSyncMessage(e.getMessage()));
				} else {
					_errorList.add(new SimpleSyncMessage("Unknown error: " + ExceptionUtils.getStackTrace(e)));
				}
			}
			e.printStackTrace();
			throw e;
		}
	} // end of performSyncTask()

	private String downloadCompanyInfoViaApi(String server, String username, String password) {
		// Returns null when cancelled or when the header did not ask for company info. On success
		// the data is stored and a success message returned. On failure an error is recorded, the
		// task cancelled, and the failure message returned.
		if (isCancelled()) {
			return null;
		}
		if (_shouldDownloadCompanyInfo) {
			publishProgress(_context.getString(R.string.downloading_company_info_api));
			LocalResponse<CompanyInfo> response = lifeCycleComponent.downloadCompanyInfo(new CompanyInfoSqliteRepository(),
					username, password, "https://" + server);
			if (response instanceof LocalResponse.Success) {
				insertCompanyInfo((CompanyInfo) ((LocalResponse.Success) response).getData());
				publishProgress(_context.getString(R.string.downloaded_company_info_api));
				return _context.getString(R.string.downloaded_company_info_api);
			}
			if (response instanceof LocalResponse.Failure) {
				LocalResponse.Failure failure = (LocalResponse.Failure) response;
				_errorList.add(SyncErrorMessageGenerator.INSTANCE.createErrorMessage(failure,
						_context.getString(R.string.company_info_download_issues), _context));
				cancel(true);
				return failure.getMessage();
			}
		}
		return null;
	}

	/**
	 * Replaces the single company info row, then copies the downloaded values onto the shared
	 * object and saves it. It then adds the FAQ page and background image, which need network
	 * downloads, before a second save.
	 */
	private void insertCompanyInfo(CompanyInfo info) {

		//Default
		HashMap<String, Object> companyBlankMap = new HashMap<>();
		// An insert-or-replace with only ID 1 leaves a row holding just the id, with the other
		// columns at their defaults, before the values below are saved onto it.
		companyBlankMap.put("ID", 1);
		executeInsertOrReplaceCompanyInfo("ZCCompanyInfo", companyBlankMap);


		ZCCompanyInfo company = ZCCompanyInfo.getNewSharedCompanyInfo();
		company.setVersion(info.getVersion());
		company.setName(info.getName());
		company.setTitle(info.getTitle());
		company.setBaseColor(info.getBaseColor());
		company.setTopTextColor(info.getTopTextColor());
		company.setTextColor(info.getTextColor());
		company.setTextHighlightColor(info.getTextHlColor());
		company.setAppIdleTimeout(info.getAppIdleTimeout());
		// The RSA key is converted and stored only when the server sent one.
		if (info.getRsaPubKey() != null) {
			company.setRsaPublicKey(Util.getRsaString(info.getRsaPubKey()));
		}
		company.setDropboxAccessToken(info.getDropboxAccessToken());
		company.setDropboxTokenSecret(info.getDropboxTokenSecret());
		company.setRecordsDownloadSize(info.getRecordsDownloadSize());
		company.setButtonTextColor(info.getButtonTextColor());
		company.setShowSubmitButton(info.getShowSubmitButton());
		company.setProfileId(info.getProfileId());
		company.setEnableButtonTextColor(info.getEnableButtonTextColor());
		company.setSyncThreshold(info.getSyncThreshold());

		company.setOldServerIdList(new String[0]);
		company.save();
		company.load();

		// The FAQ link is stored when non-empty. The local file path is stored only when the HTML
		// download returned one.
		if (info.getFaqurl() != null && info.getFaqurl().length() > 0) {
			String faqUrl = info.getFaqurl();
			company.setFaqUrl(faqUrl);
			MediaHtml mediaHtml = new MediaHtml(faqUrl);
			String filePath = mediaHtml.downloadHtml("faq.html");
			if (filePath != null) {
				company.setFaqFilePath(filePath);
			}
		}

		// A failed background download is logged, and the company is saved without a new
		// background.
		if (info.getBackgroundLink() != null && info.getBackgroundLink().length() > 0) {
			String bgUrl = info.getBackgroundLink();
			try {
				Bitmap background = downloadImage(bgUrl);
				company.setAppBackground(background);
			} catch (Exception e) {
				Log.e("SyncHandler", e.getMessage(), e);
			}
		}

		company.save();

	}

	/**
	 * Reads the whole download into memory through an 8000-byte buffer. The input stream is closed
	 * even if reading throws.
	 */
	private byte[] downloadFile(String sLink) throws ExternalMedia.MediaDownloadException, IOException {
		InputStream in = ExternalMedia.downloadFile(_context, sLink);
		byte[] data = null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[8000];
		int bytes;
		try {
			while ((bytes = in.read(buffer)) != -1) {
				bo.write(buffer, 0, bytes);
			}
		} finally {
			in.close();
		}
		data = bo.toByteArray();
		return data;
	}

	/**
	 * Decodes with RGB_565, two bytes per pixel instead of four for ARGB_8888, plus dithering.
	 * BitmapFactory returns null for data it cannot decode, so callers may receive null.
	 */
	private Bitmap downloadImage(String sLink) throws ExternalMedia.MediaDownloadException{
		InputStream in = ExternalMedia.downloadFile(_context, sLink);
		Bitmap bitmap = null;
		Rect outPadding = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		bitmap = BitmapFactory.decodeStream(in, outPadding, options);
		IOUtils.closeQuietly(in);
		return bitmap;
	}

	/**
	 * Keeps the raw bytes in a ZCBitmap together with the source URL. Any read or construction
	 * failure is printed and null is returned.
	 */
	private ZCBitmap downloadImageExif(String sLink) throws ExternalMedia.MediaDownloadException{
		InputStream in = ExternalMedia.downloadFile(_context, sLink);
		ZCBitmap bitmap = null;

		try {
			byte[] imageInByte = Util.readByteArrayFromInputStream(in);
			bitmap = new ZCBitmap(imageInByte);
			bitmap.setPhotoURL(sLink);
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(in);
		}
		return bitmap;
	}
	//Insert Pages
	private boolean processPageDynamicAttributes(String username,String server,String uPassword, long profileId, long pageId) {
		// Fetches a page's dynamic attributes through the REST API with a new access token, and
		// returns true when a page came back. A non-empty attribute list replaces the stored
		// attributes, an empty list deletes them, and a missing list leaves them alone. The page's
		// map_priority preference is deleted first, whatever the outcome.
		boolean success = false;
		if (isCancelled()) {
			return success;
		}
		PageAttributePrefSaver pageAttributePrefSaver = new PageAttributePrefSaver(pageId);
		pageAttributePrefSaver.deletePreference("map_priority");
		ServerProxyApi serverProxyApi = new ServerProxyApi();
		// Without a token the attributes are reported as not downloaded, as for a failed call.
		AccessToken token = serverProxyApi.getAccessToken(server, username, uPassword);
		if (token == null) {
			return success;
		}
		String accessToken = "Bearer " + token.getAccessToken();
		Page page = serverProxyApi.getPage(accessToken,server, profileId, pageId);

		if(page!=null) {
			//extract attributes
			if (page.getDynamicAttributes() != null) {
				if (page.getDynamicAttributes().size() > 0) {
					ZCPageAttribute.insertAttributes(pageId, page.getAttributesAsJsonArray());
				} else {
					ZCPageAttribute.deleteAttributes(pageId);
				}
			}
			success = true;
		}
		return success;
	}

	private boolean processElementDynamicAttributes(String username,String server,String uPassword, long pageId) {
		// Same flow for the element attributes of one page, element by element: non-empty lists
		// replace, empty lists delete, missing lists are skipped. Unlike the page call, this
		// request uses the mProfileId field rather than a parameter.
		boolean success = false;
		if (isCancelled()) {
			return success;
		}
		ServerProxyApi serverProxyApi = new ServerProxyApi();
		// Without a token the attributes are reported as not downloaded, as for a failed call.
		AccessToken token = serverProxyApi.getAccessToken(server, username, uPassword);
		if (token == null) {
			return success;
		}
		String accessToken = "Bearer " + token.getAccessToken();
		List<Element> elements = serverProxyApi.getElementDynamicAttributesForPage(accessToken, server, mProfileId, pageId);
		if(elements!=null){
			//extract attributes
			for(Element element : elements){
				List<DynamicAttribute> dynamicAttributes = element.getDynamicAttributes();
				if(dynamicAttributes!=null) {
					if (dynamicAttributes.size() > 0) {
						String attributes = element.getAttributesAsJsonArray();
						ZCElementAttribute.insertAttribute(pageId, element.getId().intValue(), attributes);
					} else {
						ZCElementAttribute.deleteAttributes(pageId, element.getId().intValue());
					}
				}
			}
			success = true;
		}
		return success;
	}

	private void downloadPagesApi(ArrayList<Long> pageDownloadList, boolean isSub) {
		// An empty list returns with no message at all. Otherwise pages that are only lookups,
		// present in _pageLookupList but not _pageToDownloadList, are passed to the lifecycle
		// component as structured.
		if(pageDownloadList.isEmpty()){
			return;
		}
		List<Long> acceptAsStructured = new ArrayList<>();
		for(Long pageId : pageDownloadList){
			if(!_pageToDownloadList.contains(pageId) && _pageLookupList.contains(pageId)){
				acceptAsStructured.add(pageId);
			}
		}
		// An AtomicInteger lets the lambda update the count, since locals captured by a lambda
		// must be effectively final. The callback advances it once per page and republishes
		// "n/total".
		AtomicInteger pageCount = new AtomicInteger();
		String downloading = _context.getString(R.string.downloading);
		String subText = _context.getString(R.string.subform);
		String formText = _context.getString(R.string.form);
		publishProgress(downloading + " " + (isSub ? subText : formText) + " " + pageCount.get() + "/" + pageDownloadList.size());
		List<LocalResponse.Failure> pageDownloads = lifeCycleComponent.downloadPagesElements(_sp.getUsername(), _sp.getUnencryptedPassword(), "https://" + _sp.getServerName(), pageDownloadList, acceptAsStructured, isSub, () -> {
			pageCount.incrementAndGet();
			publishProgress(downloading + " " + (isSub ? subText : formText) + " " + pageCount.get() + "/" + pageDownloadList.size());
		});

		// With no failures, the message is the form or subform label, the downloads label and the
		// count, such as three pages giving "... downloads 3". Otherwise each failure is recorded
		// and no success message is added.
		if(pageDownloads.isEmpty()){
			String str2 = _context.getString(R.string.concat_two_strings_with_space,
					isSub ? subText : formText,
					_context.getString(R.string.downloads));
			String str3 = _context.getString(R.string.concat_two_strings_with_space, str2 , String.valueOf(pageCount.get()));
			_successList.add(str3);
		}else{
			pageDownloads.stream().forEach(failure ->
			_errorList.add(SyncErrorMessageGenerator.INSTANCE.createErrorMessage(failure, _context.getString(R.string.form_download_issues), _context)));
		}
	}

	private void downloadPages(ArrayList<Long> pageDownloadList, boolean isSub) {
		// XML-RPC page download. For each page id it fetches the page, refreshes attributes,
		// rewrites the page, its elements and labels, downloads icons and attachments, sets
		// version and status, and replaces element dependencies. An XML-RPC error skips the rest
		// of that page, which is then not counted.
		if (isCancelled()) {
			return;
		}
		SQLiteDatabase db = EMApplication.getWriteableDatabase();

		if (pageDownloadList == null) {
			return;
		}
		String downloading = _context.getString(R.string.downloading);
		String subText = _context.getString(R.string.subform);
		String formText = _context.getString(R.string.form);
		int total = 0;
		for (int i = 0; i < pageDownloadList.size(); i++) {
			if (isCancelled()) {
				break;
			}
			try {
				publishProgress(downloading + " " +
						(isSub ? subText : formText) + " " +
						(i + 1) + "/" + pageDownloadList.size());
				Long pageId = pageDownloadList.get(i);
				// Pages that are only lookups are stored with IS_LOOKUP "1"; every other page gets
				// "0".
				boolean isLookupFlag =  !_pageToDownloadList.contains(pageId)&& _pageLookupList.contains(pageId);
				ZLog.i("SyncHandler", "Downloading page id:" + pageId);
				// The result holds up to four arrays in order: page map, elements, page labels,
				// element labels. Each array is read only if the result is long enough to contain
				// it.
				Object[] result = _sp.getPageFromServer(pageId, isSub);


				boolean dynamicAttributesDownloadedSuccessfully = processPageDynamicAttributes(_sp.getUsername(),_sp.getServerName(), _sp.getUnencryptedPassword(), mProfileId, pageId);

				String iconBaseUrl = null;
				String pageIconLink = null;
				int pageId2 = -1;
				boolean isDisabled = false;

				int pageVersion = 0;

				if(result.length >=1)
				{
					HashMap<String, Object> map = (HashMap<String, Object>) result[0];
					pageIconLink = (String) map.get("_S_ICON_LINK");
					pageId2 = (Integer) map.get("ID");
					map.put("IS_SUB", isSub);
					map.put("IS_LOOKUP", isLookupFlag ? "1" : "0" );

                    iconBaseUrl = (String) map.get("LABEL_ICONS_URL");

                    // The server version and disabled flag are set aside here. A missing
                    // IS_DISABLED means enabled, and any nonzero value means disabled.
                    pageVersion = (map.containsKey("VERSION")) ? ((Integer) map.get("VERSION")).intValue() : 0;
					isDisabled = (map.containsKey("IS_DISABLED")) ? ((Integer) map.get("IS_DISABLED")).intValue() == 0 ? false : true : false;

					// Until the final save further down, the stored page has version 0, is
					// disabled and has structure status -2. The real values are written only after
					// elements, labels and icon are done.
					map.put("VERSION", 0);
					map.put("IS_DISABLED", Boolean.TRUE);
					map.put("STRUCTURE_STATUS", -2);
					// A missing, null or empty sort order becomes "0".
					if (!map.containsKey("SORT_ORDER") || (map.get("SORT_ORDER") == null || "".equals(map.get("SORT_ORDER")))) {
						map.put("SORT_ORDER", "0");
					}


					// The page's labels, element labels and elements are deleted before the page
					// row is replaced, so elements the server dropped do not linger.
					// executeInsertOrReplace skips keys containing "_S_", so _S_ICON_LINK is read
					// above but never stored.
					try {
						String deleteLabels = "DELETE FROM ZCPageLabel WHERE PAGE_ID="+pageId2;
						db.execSQL(deleteLabels);
						String deleteElementLabels = "DELETE FROM ZCElementLabel WHERE PAGE_ID="+pageId2;
						db.execSQL(deleteElementLabels);
						String deleteElements = "DELETE FROM ZCElement WHERE PAGE_ID="+pageId2;
						db.execSQL(deleteElements);
						ZLog.e("SyncHandler", "INSERT OR REPLACE ZCPage with PAGE_ID=" + map.get("ID") + " AND IS_LOOKUP = " + map.get("IS_LOOKUP"));
						executeInsertOrReplace("ZCPage", map);
					} catch (SQLiteException e) {
						ZLog.e("SyncHandler", "Failed to insert/update page " + pageId2);
						ZLog.e("SyncHandler", e.getMessage());
					} catch (SQLException e) {
						ZLog.e("SyncHandler", "Failed to delete element for page " + pageId2);
						ZLog.e("SyncHandler", e.getMessage());
					}
				}

				int elementCount = result.length;
				if(elementCount >= 2)
				{
					Object[] elements = (Object[]) result[1];

					String replaceFileLink = _sp.getUsername();
					String server = _sp.getServerName();
					String password = _sp.getUnencryptedPassword();
					// Element attributes are fetched only when an element array came back. The &&
					// keeps the flag false if either fetch failed, and a false flag leaves the
					// page at version 0 below.
					dynamicAttributesDownloadedSuccessfully = processElementDynamicAttributes(replaceFileLink,server,password,pageId) && dynamicAttributesDownloadedSuccessfully;

					for(int j = 0; j < elements.length; j++){
						HashMap<String, Object> map = (HashMap<String, Object>) elements[j];
						// Elements of data type 35 get an icon from LABEL_ICONS_URL + "/" + NAME +
						// ".png", stored as bytes in LABEL_ICON. A download or decode failure is
						// only printed, and the element is stored without an icon.
						if (iconBaseUrl != null && iconBaseUrl.length() > 0) {
							int dataType = ((Integer) map.get("DATA_TYPE")).intValue();
							if (dataType == 35) {
								try {
									String labelIconUrl = iconBaseUrl + "/" + map.get("NAME") + ".png";
									InputStream inputStream = ExternalMedia.downloadFile(_context, labelIconUrl);
									Bitmap b = BitmapFactory.decodeStream(inputStream);
									IOUtils.closeQuietly(inputStream);
									if (b != null) {
										map.put("LABEL_ICON", Util.getBitmapAsByteArray(b));
									}
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
						// The reference id is kept for S3 downloads only on image elements carrying AWS credentials
						String referenceID1 = (String) map.get("REFERENCE_ID_1");
						int dataType = ((Integer) map.get("DATA_TYPE")).intValue();
						// Data type 45 is switched to 49 when its reference is
						// "3RD_PARTY_FILE_UPLOAD" and the widget_file_upload_enabled resource
						// allows it. In every case its reference id is not used for an S3
						// download.
						if (dataType == 45) {
							if (referenceID1 != null && referenceID1.equals("3RD_PARTY_FILE_UPLOAD") &&
									_context.getResources().getBoolean(R.bool.widget_file_upload_enabled)) {
								map.put("DATA_TYPE", 49);
							}
							referenceID1 = null;
						} else if (!(dataType == 32 && referenceID1 != null &&
								referenceID1.contains("AWS_KEY") && referenceID1.contains("AWS_SECRET"))) {
							referenceID1 = null;
						}
						
						//Attachments
						String attachmentUrl = (String) map.get("ATTACHMENT_LINK");
						if (attachmentUrl != null) {
							// The extension is the text after the last dot, lower-cased, so
							// "Guide.PDF" gives "pdf". Without an S3 reference, videos, PDFs and
							// images go through ServerProxy.downloadAttachment and HTML through
							// MediaHtml, and the returned value replaces ATTACHMENT_LINK. Any
							// other extension keeps the remote link. With a reference, MediaS3
							// downloads the file, and a non-null local path replaces the link.
							String fileExtension = attachmentUrl.substring(attachmentUrl.lastIndexOf(".") + 1);
							fileExtension = fileExtension.toLowerCase();
							if (referenceID1 == null) {
								switch (fileExtension) {
								case "mov":
								case "mp4":
									try {
										String html = ServerProxy.downloadAttachment(attachmentUrl, _context, null);
										map.put("ATTACHMENT_LINK", html);
									} catch (Exception e) {
										Log.e("SyncHandler", e.getMessage());
									}
									break;
								case "pdf":
								case "png":
								case "jpg":
								case "jpeg":
									try {
										String html = ServerProxy.downloadAttachment(attachmentUrl, _context, null);
										map.put("ATTACHMENT_LINK", html);
									} catch (Exception e) {
										Log.e("SyncHandler", e.getMessage());
									}
									break;
								case "html":
									MediaHtml h = new MediaHtml(attachmentUrl);
									String html2 = h.downloadHtml(null);
									if (html2 != null) {
										map.put("ATTACHMENT_LINK", html2);
									}
									break;
								}
							}
							else {
								String mediaFilePath = new MediaS3(_context, attachmentUrl, referenceID1).downloadMedia(false, null);
								if (mediaFilePath != null) {
									map.put("ATTACHMENT_LINK", mediaFilePath);
								}
							}
						}

						try {
							//Handling count elements
							String dynamicValue = (String) map.get("DYNAMIC_VALUE");
							Integer id = (Integer)map.get("ID");
							// For count elements the helper extracts the option list id from the
							// dynamic value, and a negative id is skipped. The element id, page
							// name and page id are added to that list's set, which is created on
							// first use and put back in the map.
							if(id != null && dynamicValue != null && dynamicValue.contains("iformbuilder.option.count(")){
								OptionCountOptionListIdHelper optionCountHelper = new OptionCountOptionListIdHelper();
								long optionListId = optionCountHelper.getOptionListIdFromCountFunction(dynamicValue);

								if(optionListId > -1){
									Set<OptionCountData> countData = optionCount.get(optionListId);

									if(countData == null){
										countData = new HashSet<>();
									}


									HashMap<String, Object> pageMap = (HashMap<String, Object>) result[0];
									countData.add(new OptionCountData(id,pageMap.get("NAME").toString(), pageId));


									optionCount.put(optionListId, countData);

								}
							}

							// A failed element insert is logged and processing continues with the
							// next element.
							executeInsertOrReplace("ZCElement", map);
						} catch (SQLiteException e) {
							Log.e("SyncHandler", "Failed to insert/update element " + pageId2);
							Log.e("SyncHandler", e.getMessage());
						}
					}
				}
				
				if(elementCount >= 3)
				{
					Object[] labels = (Object[]) result[2];
					for(int j = 0; j < labels.length; j++){
						try {
							HashMap<String, Object> map = (HashMap) labels[j];
							executeInsertOrReplace("ZCPageLabel", map);
						} catch (SQLiteException e) {
							ZLog.e("SyncHandler", "Failed to insert/update pageLabel " + pageId2);
							ZLog.e("SyncHandler", e.getMessage());
						}
					}
				}
				
				if(elementCount >= 4)
				{
					Object[] elementLabels = (Object[]) result[3];
					for(int j = 0; j < elementLabels.length; j++){
						try {
							HashMap<String, Object> map = (HashMap) elementLabels[j];
							executeInsertOrReplace("ZCElementLabel", map);
						} catch (SQLiteException e) {
							ZLog.e("SyncHandler", "Failed to insert/update elementLabel " + pageId2);
							ZLog.e("SyncHandler", e.getMessage());
						}
					}
				}

				//If pageid2 > -1

				if (pageId2 != -1) {
					// The page is reloaded from the row just written so the icon, version, status
					// and disabled flag can be set on it and saved together.
					ZCPage page = new ZCPage(pageId2);
					page.load();

					// The icon is downloaded twice: the first pass decodes bounds only and the
					// second decodes pixels. The width and height locals hold swapped values, and
					// createScaledBitmap swaps them back, so the aspect ratio holds. A 600 x 900
					// icon gives factor 3 and a 200 x 300 bitmap, while an icon with either side
					// of 300 or less keeps its size. Any failure stores a 1 x 1 placeholder.
					if (pageIconLink != null && !pageIconLink.isEmpty()) {
						Bitmap bitmap;
						InputStream inputStream = null;
						InputStream inputStream2 = null;
						try {
							inputStream = ExternalMedia.downloadFile(_context, pageIconLink);
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							Bitmap photoBitmap = BitmapFactory.decodeStream(inputStream, null, options);
							final int THUMBNAIL_SIZE_IN_PIXELS = 300;
							int photoWidth = options.outHeight;
							int photoHeight = options.outWidth;
							if (photoWidth > THUMBNAIL_SIZE_IN_PIXELS && photoHeight > THUMBNAIL_SIZE_IN_PIXELS) {
								int biggestSide = Math.max(photoWidth, photoHeight);
								double factor = (double) biggestSide / THUMBNAIL_SIZE_IN_PIXELS;
								photoHeight /= factor;
								photoWidth /= factor;
							}
							options.inJustDecodeBounds = false;
							inputStream.close();

							inputStream2 = ExternalMedia.downloadFile(_context, pageIconLink);
							photoBitmap = BitmapFactory.decodeStream(inputStream2, null, options);
							bitmap = Bitmap.createScaledBitmap(photoBitmap, photoHeight, photoWidth, true);
							inputStream2.close();

						} catch (Exception e) {
							IOUtils.closeQuietly(inputStream);
							IOUtils.closeQuietly(inputStream2);
							bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
						}

						page.setIcon(bitmap);
					}

					// Only when both attribute requests succeeded does the page take its server
					// version and structure status 0. Otherwise it keeps version 0 and status -2.
					if (dynamicAttributesDownloadedSuccessfully) {
						page.setVersion(pageVersion);
						page.setStructureStatus(0);
					} else {
						page.setVersion(0);
						page.setStructureStatus(-2);
                    }
					page.setDisabled(isDisabled);
					page.save();
				}

				//Flush any dependencies for this page
				String flushQuery = "DELETE from ZCElementDependency where PARENT_ELEMENT_ID in (select ZCElementDependency.PARENT_ELEMENT_ID from ZCElement, ZCElementDependency where ZCElement.ID = PARENT_ELEMENT_ID and ZCElement.PAGE_ID="+pageId+")";
				db.execSQL(flushQuery);

				Object[] pageElementDependencyResult = _sp.getPageElementDependencyFromServer(pageId);

				for (int i2 = 0; i2 < pageElementDependencyResult.length; i2++) {
					HashMap<String, Object> map = (HashMap<String, Object>) pageElementDependencyResult[i2];
					executeInsertOrReplace("ZCElementDependency", map);
				}

				total++;
			} catch (XMLRPCException e) {
				e.printStackTrace();
			}
		}
		// The message joins the downloaded label, the count and the form or subform label, adding
		// "s" when more than one page was counted. A non-empty list with no successes still adds a
		// message with count 0.
		if (pageDownloadList.size() > 0) {
			String str2 = _context.getString(R.string.downloaded) + " " + total + " " +
					(isSub ? subText : formText) +
					(total > 1 ? "s" : "");
			_successList.add(str2);
		}
	}

	private void downloadLookupHeaderForUser(ArrayList<Long> lookupPages) {
		// Builds the XML-RPC lookup queue from the server's lookup header. Each result entry holds
		// a page id, new record ids, ids at the latest modified date, and older ids. New ids are
		// always queued. For the other two groups, ids are queued only when the server lists more
		// than the device holds, and then only the ids the device lacks. Server {5,6,7} against
		// local {5,6} queues 7, while server {5,8} against local {5,6} queues nothing. Each page's
		// queued ids are also collected into lookupApiDownloads.
		if (isCancelled()) {
			return;
		}
		// Cleared first so that pairs from an earlier call are not reused. It is cleared even when
		// there are no lookup pages.
		lookupApiDownloads.clear();
		if(lookupPages == null || lookupPages.size() <= 0) return;
		Object[] result = _sp.getLookupHeaderForUser(lookupPages);

		for(int i = 0; i < result.length && !isCancelled(); i++){
			Object[] recordPair = (Object[]) result[i];
			Integer pageId = (Integer) recordPair[0];
			Object[] newRecords = (Object[]) recordPair[1];
			Object[] equalToModDate = (Object[]) recordPair[2];
			Object[] olderModDate = (Object[]) recordPair[3];
			List<Long> recordIds = new ArrayList<>();

			Timber.d("HELLO WORLD = " + i);
			if (newRecords !=null) {
				if (newRecords.length > 0) {
					for (int v = 0; v < newRecords.length && !isCancelled(); v++) {
						int recordId = (Integer) newRecords[v];
						Timber.d("NEW RECORD ID =" + recordId);
						//get details
						Object[] details = new Object[3];
						details[0] = recordId;
						details[1] = pageId.intValue();
						// The third slot is 1 in every queued lookup entry.
						details[2] = 1;
						recordIds.add(Long.valueOf(recordId));
						_lookupRecordDownloadList.add(details);
					}
				}
			}

			if(equalToModDate != null && equalToModDate.length > 0){
				ArrayList<Long> currentEqualToRecords = ZCDataRecord.getLookupRecordServerIdsLatestModifiedDate(pageId);
				ArrayList<Long> equalToToAdd = new ArrayList<>();
				for (int k = 0; k < equalToModDate.length; k++) {
					equalToToAdd.add(new Long (((Integer)equalToModDate[k]).longValue()));
				}

				if(equalToToAdd.size() > currentEqualToRecords.size()){
					equalToToAdd.removeAll(currentEqualToRecords);
					Timber.d("Equal TO MOD DATE to ADD = " +  equalToToAdd.size());

					for(int v = 0; v < equalToToAdd.size(); v++){
						int recordId = equalToToAdd.get(v).intValue();
						Timber.d("EQUAL RECORD ID TO ADD =" + recordId);
						//get details
						Object[] details = new Object[3];
						details[0] = recordId;
						details[1] = pageId.intValue();
						details[2] = 1;

						recordIds.add(Long.valueOf(recordId));
						_lookupRecordDownloadList.add(details);
					}
				}
			}


			if(olderModDate != null && olderModDate.length > 0){
				ArrayList<Long> currentOlderThanRecords = ZCDataRecord.getLookupRecordServerIdsOlderThanLatestModifiedDate(pageId);
				ArrayList<Long> olderThanToAdd = new ArrayList<>();
				for (int k = 0; k < olderModDate.length; k++) {
					olderThanToAdd.add(new Long (((Integer)olderModDate[k]).longValue()));
				}

				if(olderThanToAdd.size() > currentOlderThanRecords.size()){
					olderThanToAdd.removeAll(currentOlderThanRecords);
					Timber.d("Older Than MOD DATE to ADD = " +  olderThanToAdd.size());

					for(int v = 0; v < olderThanToAdd.size(); v++){
						int recordId = olderThanToAdd.get(v).intValue();
						Timber.d("Older than RECORD ID TO ADD =" + recordId);
						//get details
						Object[] details = new Object[3];
						details[0] = recordId;
						details[1] = pageId.intValue();
						details[2] = 1;

						recordIds.add(Long.valueOf(recordId));
						_lookupRecordDownloadList.add(details);
					}

				}
			}

			lookupApiDownloads.add(new Pair<>(Long.valueOf(pageId), recordIds));
		}
	}


	private void downloadLookupRecords() {
		// Downloads queued lookups only when record download is enabled. The batch size comes from
		// company info, where 0 means 50, and the batch count is rounded up. 120 entries at size
		// 50 give batches [0,50), [50,100) and [100,120), with progress 1/120, 51/120 and 101/120.
		// A batch that fails with an XML-RPC or IO error is printed, and the next batch is tried.
		if (isCancelled()) {
			return;
		}
		if(_lookupRecordDownloadList != null && _lookupRecordDownloadList.size() > 0 && _shouldDownloadRecords){
			int maxDownloadSize = ZCCompanyInfo.getSharedCompanyInfo().getRecordsDownloadSize();
			if (maxDownloadSize == 0) {
				maxDownloadSize = 50;
			}
			if (_lookupRecordDownloadList == null) {
				return;
			}
			Timber.d("RECORD LOOKUP DOWNLOAD LIST SIZE =" + _lookupRecordDownloadList.size());
			int maxCount = _lookupRecordDownloadList.size() / maxDownloadSize;
			if (_lookupRecordDownloadList.size() % maxDownloadSize > 0) {
				maxCount++;
			}

			Timber.d("MAX COUNT = " + maxCount);
			String downloadingLookup = _context.getString(R.string.downloading_lookup);
			for (int i = 0; i < maxCount && !isCancelled(); i++) {
				publishProgress(downloadingLookup + " " + (i * maxDownloadSize + 1) + "/" + _lookupRecordDownloadList.size());
				try {

					int toIndex = (i * maxDownloadSize) + maxDownloadSize;
					if (toIndex > _lookupRecordDownloadList.size()) {
						toIndex = _lookupRecordDownloadList.size();
					}
					List<Object[]> subList = _lookupRecordDownloadList.subList(i * maxDownloadSize, toIndex);
					Object[] recordResult = _sp.getRecordsFromServer(subList.toArray());
					Timber.d("Records size = " + recordResult.length);
					SQLiteDatabase db = EMApplication.getWriteableDatabase();
					// Each batch is written in one transaction. If processing throws, the
					// transaction is ended without being marked successful.
					db.beginTransaction();
					try {
						for (int j = 0; j < recordResult.length; j++) {
							HashMap<String, Object> recordMap = (HashMap<String, Object>) recordResult[j];
							processServerRecord(recordMap, true);
						}

						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}

				} catch(XMLRPCException e){
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The message counts every queued entry.
			int totalCount = _lookupRecordDownloadList.size();

			if(totalCount > 0){
				String str2 = _context.getString(R.string.downloaded) + " " + totalCount + " " +
						_context.getString(R.string.lookup_record) +
						(totalCount > 1 ? "s" : "");
				_successList.add(str2);
			}
		}
	}

	private void downloadLookupsApi() {
		// Sums the record ids across all page pairs. Nothing happens when the total is 0 or record
		// download is off. The callback adds each reported batch size to the counter. Any failure
		// is recorded and cancels the task, but a non-zero count is still reported.
		int totalLookups = 0;
		for(Pair<Long, List<Long>> pageIdAndRecordIds : lookupApiDownloads){
			totalLookups += pageIdAndRecordIds.getSecond().size();
		}
		if(totalLookups <= 0 || !_shouldDownloadRecords){
			return;
		}
		final int totalToDownload = totalLookups;
		String downloadingLookupString = _context.getString(R.string.downloading_lookup);
		publishProgress(downloadingLookupString);
		AtomicInteger downloadCounter = new AtomicInteger();
		List<LocalResponse.Failure> lookupDownloadErrors = lifeCycleComponent.downloadLookups(
				_sp.getUsername(),
				_sp.getUnencryptedPassword(),
				"https://" + _sp.getServerName(),
				lookupApiDownloads,
				numDownloaded -> {
					downloadCounter.addAndGet(numDownloaded);
					publishProgress(downloadingLookupString + " " + downloadCounter.get() + "/" + totalToDownload);
				}
		);

		if(!lookupDownloadErrors.isEmpty()){
			lookupDownloadErrors.stream().forEach(failure ->
			_errorList.add(SyncErrorMessageGenerator.INSTANCE.createErrorMessage(failure, _context.getString(R.string.lookup_records_download_issues), _context)));
			cancel(true);
		}

		if(downloadCounter.get() > 0) {
			String str1 = _context.getString(R.string.lookup_record_downloads);
			String str2 = _context.getString(R.string.concat_two_strings_with_space, str1 , String.valueOf(downloadCounter.get()));
			_successList.add(str2);
		}
	}



	private String deleteLookups(String server,String username, String password){
		// Removes local lookup records that the server no longer lists. It returns the label
		// joined directly to the count, or null when nothing was deleted or the task was
		// cancelled. The path follows the same preference as step 15.
		int totalLookupsDeleted = 0;
		if(isCancelled()){
			return null;
		}
        ZCUser currentUser = new ZCUser(ZCUser.getUserIdByUserName(username));
        currentUser.load();
		String str1 = _context.getString(R.string.lookup_records_deleted);
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
		if(!sharedPrefs.getBoolean(_context.getString(R.string.prefs_key_api_lookup),
                _context.getResources().getBoolean(R.bool.api_lookup_header))) {
			//using old method
			ServerProxyApi serverProxyApi = new ServerProxyApi();
			// For each lookup page, the device's latest lookup modified date, as UTC text, and its
			// lookup counts are sent with a new token. The returned header tells which records the
			// server still has.
			for (Long pageId : _pageLookupList) {
				if(isCancelled()){
					break;
				}
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date latestLookupModifiedDate = ZCDataRecord.getLatestLookupModifiedDate(pageId);
				String latestLookupModifiedDateValue = df.format(latestLookupModifiedDate);
				Integer latestNumberofLookupRecordIds =  ZCDataRecord.getLookupRecordCountLatestModifiedDate(pageId);
				int latestNumberofLookupRecordValue = latestNumberofLookupRecordIds.intValue();
				int numberOfLookupRecords = ZCDataRecord.getLookupRecordCountOlderThanLatestModifiedDate(pageId);
				int lookupRecordCount = latestNumberofLookupRecordValue + numberOfLookupRecords;

				String authHeader = "Bearer "+serverProxyApi.getAccessToken(server, username,password).getAccessToken();
				LookupHeader resposne = serverProxyApi.getLookupHeader(authHeader, server, mProfileId, pageId, latestLookupModifiedDateValue, String.valueOf(latestNumberofLookupRecordValue), String.valueOf(lookupRecordCount));

				if (resposne != null) {
					// If the server reports zero records while the device holds some, every local
					// lookup record for the page is deleted.
					int deleteRecordCount = resposne.getTotalRecordCountServer();

					List<Long> localLookupRecordIds = ZCDataRecord.getRecordIdsForPageId(pageId);

					//Delete the entire lot
					if (deleteRecordCount == 0 && localLookupRecordIds.size() > 0) {
						publishProgress(_context.getString(R.string.deleting_lookup_records));
						int result = ZCDataRecord.deleteLookupsForPage(pageId);
						totalLookupsDeleted += result;
					}

					// When the header lists ids, they are mapped to local ids, and every local
					// lookup record of the page not among them is deleted. Local {1,2,3} against
					// server ids that map to {1,3} deletes record 2.
					List<Integer> lessEqualModData = resposne.getLessEqualModDate();
					List<Long> deleteRecordFromDownload = new ArrayList<>();
					if (lessEqualModData.size() > 0) {
						publishProgress(_context.getString(R.string.deleting_lookup_records));
						for (Integer recordServerId : lessEqualModData) {
							deleteRecordFromDownload.add(ZCDataRecord.getRecordIdWithServerId(recordServerId.intValue(), pageId.longValue()));
						}

						localLookupRecordIds.removeAll(deleteRecordFromDownload);

						int result = ZCDataRecord.deleteLookupsForRecordIds(localLookupRecordIds);
						totalLookupsDeleted += result;
					}
				}
			}

		}else if(!lookupRecordIdDeleteList.isEmpty()){
			//Using Api's
			publishProgress(_context.getString(R.string.deleting_lookup_records));
			// The API path deletes the local ids that the API lookup header collected in step 15.
			int result = ZCDataRecord.deleteLookupsForRecordIds(lookupRecordIdDeleteList);
			totalLookupsDeleted += result;
		}
		if(totalLookupsDeleted > 0){
			return str1 + totalLookupsDeleted;
		}
		return null;
	}

	private void deleteMediaFromServer(long dataRecordPrimaryKey, long dataRecordPageId) {
		// For each media field of the record, asks the API to delete the blob URLs that no longer
		// have local media. After a non-null response, each URL is removed from the local blobs. A
		// null response throws, which stops the remaining fields. Every error is printed and
		// swallowed, so the upload that called this carries on.
		try {
				ServerProxyApi api = new ServerProxyApi();
				// data types of the fields that can hold media
				List<Long> dataFieldIds = ZCDataField.getDataFieldIdsofFieldTypeForRecordIs(new Integer[]{3, 4,
						10, 12}, dataRecordPrimaryKey);
				if (dataFieldIds.size() > 0) {
					for (long dataFieldId : dataFieldIds) {
						ArrayList<JsonObject> urlToBeDeleted = ZCDataField.getBlobURLsWithoutMediaByDataFieldId(dataFieldId);
						Timber.i("@ID-> " + dataFieldId + "\tBlobToDel: " + urlToBeDeleted);
						if (urlToBeDeleted!=null &&urlToBeDeleted.size() > 0) {
							String accessToken = api.getAccessToken(_sp.getServerName(), _sp.getUsername(), _sp.getUnencryptedPassword()).getAccessToken();
							JsonArray jsonArray = api.deleteMediaFromServer("Bearer " + accessToken, _sp.getServerName(), mProfileId,
									dataRecordPageId, urlToBeDeleted);

							if (jsonArray!=null) {
								Timber.i("Delete media response: " + jsonArray);
								for(int i=0; i<urlToBeDeleted.size();i++){
									try {
										String deletedImageURL = urlToBeDeleted.get(i).get("url").getAsString();
										Timber.i("url: " + deletedImageURL);
										ZCDataField.deleteURLFromBlob(deletedImageURL);

									}catch (Throwable e){
										e.printStackTrace();
									}

								}
							} else {
								throw new XMLRPCException("Error deleting media file");
							}
						}
					}
				}
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	private void updateUploadDataRecords() {
		// XML-RPC upload. After repairing missing parent server ids, it sends each pending record
		// in order with its media, deletes removed media on the server, and matches the server's
		// reply to the record sent. Matched records get their server id and status 100 and are
		// queued for post-processing and possibly removal. The first XML-RPC error raises that
		// record's upload status and ends the loop, leaving the remaining records for the next
		// sync.
		dataIntegrityCheckForMissingParentServerId();
		ZCDataRecord[] dataRecords = ZCDataRecord.getUploadDataRecords();

		if (dataRecords == null || dataRecords.length == 0) {
			return;
		}
		
		SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
		_sendRecordKeyList = new ArrayList<String>();
		String recordString = _context.getString(R.string.uploading_data);
		int uc = 0;

		for (int i = 0; i< dataRecords.length && !isCancelled(); i++) {
			publishProgress(recordString + " " + (i + 1) + "/" + dataRecords.length);
			ZCDataRecord dr = dataRecords[i];
			dr.load();
			// Status 0 becomes 1 in memory only. It reaches the database with a later save in this
			// iteration.
			if (dr.getUploadStatus() == 0) {
				dr.setUploadStatus(1);
			}
			try {
				ArrayList<UploadedMedia> combineMedias = new ArrayList<>();
				final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
				if(sharedPrefs.getBoolean(_context.getString(R.string.prefs_key_api_media_upload),
                        _context.getResources().getBoolean(R.bool.api_media_upload))){
					//Using API's for media upload.
						Pair<Integer, List<UploadedMedia>> mediaResult = lifeCycleComponent.uploadMedia(
								_sp.getUsername(),
								_sp.getUnencryptedPassword(),
								"https://" + _sp.getServerName(),
								dr.getPageId(),
								dr.getPrimaryKey(),
								dr.getServerId() > 0 && !dr.isLookup());

						Timber.e("pair: " + mediaResult.getFirst() + "==" + mediaResult.getSecond().size());

						// The API media upload returns how many media were expected and the list
						// actually uploaded. If the two differ, the record is skipped for this
						// sync and its key is never added.
						if(mediaResult.getFirst() != mediaResult.getSecond().size()){
							continue;
						}

						combineMedias.addAll(mediaResult.getSecond());

						Timber.e("newMedias: " + combineMedias);

						// For assigned records, meaning a server id above 0 and not a lookup,
						// media already stored in data type 52 fields of the page is sent as well.
						boolean isAssigned = dr.getServerId() > 0 && !dr.isLookup();
						Timber.i("isAssigned: " + isAssigned);
						if(isAssigned){
							ArrayList<UploadedMedia> oldMedias = ZCDataField.getBlobURLsFromDataFieldByDataTypeWithMedia(dr.getPageId(), 52);
							Timber.e("oldMedias: " + oldMedias);

							if(oldMedias.size() > 0){
								combineMedias.addAll(oldMedias);
							}
						}
				}

				//Add a key to make sure that we only delete the records which were deleted.
				//We are really using time to make sure that we delete the right record.
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				// The key uses the same GMT format the server's MODIFIED_DATE is parsed with, for
				// example page 12 and record 345 giving "12::345::" followed by the formatted
				// time.
				String key = String.format(Locale.US, "%d::%d::%s", dr.getPageId(), dr.getPrimaryKey(), simpleDateFormat.format(new Date(dr.getModifiedDate().getTime())));
				_sendRecordKeyList.add(key);

				Timber.e("combine size:" + combineMedias.size());
				//upload record to server
				HashMap<String,Object> responseMap = _sp.sendRecordToServer(dr, combineMedias);
				deleteMediaFromServer(dr.getPrimaryKey(), dr.getPageId());


				if(responseMap!=null && responseMap.size()>0){
					boolean shouldFindRecord = false;
					Timber.e("serverResponse: " + responseMap.toString());
					int returnClientId = 0;
					if(responseMap.get("CLIENT_ID")!=null){
						returnClientId = (Integer) responseMap.get("CLIENT_ID");
					}
					int serverPageId = 0;
					if(responseMap.get("PAGE_ID")!=null){
						serverPageId = (Integer) responseMap.get("PAGE_ID");
					}
					Date returnModifiedDate = null;
					if(responseMap.get("MODIFIED_DATE")!=null){
						Object modDateObject = responseMap.get("MODIFIED_DATE");
						if(modDateObject instanceof java.util.Date){
							returnModifiedDate = (Date) responseMap.get("MODIFIED_DATE");
						}else if (modDateObject instanceof String){
							returnModifiedDate = simpleDateFormat.parse((String)responseMap.get("MODIFIED_DATE"));
						}
					}
					int serverRecordIdSent = 0;
					if(responseMap.get("SERVER_ID")!=null){
						if(responseMap.get("SERVER_ID") instanceof String){
							serverRecordIdSent = Integer.parseInt((String)responseMap.get("SERVER_ID"));
						}else if(responseMap.get("SERVER_ID") instanceof Integer){
							serverRecordIdSent = (Integer) responseMap.get("SERVER_ID");
						}
					}

					// Without MODIFIED_DATE the reply can't be matched to the record sent, so the
					// record stays queued for the next sync.
					if (returnModifiedDate == null) {
						continue;
					}
					// The reply's key is built the same way from PAGE_ID, CLIENT_ID and
					// MODIFIED_DATE, and an exact match is used directly. Otherwise a sent key
					// with the same page and client id within 120 seconds counts: 10:00:00 sent
					// and 10:01:30 returned differ by 90 s. If several keys qualify the last one
					// wins, and recordKey takes the sent key so that entry is the one removed.
					String recordKey = String.format(Locale.US, "%d::%d::%s", serverPageId, returnClientId, simpleDateFormat.format(returnModifiedDate));
					String[] returnedKeyParts = recordKey.split("::");
					if (_sendRecordKeyList.contains(recordKey)) {
						shouldFindRecord = true;
					} else {
						for (int i2 = 0; i2 < _sendRecordKeyList.size(); i2++) {
							String key2 = _sendRecordKeyList.get(i2);
							String[] keyParts = key2.split("::");
							if (returnedKeyParts[0].equals(keyParts[0]) && returnedKeyParts[1].equals(keyParts[1])) {
								Date dtReturned = simpleDateFormat.parse(keyParts[2]);
								Date dt = simpleDateFormat.parse(returnedKeyParts[2]);
								long diff = dtReturned.getTime() - dt.getTime();
								diff = diff / 1000;
								if (Math.abs((int) diff) <= 120) {
									shouldFindRecord = true;
									recordKey = key2;
								}
							}
						}
					}

					if (shouldFindRecord) {
						// Only a positive SERVER_ID completes the upload. Otherwise the record
						// stays in its current state, and the status change made earlier is not
						// saved here.
						if (serverRecordIdSent > 0) {
							_sendRecordKeyList.remove(recordKey);
							// Child records pointing at this local record receive the new server
							// parent id.
							ZCDataRecord.replaceServerParentId(dr.getPrimaryKey(), serverRecordIdSent);

							dr.setServerId(serverRecordIdSent);
							dr.setUploadStatus(100);
							uc++;


							boolean deleteRecord = false;
							ZCPage page = new ZCPage(dr.getPageId());
							page.load();
							if (dr.getParentId() == 0) { //Only delete top level records
								//Perform server post processing on TOP LEVEL ONLY.
								ZCRecordPostProcessing.insertRecordPostProcessingForRecordId(dr.getPrimaryKey(), ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);

								// A top-level record that still has children ready to upload is
								// set to status 200 instead of 100.
								if (ZCDataRecord.hasReadyChildDataRecordForRecord(dr.getPrimaryKey())) {
									dr.setUploadStatus(200);
								}
								
								// A page reference id 4 of RECORD_DELETE_ON_UPLOAD or
								// RECORD_NO_DELETE_ON_UPLOAD overrides the preference. Child
								// records are never queued for removal here.
								boolean deleteFromPreference = _deleteOnUpload;
								if("RECORD_DELETE_ON_UPLOAD".equals(page.getReferenceId4())){
									deleteFromPreference = true;
								}else if("RECORD_NO_DELETE_ON_UPLOAD".equals(page.getReferenceId4())){
									deleteFromPreference = false;
								}
								deleteRecord = deleteFromPreference;

								if (deleteFromPreference) {
									ZCRecordPostProcessing.insertRecordPostProcessingForRecordId(dr.getPrimaryKey(), ZCRecordPostProcessing.ACTION_REMOVE);
								}
							}

							// When the record will be deleted, the data fields listed under
							// IDS_TO_RENAME are deleted now, and any failure there is printed.
							if (deleteRecord && responseMap.get("IDS_TO_RENAME") != null) {
								try {
									//Ids to rename to avoid replacements
									List<Long> idToDeleteBlobs = (List<Long>) responseMap.get("IDS_TO_RENAME");
									for (Long id :
											idToDeleteBlobs) {
										ZCDataField dataField = dr.getDataField(id);
										dataField.deleteFromDatabase();
									}
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}else{
								Timber.e("Not going to delete blob [shouldDelete]?" + deleteRecord);
							}
							
							// A record queued for deletion is saved normally. Any other record is
							// saved without changing its modified date.
							if (deleteRecord) {
								dr.save();
							} else {
								dr.saveIgnoreModifiedDate(false);
							}

							long pageId = dr.getPageId();
							ZCPage pageToBeDeleted = new ZCPage(pageId);
							pageToBeDeleted.load();
							String pageRef1 = pageToBeDeleted.getReferenceId1();

							//Check to see if this is a single submission

							if (pageRef1 != null && pageRef1.contains("PAGETYPE_SINGLESUBMISSION")) {
								//Disable the page
								pageToBeDeleted.setDisabled(true);
								// Single-submission pages are disabled after a successful upload
								// so they cannot be submitted again.
								pageToBeDeleted.save();
							}
						}
					}

				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (XMLRPCException e) {
				// The failed record's status goes up by one and is saved without touching its
				// modified date, before the loop stops.
				dr.setUploadStatus(dr.getUploadStatus() + 1);
				dr.saveIgnoreModifiedDate(false);
				Log.e("SyncHandler", e.getMessage());
				break;
			}
		}

		// The message joins the upload label, the count of completed records and the record label,
		// adding "s" when more than one completed.
		if (dataRecords.length > 0) {
			String str2 = _context.getString(R.string.upload) + " " + uc + " " +
					_context.getString(R.string.record) +
					(uc > 1 ? "s" : "");
			_successList.add(str2);
		}
	}

	private void uploadRecordsApi() {
		// API upload. The total callback sets the denominator, each completed record advances the
		// count, and media deletion is requested through callDeleteMediaIfAny. The one-slot
		// Integer array exists because locals captured by the inner classes must be effectively
		// final.
		Integer[] total = new Integer[]{0};
        AtomicInteger countCompleted = new AtomicInteger();
        String uploadingString = _context.getString(R.string.uploading_data);
		List<LocalResponse.Failure> uploadErrors = lifeCycleComponent.uploadRecords(_sp.getUsername(), _sp.getUnencryptedPassword(), "https://"+_sp.getServerName(), _sp.getDeviceId(),
				new TotalToProcessCallback() {
					@Override
					public void total(int totalToProcess) {
						total[0] = totalToProcess;
						if(totalToProcess > 0){
							// The count is appended straight after the uploading text without a
							// space.
							publishProgress(uploadingString + countCompleted.get() + "/" + String.valueOf(total[0]));
						}
					}
				}, new RecordUploadCallback() {
					@Override
					public void uploadComplete() {
						countCompleted.incrementAndGet();
						publishProgress(uploadingString + countCompleted.get() + "/" + String.valueOf(total[0]));
					}

					@Override
					public void callDeleteMediaIfAny(long recordPrimaryKey, long recordPageId) {
						deleteMediaFromServer(recordPrimaryKey, recordPageId);
					}
				},
				_deleteOnUpload);

		if(!uploadErrors.isEmpty()){
			for(Iterator<LocalResponse.Failure> iterator = uploadErrors.iterator(); iterator.hasNext();){
				LocalResponse.Failure error = iterator.next();
				// Failures with HTTP 404 are removed from the list and only set recordNotFound.
				// The remaining failures become error messages.
				if(error.getHttpCode() == 404){
					recordNotFound = true;
					iterator.remove();
				}
			}
			uploadErrors.stream().forEach(error ->
			_errorList.add(SyncErrorMessageGenerator.INSTANCE.createErrorMessage(error, _context.getString(R.string.record_upload_issues), _context)));
		}

		if(countCompleted.get() > 0){
			String str1 = _context.getString(R.string.record_uploads);
			String str2 = _context.getString(R.string.concat_two_strings_with_space, str1 , String.valueOf(countCompleted.get()));
			_successList.add(str2);
		}

		// The notice goes into the success list here. onPostExecute may also put it at the front
		// of the error list.
		if(recordNotFound) {
			String notice = _context.getString(R.string.notice_with_colon);
			String serverDeletedRecord = _context.getString(R.string.server_deleted_records);
			_successList.add(notice + "\n" + serverDeletedRecord + "\n");
		}
	}

	private void userHeaderApi() {
		// Applies the API user header. It copies all download lists, the current user, the
		// profile, group users and record assignments into fields, stores each configuration
		// entry, and reports counts. On failure it records an error and cancels the task.
		LocalResponse userHeader = lifeCycleComponent.getUserHeader(_sp.getUsername(), _sp.getUnencryptedPassword(),
				"https://" + _sp.getServerName());
		if (userHeader instanceof LocalResponse.Success) {
			Timber.e("userHeaderApi: " + userHeader.toString());
			ProcessedHeaderData headerData = (ProcessedHeaderData) ((LocalResponse.Success) userHeader).getData();
			_shouldDownloadCompanyInfo = headerData.getShouldDownloadCompanyInfo();
			_pageLookupList = new ArrayList<>(headerData.getPageLists().getLookupPagesToDownload());
			_pageDownloadList = new ArrayList<>(headerData.getPageLists().getPagesToDownload());
			_pageToDownloadList = new ArrayList<>(headerData.getPageLists().getPageAssignments());
			_subPageDownloadList = new ArrayList<>(headerData.getPageLists().getSubPagesToDownload());
			_optionListDownloadList = new ArrayList<>(headerData.getOptionListsToDownload());
			_recordDownloadList = new ArrayList<>(headerData.getRecordDownloadList());
			_userDownloadList = new ArrayList<>(headerData.getUsersToDownload());
			mCurrentUserId = headerData.getUserId();
			mCurrentUserVersion = headerData.getUserVersion();
			mProfileId = headerData.getProfile().getId();
			userGroupsAsUsers = headerData.getUserGroupUsers();
			assignedRecordsApi = headerData.getAssignedRecordsApi();
			JsonObject configuration = headerData.getConfiguration();
			try {
				Timber.e("jsonObject: " + configuration);
				if (configuration != null) {
					// Each value is stored as String.valueOf of a Gson element, which is its JSON
					// text, so a string value keeps its quotes. A storage error only prints.
					for (String configKey : configuration.keySet()) {
						ZCServerConfig.insertConfiguration(configKey, String.valueOf(configuration.get(configKey)));
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			Counts counts = headerData.getCounts();
			// Each count of company assignments, user groups and page groups adds a message only
			// when it is above zero.
			if (counts.getUserPageCount() > 0) {
				String str1 = _context.getString(R.string.concat_two_strings_with_space,
						_context.getString(R.string.company_assignment_downloads),
						String.valueOf(counts.getUserPageCount()));
				_successList.add(str1);
			}
			if (counts.getUserGroupCount() > 0) {
				String str1 = _context.getString(R.string.concat_two_strings_with_space,
						_context.getString(R.string.user_group_downloads), String.valueOf(counts.getUserGroupCount()));
				_successList.add(str1);
			}
			if (counts.getPageGroupCount() > 0) {
				String str1 = _context.getString(R.string.concat_two_strings_with_space,
						_context.getString(R.string.page_group_downloads), String.valueOf(counts.getPageGroupCount()));
				_successList.add(str1);
			}
		} else if (userHeader instanceof LocalResponse.Failure) {
			_errorList.add(SyncErrorMessageGenerator.INSTANCE.createErrorMessage((LocalResponse.Failure) userHeader,
					_context.getString(R.string.user_header_download_issues), _context));
			cancel(true);
		}
	}

	private void downloadRecords() {
		//TODO: Future add a check to see if you should update uploads first.
		if (isCancelled()) {
			return;
		}
		// XML-RPC record download, run only when record download is enabled. It rebuilds the queue
		// from the header's list, deletes local children the server dropped, then fetches and
		// processes the queued records one by one.
		if (_shouldDownloadRecords) {
            if (_recordDownloadList == null) {
                return;
            }
            EMApplication.getWriteableDatabase();
            ArrayList<long[]> copyOfRecordDownloadList = new ArrayList<>(_recordDownloadList);
            ArrayList<long []> childToAddWithModifiedEqualTo = new ArrayList<>();
            _recordDownloadList.clear();
            for(long[] p : copyOfRecordDownloadList){
                long pageId = p[1];
                ZCPage pageToCheck = new ZCPage(pageId);
                pageToCheck.load();
                
                boolean updateAssignedCompletedRecords = false;
                Map<String, String> pageDynamicAttributes = pageToCheck.getDynamicAttributesMap();
                if(pageDynamicAttributes.containsKey("update_assigned_completed_records")){
                    String updateAssignedCompletedRecordsStr = pageDynamicAttributes.get("update_assigned_completed_records");
                    // Boolean.valueOf gives true only for "true", in any letter case. Anything
                    // else, including a missing attribute, leaves normal handling in place.
                    updateAssignedCompletedRecords = Boolean.valueOf(updateAssignedCompletedRecordsStr).booleanValue();
                }

                long recordId = p[0];

                // With the attribute set, an existing record that shouldUpdateAssignedRecord
                // accepts is queued with its listed children, an existing record it rejects is
                // queued for assignment removal, and a missing record is queued to download with
                // its children. Without the attribute, shouldDownloadRecord alone decides between
                // download and removal.
                if (updateAssignedCompletedRecords) {
                    boolean recordFound = ZCDataRecord.getRecordIdWithServerId(recordId, pageId) > 0;
                    if (recordFound) {
                        boolean shouldUpdate = ZCDataRecord.shouldUpdateAssignedRecord(recordId, pageId);
                        if(shouldUpdate){
                            //we need to update this record and its children Redownload
                            //so lets get all the children whose modified dates are > then or equalto and add them.
                            //but make sure its added just once.
                            List<long[]> allChildren = ZCDataRecord.getAllChildrenForParent(ZCDataRecord.getRecordIdWithServerId(recordId, pageId), pageId, recordId);

                            //add the parent
                            _recordDownloadList.add(p); //only to be downloaded
                            //add the children
                            for (long[] child : allChildren) {
                                boolean childAlreadyAdded = false;
                                for (long[] childToAdd : copyOfRecordDownloadList) {
                                    // Arrays.equals compares all six slots, so a local child is
                                    // queued only if its whole entry matches one from the header.
                                    if (Arrays.equals(child, childToAdd)) {
                                        //add this the download list
                                        _recordDownloadList.add(child); //only children to be downloaded
                                        childAlreadyAdded = true;
                                    }
                                }

                                // A local child that no header entry matches is deleted below,
                                // before any download begins.
                                if (!childAlreadyAdded) {
                                    //a child record is not planned for downloading, and is present in the client. But not on server hence its deleted
                                    childToAddWithModifiedEqualTo.add(child);
                                }
                            }


                        }else{
                           //record is completed
                            _topRecordsDeleteList.add(String.format(Locale.US, "%d::%d", pageId, recordId));
                        }

                    }else{ //we need to download this record
                        //that record will return its children too..
                        _recordDownloadList.add(p);
                    }

                } else {
                    if(ZCDataRecord.shouldDownloadRecord(recordId, pageId)){
                        _recordDownloadList.add(p);
                    }else{
                        //record is completed
                        _topRecordsDeleteList.add(String.format(Locale.US, "%d::%d", pageId, recordId));
                    }
                }

            }



            for (long[] p : childToAddWithModifiedEqualTo) {
                //delete this record
                long localRecordId = ZCDataRecord.getRecordIdWithServerId(p[0], p[1]);
                if (localRecordId > 0) {
                    ZCDataRecord dataRecord = new ZCDataRecord(localRecordId);
                    dataRecord.deleteFromDatabase(null);
                }
            }

			String recordString = _context.getString(R.string.downloading_record);
			int total = 0;
            int tempIndex = 0;
			// tempIndex takes the value of i after each increment, so the backward scan below
			// starts at the current entry.
			for (int i = 0; i < _recordDownloadList.size() && !isCancelled(); i++,tempIndex = i) {
				publishProgress(recordString + " " + (i + 1) + "/" + _recordDownloadList.size());
				
				try {
                    long[] recordPair = (long[]) _recordDownloadList.get(i);

					HashMap<String, Object> rec = _sp.getRecordFromServer(recordPair[0], recordPair[1]);
					processServerRecord(rec, false);
					
					//Record is completed
                    int pageId = (int) rec.get("PAGE_ID");
                    int recordId = (int) rec.get("SERVER_ID");
					//update _recordDownloadList to flag this record done
									
					boolean indexed = true;
					// Searches back from the current entry for the first one with the returned
					// page and server id and sets its downloaded flag, which step 14 reads.
					for (int j = tempIndex; indexed && j >= 0 ; j--) {
						long[] recordArr = _recordDownloadList.get(j);
						if ((int)recordArr[1] == pageId && (int)recordArr[0] == recordId) { //Check if pageId and server Id matches
							recordArr[5] = 1;
							_recordDownloadList.set(j, recordArr);
							indexed = false;
						}
					}
					
					total++;
				} catch(XMLRPCException e){
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}

			// The message joins the downloaded label, the count of records processed without an
			// error and the record label, adding "s" when more than one.
			if (_recordDownloadList.size() > 0) {
				String str2 = _context.getString(R.string.downloaded) + " " + total + " " +
						_context.getString(R.string.record) +
						(total > 1 ? "s" : "");
				_successList.add(str2);
			}
		}
	}

	private void downloadAssignedRecordsApi() {
		// API record download, run only when record download is enabled and the header returned
		// assignments. Afterwards it removes the assignments for every assignment id the response
		// reports. Removal and download errors are combined, recorded, and cancel the task, while
		// a non-zero count is still reported.
		if(_shouldDownloadRecords && assignedRecordsApi.size() > 0){

			AtomicInteger recordCounter = new AtomicInteger();
			Integer[] recordTotal = new Integer[]{0};
			String downloadRecordString = _context.getString(R.string.downloading_record);
			ProcessedRecordsResponse response = lifeCycleComponent.downloadAssignedRecords(
					_sp.getUsername(),
					_sp.getUnencryptedPassword(),
					"https://" + _sp.getServerName(),
					new AssignedRecordCallback() {
						@Override
						public void totalDownloads(int total) {
							recordTotal[0] = total;
							publishProgress(downloadRecordString + " " + recordCounter.get() + "/" + total);
						}

						@Override
						public void recordProcessed() {
							recordCounter.incrementAndGet();
							publishProgress(downloadRecordString + " " + recordCounter.get() + "/" + String.valueOf(recordTotal[0]));
						}
					},
					assignedRecordsApi);

			List<LocalResponse.Failure> combinedErrorList = new ArrayList<>();

			if(!response.getAllAssignmentIds().isEmpty()){
				List<LocalResponse.Failure> removeErrors = lifeCycleComponent.removeAssignments(
						_sp.getUsername(),
						_sp.getUnencryptedPassword(),
						"https://" + _sp.getServerName(),
						response.getAllAssignmentIds());
				if(!removeErrors.isEmpty()){
					combinedErrorList.addAll(removeErrors);
				}
			}

			if(!response.getErrors().isEmpty()){
				combinedErrorList.addAll(response.getErrors());
			}

			if(!combinedErrorList.isEmpty()){
				combinedErrorList.stream().forEach(failure -> _errorList.add(SyncErrorMessageGenerator.INSTANCE.createErrorMessage(failure, _context.getString(R.string.assigned_records_download_issues), _context)));
				cancel(true);
			}

			if(recordCounter.get() > 0){
				String str1 = _context.getString(R.string.record_downloads);
				String str2 = _context.getString(R.string.concat_two_strings_with_space, str1 , String.valueOf(recordCounter.get()));
				_successList.add(str2);
			}
		}
	}


	private void downloadUserPages() {
		// Downloads user page rows inside one transaction. A missing IS_COLLECT or IS_VIEW
		// defaults to 0. An XML-RPC error is printed, and the step ends without a message.
		if (isCancelled()) {
			return;
		}
		try {
			if (_userPageDownloadList != null && _userPageDownloadList.size() > 0) {
				publishProgress(_context.getString(R.string.downloading_company_assignments));
				SQLiteDatabase db = EMApplication.getWriteableDatabase();
				Object[] userPageResult = _sp.getUserPageFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_userPageDownloadList));
				db.beginTransaction();
				for (int i = 0; i < userPageResult.length && !isCancelled(); i++) {
					HashMap<String, Object> map = (HashMap<String, Object>) userPageResult[i];
					if (!map.containsKey("IS_COLLECT")) { //TODO<> see if this can be written in preparation for next sync
						map.put("IS_COLLECT", 0);
					}
					if (!map.containsKey("IS_VIEW")) {
						map.put("IS_VIEW", 0);
					}
					executeInsertOrReplace("ZCUserPage", map);
				}
				db.setTransactionSuccessful();
				db.endTransaction();

				String str2 = _context.getString(R.string.downloaded)+" " + userPageResult.length + " " +
						_context.getString(R.string.company_assignment)+
						(userPageResult.length > 1 ? "s" : "");
				_successList.add(str2);
			}
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
	}
	
	private void downloadUsers() {
		// Downloads the listed users inside one transaction. It then refreshes the current user's
		// own row, stamped with the header version, when the lifecycle component reports the
		// stored row as outdated.
		if (isCancelled()) {
			return;
		}
		try {
			if (_userDownloadList != null && _userDownloadList.size() > 0) {
				publishProgress(_context.getString(R.string.downloading_company_assignments));
				SQLiteDatabase db = EMApplication.getWriteableDatabase();
				Object[] result = _sp.getUserFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_userDownloadList));
				db.beginTransaction();
				for (int i = 0; i < result.length && !isCancelled(); i++) {
					HashMap<String, Object> map = (HashMap<String, Object>) result[i];
					executeInsertOrReplace("ZCUser", map);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				
				String str2 = _context.getString(R.string.downloaded) + " " + result.length + " "
						+ _context.getString(R.string.user)
						+ (result.length > 1 ? "s" : "");
				_successList.add(str2);
			}
			if(lifeCycleComponent.shouldDownloadUser(mCurrentUserId, mCurrentUserVersion, RepositoriesObject.INSTANCE.getUserRepository())){
				//Use server proxy
				Object[] result2 = _sp.getUserFromServer(new Object[]{mCurrentUserId.intValue()});
				// The current user's row is written only when the server returned exactly one
				// user.
				if(result2.length == 1){
					HashMap<String, Object> map = (HashMap<String, Object>) result2[0];
					map.put("VERSION", mCurrentUserVersion);
					executeInsertOrReplace("ZCUser", map);
				}
			}
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}	
	}

	private void downloadUsersApi(){
		// API download of the listed users and group members, skipped when both lists are empty.
		// Every failure is recorded, and an HTTP status of 500 or more or error code -4000 also
		// cancels the task.
		if(isCancelled()){
			return;
		}
		if(_userDownloadList.size() > 0 || userGroupsAsUsers.size() > 0){
			//download the users
			String downloadingCompanyAssignmentStr = _context.getString(R.string.downloading_company_assignments);
			publishProgress(downloadingCompanyAssignmentStr);
			UsersResponse result = lifeCycleComponent.getUsers(
					_sp.getUsername(),
					_sp.getUnencryptedPassword(),
					"https://" + _sp.getServerName(),
					mProfileId,
					mCurrentUserId,
					mCurrentUserVersion,
					_userDownloadList,
					userGroupsAsUsers
			);

			if(result instanceof UsersResponse.Error){
				((UsersResponse.Error) result).getFailures().stream().forEach(failure ->
						_errorList.add(SyncErrorMessageGenerator.INSTANCE.createErrorMessage(failure, _context.getString(R.string.users_download_issues), _context)));

				for(LocalResponse.Failure failure : ((UsersResponse.Error) result).getFailures()){
					if(failure.getHttpCode() >= 500 || failure.getErrorCode() == -4000){
						cancel(true);
					}
				}

			}else if(result instanceof UsersResponse.Success){
				if(((UsersResponse.Success) result).getCount() > 0){
					String str1 = _context.getString(R.string.user_downloads);
					String str2 = _context.getString(R.string.concat_two_strings_with_space, str1 , String.valueOf(((UsersResponse.Success) result).getCount()));
					_successList.add(str2);
				}

			}

		}
	}

	private void loginApi() throws UserLoginException {
		// Logs in through the lifecycle component with device, OS and app details. A failure is
		// thrown as UserLoginException carrying the error code, and performSyncTask acts on that
		// code.
		mIsLoggingIn = true;
		String connecting = _context.getString(R.string.connecting_with_ssl);

		publishProgress(connecting);

		String appVersion = "";
		String appName="";
		try {
			// If the package lookup fails, both the version and the name stay empty strings and
			// login still proceeds.
			appVersion = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
			ApplicationInfo applicationInfo;
			applicationInfo= _context.getPackageManager().getApplicationInfo(_context.getPackageName(), 0);
			appName = (String) _context.getPackageManager().getApplicationLabel(applicationInfo);

		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		LoginParams loginParams = new LoginParams(
				_sp.getDeviceId(),
				Build.MODEL,
				Build.VERSION.RELEASE,
				appName,
				appVersion,
				_sp.getDeviceGcmRegistrationId(),
				null,
				null
		);


		LocalResponse<Boolean> loginResult = lifeCycleComponent.userLogin(
				_sp.getUsername(),
				_sp.getUnencryptedPassword(),
				"https://" + _sp.getServerName(),
				loginParams
		);

		if(loginResult instanceof LocalResponse.Failure){
			LocalResponse.Failure failure = (LocalResponse.Failure) loginResult;
			throw new UserLoginException(failure.getMessage(), failure.getErrorCode());
		}

		String successString =  _context.getString(R.string.login_successful);
		publishProgress(successString);
		// Reached only on success, so mIsLoggingIn stays true when login throws.
		mIsLoggingIn = false;
	}

	//Download record
	private void processServerRecord(HashMap<String, Object> rec, boolean isLookup) throws IOException {
		
						
		// Writes one server record. An existing local record with the same server and page id is
		// deleted with its fields and reinserted under the same key; otherwise a new row is
		// inserted. Header values are copied, then each field is converted by its element's data
		// type and saved as a new data field row.
		long recordKey = -1;
		ZCDataRecord dr = new ZCDataRecord(recordKey); 
		
        // check if record exist then update it else insert new record
		ArrayList<Object> rec_exsit = lookupRecordExists((Integer)rec.get("SERVER_ID"),
				(Integer)rec.get("PAGE_ID"));
		if((Boolean) rec_exsit.get(1)) {
			recordKey = (Long)rec_exsit.get(0);
        	dr.insertIntoDatabase(recordKey);
        } else {
	        dr.insertIntoDatabase();
	        recordKey = dr.getPrimaryKey();
	    }
        
        dr.setServerId((Integer) rec.get("SERVER_ID"));
        dr.setPageId((Integer) rec.get("PAGE_ID"));
        
        // Parent server and element ids are parsed only when they arrive as strings, and any other
        // type leaves them unset.
        Object parentServerId = rec.get("PARENT_SERVER_ID");
        if (parentServerId instanceof String) {
        	dr.setParentServerId(Long.parseLong((String) parentServerId));
        }
        
        Object parentElementId = rec.get("PARENT_ELEMENT_ID");
        if (parentElementId instanceof String) {
        	dr.setParentElementId(Long.parseLong((String) parentElementId));
        }
        
        
        	Object createdLoc = rec.get("CREATED_LOCATION");
        	if (createdLoc instanceof String) {
        		ZCLocation createdLocation = new ZCLocation((String) createdLoc);
        		dr.setCreatedLocation(createdLocation);
        	}
        	
        	Object modifiedLoc = rec.get("MODIFIED_LOCATION");
        	if (modifiedLoc instanceof String) {
        		ZCLocation modifedLocation = new ZCLocation((String) modifiedLoc);
        		dr.setModifiedLocation(modifedLocation);
        	}
        
        // Dates arrive as Integer seconds and are scaled to milliseconds, so 90 becomes 90000.
        Object createdDateObj = rec.get("CREATED_DATE");
		if (createdDateObj instanceof Integer) {
			long millis = (long) ((Integer) createdDateObj).longValue();
			millis *= 1000L;
			Date cdate = new Date(millis);
			dr.setCreatedDate(cdate);
		}
        
        Object modifedDateObj = rec.get("MODIFIED_DATE");
		if (modifedDateObj instanceof Integer) {
			long millis = (long) ((Integer) modifedDateObj).longValue();
			millis *= 1000L;
			Date cdate = new Date(millis);
			dr.setModifiedDate(cdate);
		}
		
		
		dr.setIsDownloadedFromServer(true);
		dr.setIsLookup(isLookup);
			// Subform records find their local parent by parent server id and PARENT_PAGE_ID, and
			// the result becomes the local parent id.
			if (dr.getParentServerId() != 0) {
			//need to do this for subform records
		        Object parentPageId = rec.get("PARENT_PAGE_ID");
		        if (parentPageId instanceof String) {
		        	long parentKey = -1;
		        	long value = Long.parseLong((String) parentPageId);
		        	parentKey = ZCDataRecord.getRecordIdWithServerId(dr.getParentServerId(), value);
		        	dr.setParentId(parentKey);
		        }
	        }
			// The stored lookup flag comes from IS_LOOKUP: 1 sets it, and anything else leaves it
			// false.
			dr.setIsLookup(false);
			if (rec.get("IS_LOOKUP") != null && ((Integer)rec.get("IS_LOOKUP")) == 1) {
				dr.setIsLookup(true);
			}
		Object javascriptState = rec.get("JAVASCRIPT_STATE");
		if (javascriptState != null) {
			dr.setJavascriptState((String)javascriptState);
		}
        
		dr.saveIgnoreModifiedDate(false);

        Object[] fieldResult = (Object[]) rec.get("FIELDS");
        
        if (fieldResult != null) {
	        for(int f = 0; f < fieldResult.length ; f++) {
	        	HashMap<String, Object> fieldMap = (HashMap<String, Object>) fieldResult[f];
	        	ZCDataField df = new ZCDataField(-1);
	        	// The field row is created before its value is known. A value skipped as blank
	        	// below still leaves that row in place with no value saved.
	        	df.insertIntoDatabase();
	        	df.setPageId(((Integer)fieldMap.get("PAGE_ID")).intValue());
	        	df.setElementId(((Integer)fieldMap.get("ELEMENT_ID")).intValue());
	        	df.setRecordId(recordKey);
	        	//read through available elements
	        	ZCElement el = null;
	        	// Elements are loaded once per sync through the cache. The load below repeats for
	        	// every field.
	        	if (elementHashMap.containsKey(df.getElementId())) {
	        		el = elementHashMap.get(df.getElementId());
	        	} else { 
	        		el = new ZCElement(df.getElementId());
	        		el.load();
	        		elementHashMap.put(df.getElementId(), el);
	        	}
	        	
	        	el.load();
	        	int dataType = el.getDataType();
	        
	        	// Null or empty string values are skipped for every data type except 6.
	        	if (dataType != 6 && (fieldMap.get("VALUE") == null || (fieldMap.get("VALUE") instanceof String && ((String) fieldMap.get("VALUE")).length() == 0))) {
	        		//Do Nothing for blank/null except checkboxes. Everything else requires at least some content.
	        		continue;
	        	}

	        	//Value
	        	Timber.e("dataType: " + dataType);
	        	switch (dataType) {
	        	case 24: {
	        		Object obj = fieldMap.get("VALUE");
	        		if (obj instanceof String) {
	        			String value = (String)obj;
	        			// For data type 24, a value equal to the current username, ignoring case,
	        			// is stored as empty, and a non-string value is stored as empty too.
	        			if (value.equalsIgnoreCase(_sp.getUsername())) {
	        				value = "";
	        			}
	        			df.setValue(value);
	        		} else {
	        			df.setValue("");
	        		}
	        		break;
	        	}
	        	case 47: {
					Object obj = fieldMap.get("VALUE");
					if (obj instanceof String) {
						ZCTimer timer = new ZCTimer(df.getElementId());
						// A timer value arrives as text seconds, so "12.5" becomes a timer of 12.5
						// seconds for this element.
						timer.setTimeInSeconds(Double.valueOf((String) obj));
						df.setValue(timer);
					}
	        		break;
	        	}
	        	case 2:
	        	case 10:
	        	case 46: {
	        		// Numbers are taken directly and numeric strings are parsed. Anything else,
	        		// including an unparseable string, stores 0.0.
	        		Double value = 0.0;
	        		Object obj = fieldMap.get("VALUE");
	        		if (obj instanceof Number) {
	        			value = ((Number) obj).doubleValue();
	        		} else if (obj instanceof String) {
	        			try {
	        				value = Double.parseDouble((String) obj);
	        			} catch(NumberFormatException e) {
	        				e.printStackTrace();
	        			}
	        		}
	        		
	        		df.setValue(value);
	        		break;
	        	}
	        	case 7:
	        	case 8: {
	        		//option is not part of table.
	        		el.setOptionList(new ZCOptionList(el.getOptionListId()));
	        		Object obj = fieldMap.get("VALUE");
	        		if (obj instanceof String) {
	        			String value = (String) obj;
	        			int sort = el.getOptionList().getSortOrderForKey(value);
	        			if (sort != -1) {
	        				df.setValue(value);
	        			}
	        		}
	        		break;
	        	}
	        	case 9: {
	        		ZCOptionList ol = new ZCOptionList(el.getOptionListId());
	        		ol.loadAll();
	        		el.setOptionList(ol); //Needs to be initialized for this to work. So load it.
	        		
	        		Object obj = fieldMap.get("VALUE");
	        		if (obj instanceof String) {
	        			String value = (String) obj;
	        			// Comma-separated keys become an ordered map of key to true, dropping keys
	        			// not in the list. "a,b,x" with x unknown stores {a=true, b=true}.
	        			String[] values = value.split(",");
	        			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
	        			for (int i2 = 0; i2 < values.length; i2++) {
	        				int sort = el.getOptionList().getSortOrderForKey(values[i2]);
		        			if (sort != -1) {
		        				map.put(values[i2], true);
		        			}
	        			}
	        			df.setValue(map);
	        		}
	        		break;
	        	}
	        	case 3: {
	        		// The date text must be "yyyy-MM-dd". Unparseable text is logged and leaves no
	        		// value set.
	        		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	        		Object obj = fieldMap.get("VALUE");
	        		try {
	        			if (obj instanceof String) {
	        				Date dateData = dateFormat.parse((String)obj);
		        			df.setValue(dateData);
		        			ZLog.e("EM2", "Date is" + dateData);
	        			}
	        		} catch (ParseException e) {
	        			//Probably not a string
	        			ZLog.e("EM2", "ParseException:" + e.toString());
	        		}
	        		break;
	        	}
	        	case 4: {
	        		// The time text must be "HH:mm:ss". A parse error leaves no value set.
	        		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
	        		Object obj = fieldMap.get("VALUE");
	        		try {
	        			if (obj instanceof String) {
		        			Date dateData = dateFormat.parse((String)obj);
		        			df.setValue(dateData);
	        			}
	        		} catch (ParseException e) {
	        			//Probably not a string
	        		}
	        		break;
	        	}
	        	case 44: {
	        		Object obj = fieldMap.get("VALUE");
	        		String mapString = (String) obj;
	        		ZCMap map2 = new ZCMap(mapString);
	        		df.setValue(map2);
	        		break;
	        	}
				case 5: {
					// Integer seconds are scaled to milliseconds, and any other type leaves no
					// value.
					Object obj = fieldMap.get("VALUE");
					if (obj instanceof Integer) {
						long millis = (long) ((Integer) obj).longValue();
						millis *= 1000;
						Date date = new Date(millis);
						df.setValue(date);
					}
					break;
				}
	        	case 6: {
	        		Object obj = fieldMap.get("VALUE");
					// Gives false for null, "0", "" and numeric zero, and a Boolean gives its own
					// value. Anything else, such as "1" or 2, gives true.
					df.setValue(obj != null && !(obj instanceof String &&
							(((String)obj).equals("0") || ((String)obj).equals(""))) && !(obj instanceof Number &&
							((Number) obj).intValue() == 0) && !(obj instanceof Boolean) || (obj instanceof Boolean) &&
							(Boolean)obj);
					break;
	        	}
	        	case 52: {
					Object obj = fieldMap.get("VALUE");
					ArrayList<Object> list = new ArrayList<>();
					// Only non-lookup records with a string value read the JSON array, and each
					// item must be an object with a "url" entry. Lookup records store an empty
					// list.
					if(!dr.isLookup() && obj instanceof String){
						String urls = (String) obj;
						JsonArray jsonArray;
						// Gson returns null for an empty or blank string.
						jsonArray = new Gson().fromJson(urls, JsonArray.class);
						Timber.e("array: " + (jsonArray != null ? jsonArray.size() : 0) + "\tid: " + df.getPrimaryKey());
						if (jsonArray != null) {
							for(int i=0; i< jsonArray.size();i++){
								String imgLink = jsonArray.get(i).getAsJsonObject().get("url").getAsString();
								try {
									Timber.e("imgLink: " + imgLink);
									ZCBitmap bitmap =  downloadImageExif(imgLink);
									list.add(bitmap);
									if(!dr.isLookup()) {
										if (imgLink != null) {
											df.saveDataLink(imgLink);
										}
									}
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						}
					}
					df.setValue(list);

	        		break;
	        	}
	        	case 50: { //JSON obj
	        		Object obj = fieldMap.get("VALUE");
	        		if (obj instanceof String) {
	        			JsonParser parser = new JsonParser();
	        			// The text must parse as a JSON object; anything else throws out of this
	        			// method.
	        			JsonObject jsonObject = parser.parse((String)obj).getAsJsonObject();
	        			df.setValue(jsonObject);
	        		}
	        		break;
	        	}
	        	case 11: {
	        		Object obj = fieldMap.get("VALUE");
	        		if (obj instanceof String) {
	        			String imgLink = (String)obj;
	        			ZCBitmap imageBitmap = null;
						try {
							// A failed image download stores null as the value, but the link is
							// still saved for non-lookup records.
							imageBitmap =  downloadImageExif(imgLink);
						}catch (Exception e){
							e.printStackTrace();
						}
						if (!dr.isLookup()) {
							if (imgLink != null) {
								df.saveDataLink(imgLink);
							}
						}
	    				df.setValue(imageBitmap);
	        		}
	        		break;
	        	}
	        	case 12:
	        	case 28:  {
	        		Object obj = fieldMap.get("VALUE");
	        		if (obj instanceof String) {
	        			String imgLink = (String)obj;
	        			Bitmap imageBitmap = null;
						try {
							imageBitmap = downloadImage(imgLink);
						}catch (Exception e){
							e.printStackTrace();
						}

						if (!dr.isLookup()) {
							if (imgLink != null) {
								df.saveDataLink(imgLink);
							}
						}
	    				df.setValue(imageBitmap);
	        		}
	        		
	        		break;
	        	}
	        	
	        	case 13: {
	        		//TODO<> May need to implement this farther
	        		//Known (DOC, PDF, PPT, Key, PAGES) - add the proper icon
	        		//Save the file and then refer back to it.
	        		String fileUrl = (String) fieldMap.get("VALUE");
	        		byte[] fileInBytes = null;
					if (fileUrl != null && fileUrl.length() > 0) {
						try {
							// The file is read fully into memory. A failed download stores null
							// bytes while still saving the link for non-lookup records.
							fileInBytes = downloadFile(fileUrl);
						}catch (Exception e){
							e.printStackTrace();
						}

						if (!dr.isLookup()) {
							df.saveDataLink(fileUrl);
						}
						df.setValue(fileInBytes);
					}
					
					break;
	        	}
				default: {
					// Other data types store the server value as received.
					df.setValue(fieldMap.get("VALUE"));
					break;
				}
	        		
	        	}
	        	//Save
	        	df.save();
	        }	
        }
	}
	
	private ArrayList<Object> lookupRecordExists(Integer serverId, Integer pageId) {
		// Returns [local id, true] after deleting the found record and its fields, or [-1, false]
		// when no record matches.
		ArrayList<Object> values = new ArrayList<Object>();
		values.add(-1);
		values.add(false);
		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor cursor = db.query(
				"ZCDataRecord",
				new String[] { "ID", "PAGE_ID", "SERVER_ID" },
				"SERVER_ID=? AND PAGE_ID=?",
				new String[] { String.valueOf(serverId), String.valueOf(pageId) }, null, null, null);
		boolean found = cursor.moveToFirst();

		if (found) {
			values.clear();
			int columnIndex = cursor.getColumnIndex("ID");
			int primaryKey = cursor.getInt(columnIndex);
			values.add((long)primaryKey);
			values.add(found);
			// Deleting here lets processServerRecord reinsert the record under the same key with a
			// fresh set of fields.
			db.delete("ZCDataRecord", "ID=?", new String[] { String.valueOf(primaryKey) });
			db.delete("ZCDataField", "RECORD_ID=?", new String[] { String.valueOf(primaryKey) });
		} cursor.close();
		
		return values;
	}
	
	@Override
	protected void onCancelled() {
		// AsyncTask runs this instead of onPostExecute once the task is cancelled. It stops
		// logging if it was started, detaches the lifecycle component and hands the collected
		// errors to the view model.
		if(enableLogging){
			ApiLoggerImpl.INSTANCE.stop();
		}
		((AppCompatActivity)_context).getLifecycle().removeObserver(lifeCycleComponent);
		mSyncViewModel.syncCancelled(_errorList);
	}

	/**
	 * Doubles any embedded quote and wraps the name in quotes, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Builds and runs an INSERT OR REPLACE for a map of column to value. Columns and ?
	 * placeholders come from one key array in the same order, so the values line up, and keys that
	 * are null, empty or contain "_S_" are skipped in both loops. {ID=5, NAME=x, _S_ICON_LINK=...}
	 * gives INSERT OR REPLACE INTO ZCPage ("ID","NAME") values (?,?). The table name is appended
	 * as given.
	 */
	private void executeInsertOrReplace(String tableName, HashMap<String, Object> data){
		SQLiteDatabase db = EMApplication.getWriteableDatabase();

		// INSERT OR REPLACE INTO ZCPage (CLIENT_ID , NAME, DESCRIPTION, SORT_ORDER, VERSION, REFERENCE_ID_1)
		StringBuilder sqlInsert = new StringBuilder();
		sqlInsert.append("INSERT OR REPLACE INTO ");
		sqlInsert.append(tableName);
		sqlInsert.append(" (");

		Set<String> keySet = data.keySet();

		String keys[] = keySet.toArray(new String[keySet.size()]);
		boolean notFirst = false;
		//Unroll keys for column names
		for(int i = 0; i < keys.length;i++){
			String columnName = keys[i];

			//skip if
			if (columnName == null || columnName.length() == 0 || columnName.contains("_S_")) {
				continue;
			}
			
			if (notFirst) {
				sqlInsert.append(",");
			}
			
			sqlInsert.append(quoteIdentifier(columnName));
			notFirst = true;
		}
		sqlInsert.append(") values (");

		ArrayList<Object> values = new ArrayList<Object>(keys.length);

		//Unroll values for columns
		notFirst = false;
		for(int i = 0; i < keys.length;i++){
			String columnName = keys[i];

			if (columnName == null || columnName.length() == 0 || columnName.contains("_S_")) {
				continue;
			}

			values.add(data.get(columnName));

			if (notFirst) {
				sqlInsert.append(",");
			}

			sqlInsert.append("?");
			notFirst = true;
		}

		sqlInsert.append(")");

		//insert
		String stringQuery = sqlInsert.toString();
			ZLog.v("SyncHandler", stringQuery);
		db.execSQL(stringQuery, values.toArray());
	}
	
	/**
	 * Same statement as executeInsertOrReplace, run against the company info database instead of
	 * the main one.
	 */
	private void executeInsertOrReplaceCompanyInfo(String tableName, HashMap<String, Object> data){
		SQLiteDatabase db = EMApplication.getCompanyInfoWritableDatabase();

		// INSERT OR REPLACE INTO ZCPage (CLIENT_ID , NAME, DESCRIPTION, SORT_ORDER, VERSION, REFERENCE_ID_1)
		StringBuilder sqlInsert = new StringBuilder();
		sqlInsert.append("INSERT OR REPLACE INTO ");
		sqlInsert.append(tableName);
		sqlInsert.append(" (");

		Set<String> keySet = data.keySet();

		String keys[] = keySet.toArray(new String[keySet.size()]);
		boolean notFirst = false;
		//Unroll keys for column names
		for(int i = 0; i < keys.length;i++){
			String columnName = keys[i];

			//skip if
			if (columnName == null || columnName.length() == 0 || columnName.contains("_S_")) {
				continue;
			}
			
			if (notFirst) {
				sqlInsert.append(",");
			}
			
			sqlInsert.append(quoteIdentifier(columnName));
			notFirst = true;
		}
		sqlInsert.append(") values (");

		ArrayList<Object> values = new ArrayList<Object>(keys.length);

		//Unroll values for columns
		notFirst = false;
		for(int i = 0; i < keys.length;i++){
			String columnName = keys[i];

			if (columnName == null || columnName.length() == 0 || columnName.contains("_S_")) {
				continue;
			}

			values.add(data.get(columnName));

			if (notFirst) {
				sqlInsert.append(",");
			}

			sqlInsert.append("?");
			notFirst = true;
		}

		sqlInsert.append(")");

		//insert
		String stringQuery = sqlInsert.toString();
			ZLog.v("SyncHandler", stringQuery);

		db.execSQL(stringQuery, values.toArray());
	}
	
	/**
	 * Asks DatabaseHelper for child records whose parent server id is missing, lets it fill those
	 * ids in on the objects, then writes each id back to its row. One ContentValues is reused and
	 * cleared after each update.
	 */
	private void dataIntegrityCheckForMissingParentServerId() {
		
		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		List <ZCDataRecord> listOfRecordsWithParentSvrIdZero = DatabaseHelper.getOrphanedRecordUsingParentId(db);
		DatabaseHelper.setParentServerId(db, listOfRecordsWithParentSvrIdZero);

		if (listOfRecordsWithParentSvrIdZero.size() == 0) {
			return;
		} else {

			ContentValues contentValues = new ContentValues();
			for (ZCDataRecord childRecord: listOfRecordsWithParentSvrIdZero) {
				String[] whereArgs = new String[]{String.valueOf(childRecord.getPrimaryKey())};

				contentValues.put("PARENT_SERVER_ID",childRecord.getParentServerId());
				db.update("ZCDataRecord",contentValues,"ID=?",whereArgs);
				contentValues.clear();

			}

		}

	}
	


	private void serverPostProcessing() {
		// XML-RPC post-processing in two phases. Records queued for server post-processing that
		// have no ready children are sent as page and server record ids, and their queue entries
		// are removed when the server returns true. Then records queued for removal that have no
		// ready children leave the queue, and non-lookup ones are deleted locally.
		if (isCancelled()) {
			return;
		}

		Long[] records = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
		
		if (records != null && records.length > 0) {
			ArrayList<HashMap<String, Integer>> keyArray = new ArrayList<HashMap<String, Integer>>(records.length);
			ArrayList<Integer> recordsToUpdate = new ArrayList<Integer>(records.length);
			for (int i = 0; i < records.length && !isCancelled(); i++) {
				long index = records[i];
				ZCDataRecord dr = new ZCDataRecord(index);
				dr.load();
				boolean isParent = !ZCDataRecord.hasReadyChildDataRecordForRecord(dr.getPrimaryKey());
				if (isParent) {
					HashMap<String, Integer> keyMap = new HashMap<String, Integer>();
					keyMap.put("PAGE_ID", (int)dr.getPageId());
					keyMap.put("RECORD_ID", (int)dr.getServerId());
					keyArray.add(keyMap);
					recordsToUpdate.add((int)dr.getPrimaryKey());
					// Status 100 is saved before the server call, so a failed call does not undo
					// it.
					dr.setUploadStatus(100);
					dr.saveIgnoreModifiedDate(false);
				}
			}
		
			String processingPostProcessingString = _context.getResources().getString(R.string.processing_post_processing);
			String postProcessedString = _context.getResources().getString(R.string.post_processed);
			String recordString = _context.getResources().getString(R.string.record);
			String timesString = _context.getResources().getString(R.string.records);
			String errorString = _context.getResources().getString(R.string.post_process_failed);
			
			publishProgress(processingPostProcessingString);
			try {
				Boolean isSuccess = (Boolean) _sp.postProcessingRecords(keyArray.toArray());
				if (isSuccess) {
					//Delete id's from ZCRecordPostProcessing

					for (int i = 0; i < recordsToUpdate.size(); i++) {
						int rIndex = recordsToUpdate.get(i);
						ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(rIndex, ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
					}
				} else {
					//Status unknown.
					//Report error and then finish

					_errorList.add(new SimpleSyncMessage(errorString));
					// A false reply or an XML-RPC error records an error and returns, so the
					// removal phase waits for the next sync.
					return;
				}
				// The message reads the post-processed label, the records label, then "n/n" with
				// the same count twice.
				String str2 = postProcessedString + " " + timesString + ": " + recordsToUpdate.size()
									+ "/" + recordsToUpdate.size();
				_successList.add(str2);
			} catch (XMLRPCException e) {
				e.printStackTrace();
				_errorList.add(new SimpleSyncMessage(e.getMessage()));
				return;
			}
		}
		
		//Delete records for Action Remove
		records = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_REMOVE);
		
		if (records != null && records.length > 0) {
			for (int i = 0; i < records.length; i++) {
				ZCDataRecord dr = new ZCDataRecord(records[i]);
				dr.load();
				if (!ZCDataRecord.hasReadyChildDataRecordForRecord(dr.getPrimaryKey())) {
					ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(dr.getPrimaryKey(), ZCRecordPostProcessing.ACTION_REMOVE);
					if (!dr.isLookup()) {
						dr.deleteFromDatabase(null);
					}
				}
			}
		}
	}

	private void checkForUserTimeout() {
        // Compares the lifecycle component's timeout interval with the time the user has been
        // idle. When it has elapsed, the sync is cancelled and the view model switches user.
        long userTimeOutInterval = lifeCycleComponent.getTimeOutInterval();

        if(UserTimeoutHelper.INSTANCE.timeoutIntervalElapsed(userTimeOutInterval)){
			cancel(true);
        	mSyncViewModel.switchUser();
		}
	}

	private void postProcessApi() {
		// API post-processing with a counter driven by the callback. A success message appears
		// only when there were no errors and at least one record. Otherwise every failure is
		// recorded, and none may exist.
		String postingProcessingRecord = _context.getResources().getString(R.string.sending_record);
		String toPostProcess = _context.getResources().getString(R.string.to_post_process);

		Integer[] total = new Integer[]{0};
		AtomicInteger recordsDone = new AtomicInteger();
		List<LocalResponse.Failure> postProcessingErrors = lifeCycleComponent.postProcessing(_sp.getUsername(), _sp.getUnencryptedPassword(), "https://" + _sp.getServerName(), new PostProcessingCallback() {

			@Override
			public void processingComplete() {
				recordsDone.incrementAndGet();
				publishProgress(postingProcessingRecord + " " + recordsDone.get() + "/" + String.valueOf(total[0]) + " " + toPostProcess);
			}

			@Override
			public void total(int totalPostProcessingToDo) {
				total[0] = totalPostProcessingToDo;
				if(total[0] > 0) {
					publishProgress(postingProcessingRecord + " " + recordsDone.get() + "/" + String.valueOf(total[0]) + " " + toPostProcess);
				}
			}
		});


		if(postProcessingErrors.isEmpty() && recordsDone.get() > 0){
			String str1 = _context.getString(R.string.post_processed_records);
			String str2 = _context.getString(R.string.concat_two_strings_with_space, str1 , String.valueOf(recordsDone.get()));
			_successList.add(str2);
		}else{
			postProcessingErrors.stream().forEach(failure ->
			_errorList.add(SyncErrorMessageGenerator.INSTANCE.createErrorMessage(failure, _context.getString(R.string.post_processing_issues), _context)));
		}
	}

	private void validatePassword(){
		// When the stored password fails validation, the database is closed and rekeyed. If
		// closing reports false and form validation is enabled by both preference and resource,
		// form validation runs instead.
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
		//Test for validate password fixes
		if (!Util.validatePassword(_sp.getUnencryptedPassword())) {
			Timber.d("Incorrect password. Need to rekey.");
			String rekey = _context.getString(R.string.rekey_database);
			publishProgress(rekey);
			if (EMApplication.getInstance().closeDatabase()){
				EMApplication.getDatabaseHelper().rekeyDatabase();
				Timber.d( "Rekey done. reopening Database.");
			}else if (sharedPrefs.getBoolean("validateFormStructure", false) && _context.getResources().getBoolean(R.bool.prefs_form_validation)) {
				downloadReports();
			}
		}
	}

	private void deleteRecordAssignment() {
		// Adds downloaded top-level records to the removal list, keeps keys that match an
		// undownloaded child entry's own page and record ids out of it, then sends the list to the
		// server.
		if (isCancelled()) {
			return;
		}
		
		if (_recordDownloadList != null && _recordDownloadList.size() > 0) {
			//Find records in this list with top records
			//Then find those records which keys arent found in the topList
			ArrayList<String> childList = new ArrayList<String>();
			for (int i = 0; i < _recordDownloadList.size(); i++) {
				long[] recordArray = _recordDownloadList.get(i);
				// An entry with top page and top record 0 and downloaded flag 1 is a top-level
				// record to remove. An entry with both top ids above 0 and flag 0 is collected as
				// a child key.
				if ((int)recordArray[3] == 0 && (int)recordArray[4] == 0 && (int)recordArray[5] == 1) {
					String key = String.format(Locale.US, "%d::%d", recordArray[1], recordArray[0]);
					_topRecordsDeleteList.add(key);
				} else if ((int)recordArray[3] > 0 && (int)recordArray[4] > 0 && (int)recordArray[5] == 0) {
					String key = String.format(Locale.US, "%d::%d", recordArray[1], recordArray[0]);
					childList.add(key);
				}
			}
			
			//Compare top list to childList here and take them out of the top list.
			for (int i = 0; i < childList.size(); i++) {
				String key = childList.get(i);
				if (_topRecordsDeleteList.contains(key)) {
					_topRecordsDeleteList.remove(key);
				}
			}
		}
		
		if (_topRecordsDeleteList.size() > 0) {
			
			// 250 keys are sent as [0,100), [100,200) and [200,250). A failed batch is printed,
			// and the next batch is still sent.
			int emptyTempRecordSize = 100;
			int countTemp = 0;
			//send the removals in batches
			while (countTemp < _topRecordsDeleteList.size()) {
				int fromIndex = countTemp;
				int toIndex = fromIndex + emptyTempRecordSize;
				if (toIndex > _topRecordsDeleteList.size()) {
					toIndex = _topRecordsDeleteList.size();
				}
				List<String> sublist = _topRecordsDeleteList.subList(fromIndex, toIndex);
				if (sublist.size() > 0) {
					try {
						_sp.removeRecordAssignments(sublist);
					} catch (XMLRPCException e) {
						e.printStackTrace();
					}
				}
				countTemp = countTemp + emptyTempRecordSize;
			}
		}
	}
	
	private void emptyUserLoginInfo() { //Empty user login info
		// commit writes the removal synchronously, so the credentials are gone before the step
		// rethrows.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("username");
		editor.remove("password");
		editor.commit();
	}
	
	private void emptyDatabase() {
        lifeCycleComponent.emptyDatabaseAndFiles();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(enableLogging){
			ApiLoggerImpl.INSTANCE.stop();
		}
		publishProgress(_context.getString(R.string.synchronize_notification_finished_message));
		((AppCompatActivity)_context).getLifecycle().removeObserver(lifeCycleComponent);
		if(ssoTokenFlag) {
			ssoTokenFlag = !ssoTokenFlag;
			mSyncViewModel.ssoEvent(mShouldLogout);
			_sp.setPassword(null);
		}else if(mShouldLogout){
			if(_errorList.size() == 0){
				mSyncViewModel.completedLogoutSyncEvent(_successList);
			}else{
				mSyncViewModel.errorLogoutSyncEvent(_successList,_errorList);
			}
			new ServerProxyApi().clearAccessToken();
		}else{
			if(!_errorList.isEmpty() && recordNotFound) {
				String notice = _context.getString(R.string.notice_with_colon);
				String serverDeletedRecord = _context.getString(R.string.server_deleted_records);
				String errorStr = notice + "\n" + serverDeletedRecord + "\n";
				_errorList.add(0, new SimpleSyncMessage(errorStr));
			}
			mSyncViewModel.completedSyncEvent(_successList, _errorList);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Only the first value of each progress call is forwarded to the callback, on the main
		// thread.
		_callback.updateSyncStatus(values[0]);
	}

	private void downloadOptionLists() {
        // XML-RPC option list download inside one transaction for all lists. Each list's row is
        // written with version 0 and status -2, its options are deleted and inserted again with
        // icons and sort order, and its labels are written. A final UPDATE then sets the real
        // version and status 1. After commit, every list downloaded without an XML-RPC error is
        // processed as a segmented list.
        if (isCancelled()) {
            return;
        }
        
        SQLiteDatabase db = EMApplication.getWriteableDatabase();

        if (_optionListDownloadList == null) {
            return;
        }
        String downloading = _context.getString(R.string.downloading_option_list);
        int total = 0;
        db.beginTransaction();
        for (int i = 0; i < _optionListDownloadList.size() && !isCancelled(); i++) {
            try {
            	publishProgress(downloading + " " + (i + 1) + "/" + _optionListDownloadList.size());
            	int optionListId = -1;
            	int version = 0;
                Object[] result = _sp.getOptionListFromServer(_optionListDownloadList.get(i).longValue());
				String iconBaseUrl = null;
				
                if(result.length > 0){
                    HashMap<String, Object> map = (HashMap<String, Object>) result[0];
                    optionListId = (Integer)map.get("OPTION_LIST_ID");
                    version = (Integer)map.get("VERSION");
                    
                    map.put("VERSION", 0);
                    map.put("STRUCTURE_STATUS", -2);
                    
                    iconBaseUrl = (String)map.get("OPTION_ICONS_URL");
                    
                    // Options of the list are deleted before the list row is replaced, so options
                    // the server dropped do not remain.
                    db.execSQL("DELETE FROM ZCOptions WHERE OPTION_LIST_ID=" + optionListId);
                    executeInsertOrReplace("ZCOptionList", map);
                }
                
                if (result.length > 1) {
					Object[] options = (Object[]) result[1];
					for (int o = 0; o < options.length; o++) {
                    	HashMap<String, Object> optionsMap = (HashMap<String, Object>) options[o];

						String keyValue = (String)optionsMap.get("KEY_VALUE");
						if (iconBaseUrl != null) {
							// Each option's icon is OPTION_ICONS_URL + "/" + KEY_VALUE + ".png",
							// scaled for selection and stored as bytes. A download or IO failure
							// is logged, and the option is stored without an icon.
							String labelIconUrl = iconBaseUrl + "/" + keyValue + ".png";
							try {
								InputStream inputStream = ExternalMedia.downloadFile(_context, labelIconUrl);
                                if(inputStream!=null){
                                    byte[] imgByteArr = IOUtils.toByteArray(inputStream);
                                    IOUtils.closeQuietly(inputStream);
                                    Bitmap b = Util.scaleBitmapForSelection("default", imgByteArr);
                                    if (b != null) {
                                        byte[] icon = Util.getBitmapAsByteArray(b);
                                        b.recycle();
                                        optionsMap.put("ICON", icon);
                                    }else{
                                        Timber.e("scaleBitmapForSelection is null");
                                    }
                                }


							} catch (ExternalMedia.MediaDownloadException e1) {
								Log.e("SyncHandler", e1.getMessage(), e1);
							} catch(IOException e){
							    Log.e("SyncHandler", e.getMessage(), e);
                            }
						}

                    	//Update for sort order - checks for an empty string
                        Object sortOrder = optionsMap.get("SORT_ORDER");
                        // A missing or empty sort order is stored as 0. Other values are stored as
                        // received.
                        if (sortOrder == null) {
                            optionsMap.put("SORT_ORDER", 0);
                        } else {
                            if (sortOrder instanceof String) {
                                String sortOrderStr = ((String) sortOrder);
                                int sortOrderLen = sortOrderStr.length();
                                if (sortOrderLen == 0) {
                                //set to Default 0
                                    optionsMap.put("SORT_ORDER", 0);
                                }
                            }
                        }

                        executeInsertOrReplace("ZCOptions", optionsMap);
					}
                }
                
                if (result.length > 2) {
					Object[] labels = (Object[]) result[2];
					for (int j = 0; j < labels.length; j++) {
						try {
							HashMap<String, Object> map = (HashMap<String, Object>) labels[j];
							executeInsertOrReplace("ZCOptionsLabel", map);
						} catch (SQLiteException e) {
							ZLog.e("SyncHandler", "Failed to insert/update optionLabel ");
							ZLog.e("SyncHandler", e.getMessage());
						}
					}
                }
                
        		//update the ZCOptionList where the VERSION for the ref is changing and set the value.
				if(optionListId != -1 && version != 0){
					// The real version is applied only when the list id was read and the server
					// version is nonzero. Otherwise the list keeps version 0 and status -2.
					Timber.d("set option list structure status to 1(complete) and version = " + version + " optionListId = " + optionListId);
					String queryString = String.format(Locale.US, "UPDATE ZCOptionList SET VERSION=%d, STRUCTURE_STATUS=%d WHERE OPTION_LIST_ID=%d", version, 1, optionListId);
					db.execSQL(queryString);
				}
				
				//set the done count.
				_optionListDownloadedList.add(_optionListDownloadList.get(i));
                total++;
            } catch (XMLRPCException e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        
        if (_optionListDownloadList.size() > 0) {
            // The message has no count, only the downloaded and option list labels, with "s" when
            // more than one list succeeded.
            String str2 = _context.getString(R.string.downloaded) + " " + _context.getString(R.string.option_list) + (total > 1 ? "s" : "");
            _successList.add(str2);
        }

        for(int k=0; k< _optionListDownloadedList.size(); k++){
	         ZCOptionList.processSegmentedOptionList(_optionListDownloadedList.get(k));
       }

	}

	private void downloadOptionListsApi() {
		// API option list download with a progress counter. Success reports the list label, the
		// downloads label and the count, such as "... downloads 4". Otherwise every failure is
		// recorded.
		if(_optionListDownloadList == null || _optionListDownloadList.isEmpty()){
			return;
		}
		AtomicInteger optionCounter = new AtomicInteger();
		String downloadingOptionListStr = _context.getString(R.string.downloading_option_list);
		publishProgress(downloadingOptionListStr + " " + optionCounter.get() + "/" + _optionListDownloadList.size());
		List<LocalResponse.Failure> optionListDownloadErrors = lifeCycleComponent.downloadOptionLists(
				_sp.getUsername(),
				_sp.getUnencryptedPassword(),
				"https://" + _sp.getServerName(),
				_optionListDownloadList,
				() -> {
					optionCounter.incrementAndGet();
					publishProgress(downloadingOptionListStr + " " + optionCounter.get() + "/" + _optionListDownloadList.size());
				});

		if(optionListDownloadErrors.isEmpty()){
			String str1 = _context.getString(R.string.option_list);
			String downloadsStr = _context.getString(R.string.downloads);
			String str3 = _context.getString(R.string.concat_two_strings_with_space, str1 , downloadsStr);
			String str4 = _context.getString(R.string.concat_two_strings_with_space, str3, String.valueOf(optionCounter.get()));
			_successList.add(str4);
		}else{
			optionListDownloadErrors.stream().forEach(error ->
					_errorList.add(SyncErrorMessageGenerator.INSTANCE.createErrorMessage(error, _context.getString(R.string.optionlist_download_issues), _context)));
		}
	}
	
	private void downloadHeaderForUser() {
		// Reads the XML-RPC header for the user and rebuilds every download list from it. The
		// first pass sorts entries by key: pages, option lists, records, profile, users, user
		// pages, user groups and page groups, with values parsed from strings. The second pass
		// handles sub-pages. Afterwards, local rows the header no longer names are deleted, and
		// every page's structure status is initialised.
		if (isCancelled()) {
			return;
		}

		Object[] headerForUser = _sp.getHeaderForUser();
		_shouldDownloadCompanyInfo = false;
		_assignedPages = new ArrayList<Long>();
		_pageDownloadList = new ArrayList<Long>();
		_pageLookupList = new ArrayList<Long>();
		_pageToDownloadList = new ArrayList<>();
		_subPageDownloadList = new ArrayList<Long>();
		_optionListDownloadList = new ArrayList<Long>();
		_optionListDownloadedList = new ArrayList<>();
		_recordDownloadList = new ArrayList<long[]>();
		_userDownloadList = new ArrayList<Long>();
		_userPageDownloadList = new ArrayList<Long>();
		_lookupRecordDownloadList = new ArrayList<>();
		List<Long> recordIds = new ArrayList<>();
		_totalUserDownloadList = new ArrayList<>();
        _totalUserPageDownloadList = new ArrayList<>();
        _userGroupDownloadList = new ArrayList<>();
        _pageGroupDownloadList = new ArrayList<>();
        _totalUserGroupDownloadList = new ArrayList<>();
        _totalPageGroupDownloadList = new ArrayList<>();
        
        _topRecordsDeleteList = new ArrayList<>();
        
		for(int i=0; i < headerForUser.length && !isCancelled();i++){
			HashMap<String, Object> map = (HashMap<String, Object>) headerForUser[i];

			boolean hasVersion = map.containsKey("VERSION");
			int version = -1;

			if (hasVersion) {
				version = Integer.parseInt((String) map.get("VERSION"));
			}

			// A page that is current and flagged lookup goes only into the lookup list. A lookup
			// page that needs a download goes into both the lookup and download lists, but not
			// _pageToDownloadList. Any other page that needs a download goes into both download
			// lists. {PAGE_ID "10", VERSION "3", IS_LOOKUP "1"} with an older local copy is stored
			// as a lookup page in step 6.
			if(map.containsKey("PAGE_ID") && hasVersion){
				long id = Long.parseLong((String) map.get("PAGE_ID"));
				_assignedPages.add(id);
				Timber.d("TMPMAP PAGE_ID ="+(String) map.get("PAGE_ID") + " and IS_LOOKUP ="+(String) map.get("IS_LOOKUP"));
				boolean shouldDownloadPage = ZCPage.shouldDownloadPage(id, version);
				if (!shouldDownloadPage && map.containsKey("IS_LOOKUP")) {
					String isLookup = (String) map.get("IS_LOOKUP");
					if (isLookup != null && isLookup.equals("1")) {
						_pageLookupList.add(id);
					}
				} else if (shouldDownloadPage){
					//if we are adding this to the download list
					if (map.containsKey("IS_LOOKUP")) {
						String isLookup = (String) map.get("IS_LOOKUP");
						if (isLookup != null && isLookup.equals("1")) {
							_pageLookupList.add(id);
							if (!_pageDownloadList.contains(id)) {
								_pageDownloadList.add(id);
							}
						} else {
							_pageDownloadList.add(id);
							_pageToDownloadList.add(id);
						}
					} else {
						_pageDownloadList.add(id);
						_pageToDownloadList.add(id);
					}
				}
			}else if(map.containsKey("OPTION_LIST_ID") && hasVersion){
				long id = Long.parseLong((String) map.get("OPTION_LIST_ID"));
				boolean shouldDownload = ZCOptionList.shouldDownloadOptionList(id, version);
				if(shouldDownload){
					_optionListDownloadList.add(id);
				}
			}else if(map.containsKey("SERVER_RECORD_ID")){
				// A record entry becomes the long[6] layout described at _recordDownloadList.
				// Missing top page or top record ids stay 0, which marks a top-level record for
				// step 14.
				long id = Long.parseLong((String) map.get("SERVER_RECORD_ID"));
				long pageId = Long.parseLong((String) map.get("SERVER_RECORD_PAGE_ID"));
				long topPageId = 0l;
				long topRecordId = 0l;
                
				if (map.containsKey("SERVER_RECORD_TOP_PAGE_ID")) {
					topPageId = Long.parseLong((String) map.get("SERVER_RECORD_TOP_PAGE_ID"));
				}
                if (map.containsKey("SERVER_RECORD_TOP_RECORD_ID")) {
                	topRecordId = Long.parseLong((String) map.get("SERVER_RECORD_TOP_RECORD_ID"));
                }
                
                long recordPair[] = new long[6];
				recordPair[0] = id;
				recordPair[1] = pageId;
				recordPair[2] = 0;
				recordPair[3] = topPageId;
				recordPair[4] = topRecordId;
				recordPair[5] = 0;		//Did we download Flag
				_recordDownloadList.add(recordPair);
            }else if(map.containsKey("PROFILE_ID") && hasVersion){
            	mProfileId = Long.valueOf((String)map.get("PROFILE_ID"));
            	_shouldDownloadCompanyInfo = ZCCompanyInfo.shouldDownloadCompanyInfo(version, mProfileId);
            }else if(map.containsKey("USER_ID")) {
				// With a version present, this entry also sets the current user, and the lifecycle
				// component decides whether that user is queued.
				long currentUserId = Long.parseLong((String) map.get("USER_ID"));
				if (map.containsKey("VERSION")) {
					mCurrentUserId = currentUserId;
					mCurrentUserVersion = Integer.parseInt((String) map.get("VERSION"));
					if(lifeCycleComponent.shouldDownloadUser(mCurrentUserId, mCurrentUserVersion, RepositoriesObject.INSTANCE.getUserRepository())){
						_userDownloadList.add(mCurrentUserId);
					}
				}
				_totalUserDownloadList.add(currentUserId);
				if (ZCUser.shouldDownloadUser(currentUserId)) {
					_userDownloadList.add(currentUserId);
				}
			}else if(map.containsKey("USER_PAGE_ID")){
				long id = Long.parseLong((String) map.get("USER_PAGE_ID"));
				_totalUserPageDownloadList.add(id);
				if (ZCUserPage.shouldDownloadUserPage(id)) {
                	_userPageDownloadList.add(id);
                }
            }else if(map.containsKey("USER_GROUP_ID")){
                long id = Long.parseLong((String) map.get("USER_GROUP_ID"));
                _totalUserGroupDownloadList.add(id);
                if (ZCUserGroup.shouldDownloadUserGroup(id)) {
                    _userGroupDownloadList.add(id);
                }
            }else if(map.containsKey("PAGE_GROUP_ID")){
            	long id = Long.parseLong((String) map.get("PAGE_GROUP_ID"));
            	_totalPageGroupDownloadList.add(id);
            	if (ZCPageGroup.shouldDownloadPageGroup(id)) {
            		_pageGroupDownloadList.add(id);
            	}
            }
		}

		//Process sub
		for(int i=0; i < headerForUser.length;i++){
			// Cancellation here stops the pass and clears _removeUnassigned, so unassigned pages
			// are kept. Users, user pages and groups are still pruned below.
			if (isCancelled()) {
				Timber.d("change _removeUnassigned to false");
				_removeUnassigned = false;
				break;
			}
			_removeUnassigned = true;
			HashMap<String, Object> map = (HashMap<String, Object>) headerForUser[i];

			boolean hasVersion = map.containsKey("VERSION");
			int version = -1;

			if (hasVersion) {
				version = Integer.parseInt((String) map.get("VERSION"));
			}

			if(map.containsKey("SUB_PAGE_ID") && hasVersion) {
				long id = Long.parseLong((String) map.get("SUB_PAGE_ID"));
				_assignedPages.add(id);
				// A sub-page already in the page list is not queued a second time. Each sub-page
				// id is added to _assignedPages either way.
				boolean isDownloaded = _pageDownloadList.contains(id);
				if (!isDownloaded) {
					boolean shouldDownloadPage = ZCPage.shouldDownloadPage(id, version);
					if (shouldDownloadPage) {
						//We aren't in list of download and is a sub page
						_subPageDownloadList.add(id);
					}	
				}
			}
		}
		
		if (_removeUnassigned) {	//TODO Check on security ramifications here
			ZCPage.deletePagesNotAssigned(_assignedPages);
		}
        ZCUser.deleteUsersNotAssigned(_totalUserDownloadList.toArray());
        ZCUserPage.deleteUserPagesNotAssigned(_totalUserPageDownloadList.toArray());
        ZCUserGroup.deleteUserGroupsNotAssigned(_totalUserGroupDownloadList.toArray());
        ZCPageGroup.deletePageGroupsNotAssigned(_totalPageGroupDownloadList.toArray());
        
		//Mark all pages as structure as check so that Reports >= 5 will work properly
        ZCPage.initializeAllPagesStructureStatus();
	}
	
	private void downloadPageGroups() {
		// Downloads page group rows inside one transaction. An XML-RPC error is printed, and the
		// step ends without a message.
		if (isCancelled()) {
			return;
		}
		
		try {
			if (_pageGroupDownloadList != null && _pageGroupDownloadList.size() > 0) {
				publishProgress(_context.getString(R.string.downloading_page_groups));
				Object[] result = _sp.getPageGroupFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_pageGroupDownloadList));

				SQLiteDatabase db = EMApplication.getWriteableDatabase();
				db.beginTransaction();
				for (int i = 0; i < result.length && !isCancelled(); i++) {
					HashMap<String, Object> map = (HashMap<String, Object>) result[i];
					executeInsertOrReplace("ZCPageGroup", map);
				}
				db.setTransactionSuccessful();
				db.endTransaction();

				String str2 = _context.getString(R.string.downloaded) + " " + result.length + " " +
						_context.getString(R.string.page_group) +
						(result.length > 1 ? "s" : "");
				_successList.add(str2);
			}
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
	}

	private void downloadUserGroups() {
		// Downloads user group rows inside one transaction. An XML-RPC error is printed, and the
		// step ends without a message.
		if (isCancelled()) {
			return;
		}
		try {
			if (_userGroupDownloadList != null && _userGroupDownloadList.size() > 0) {
				publishProgress(_context.getString(R.string.downloading_user_groups));
				Object[] result = _sp.getUserGroupFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_userGroupDownloadList));

				SQLiteDatabase db = EMApplication.getWriteableDatabase();
				db.beginTransaction();
				for (int i = 0; i < result.length && !isCancelled(); i++) {
					HashMap<String, Object> map = (HashMap<String, Object>) result[i];
					executeInsertOrReplace("ZCUserGroup", map);
				}
				db.setTransactionSuccessful();
				db.endTransaction();

				String str2 = _context.getString(R.string.downloaded) + " " + result.length + " " +
						_context.getString(R.string.user_group) +
						(result.length > 1 ? "s" : "");
				_successList.add(str2);
			}
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
    }

	// Validate the form structure if the user has form structure validation enabled
    private void downloadReports() {
		
		// Runs only when both the validateFormStructure preference and the prefs_form_validation
		// resource are on. Every main page is loaded and checked. One validated message is always
		// added, plus a second message when any page is invalid. Pages that throw are printed and
		// do not count as invalid.
		if (isCancelled()) {
			return;
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		boolean validateFormStructure = prefs.getBoolean("validateFormStructure", false);
		if (!(validateFormStructure && _context.getResources().getBoolean(R.bool.prefs_form_validation)))
			return;

		//Status: Verifying form structure
		String validating = _context.getString(R.string.validating);
		String form = _context.getString(R.string.form);
		publishProgress(validating + " " + form);

		ZCPage[] pageArray = ZCPage.getMainPages();
		if (pageArray != null && pageArray.length > 0) {
			String validated = _context.getString(R.string.validated);
			boolean isSuccess = true;
			
			for (int i = 0, length = pageArray.length; i < length && !isCancelled(); i++) {
				try {
					publishProgress(validating + " " + form + " " + (i + 1) + "/" + length);					
					ZCPage mPage = pageArray[i];
					mPage.load();

					if (!mPage.isValidPageStructure()) {
						isSuccess = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
				
			String str2 = validated + " " + pageArray.length + " "
					+ form
					+ (pageArray.length > 1 ? "s" : "");
						
			_successList.add(str2);
			
			if (!isSuccess) {
				str2 = _context.getString(R.string.form_structure_invalid);
				_successList.add(str2);
			}
		}
	}
}
