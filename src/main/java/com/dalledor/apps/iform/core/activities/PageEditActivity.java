/*
 * Runs the screen where one form page is filled in. The page is a list of element rows backed by a
 * PageEditController and a PageEditListAdapter, with a Done or Submit button as the list footer.
 * onCreate reads the page, record and parent ids from the launching intent, builds the controller
 * and adapter, and shows a loading dialog that onPageLoadCompleted later dismisses. Tapping an
 * element either starts an editor activity, whose result returns through onActivityResult into
 * mController.saveObject, or handles data types 45 and 53 inline, the latter by an HTTPS GET in
 * CallUrlTask. A background HandlerThread ticks page timers whose start time is kept per record id
 * in shared preferences, ThermaLib callbacks feed probe readings into the controller, and every
 * way out ends in setResultAndFinish.
 */
package com.dalledor.apps.iform.core.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.ScriptableObjects.BlueThermDataScriptableObject;
import com.dalledor.apps.iform.core.ScriptableObjects.SequenceCounter;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCLocation;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCServerConfig;
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragmentNew;
import com.dalledor.apps.iform.core.dialogFragments.DialogPresenter;
import com.dalledor.apps.iform.core.dialogFragments.PleaseWaitDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.ShowDialogCallback;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;
import com.dalledor.apps.iform.core.interfaces.BlueThermHelperCallback;
import com.dalledor.apps.iform.core.interfaces.DownloadMediaListener;
import com.dalledor.apps.iform.core.interfaces.PermissionsNeededCallback;
import com.dalledor.apps.iform.core.interfaces.TimerCallbacks;
import com.dalledor.apps.iform.core.lookup.AutoFilterViewModel;
import com.dalledor.apps.iform.core.repositories.SqlElementDao;
import com.dalledor.apps.iform.core.repositories.SqlElementRepository;
import com.dalledor.apps.iform.core.repositories.SqlPageDao;
import com.dalledor.apps.iform.core.repositories.SqlPageRepository;
import com.dalledor.apps.iform.core.repositories.elementattributes.SqlElementAttributeDao;
import com.dalledor.apps.iform.core.services.MediaDownloadService;
import com.dalledor.apps.iform.core.util.BlueThermDataReader;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.OnDebouncedItemClickListener;
import com.dalledor.apps.iform.core.util.UIHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.media.MediaS3;
import com.dalledor.apps.iform.core.viewmodels.PageEditViewModel;
import com.dalledor.apps.iform.core.viewmodels.ZebraPrintObjectViewModel;
import com.dalledor.apps.iform.core.widget.AudioListViewItem;
import com.dalledor.apps.iform.core.widget.PageEditController;
import com.dalledor.apps.iform.core.widget.PageEditListAdapter;
import com.dalledor.apps.iform.core.widget.TimerListViewItem;
import com.dalledor.apps.iform.core.widget.ZCTimer;
import com.dalledor.apps.iform.core.zebraprinting.DefaultPrinterAddressHelper;
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintError;
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintErrorCallback;
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrinter;
import com.evnevia.iform.apps.commonresources.FormData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Pair;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;
import uk.co.galnorio.thermalib.ThermaLibException;

/**
 * Implements the controller's and helpers' callback interfaces so they can call back into this
 * activity. Those calls ask for the microphone permission, set up the temperature reader, start
 * media downloads, run or stop the timer thread, report Zebra print errors, show dialogs, and
 * signal page-load completion or filter start.
 */
public class PageEditActivity extends IdleTimeoutActivity
        implements PermissionsNeededCallback,
        BlueThermHelperCallback,
        DownloadMediaListener,
        TimerCallbacks,
        ZebraPrintErrorCallback,
        ShowDialogCallback,
        PageEditController.PageLoadCallback,
        PageEditController.FilterStartCallback {
    private ListView pageEditList;
    private PageEditListAdapter pageEditListAdapter;
    private PageEditController mController;
    private Button mDoneButton;
    private Toolbar mToolbar;
    private ZCCompanyInfo mCompanyInfo;
    private ThermaLib mThermaLib;
    private ThermaLib.ClientCallbacksBase mClientCallbacks;
    /**
     * Handle returned by mThermaLib.registerCallbacks. Non-null means the callbacks are
     * registered. onPause deregisters it and sets it to null, and onResume registers again
     * whenever mClientCallbacks exists.
     */
    private Object mCallbackHandler;
    private Device mConnectedDevice;
    private BlueThermDataReader mBlueThermDataReader;
    /**
     * Turned on and off by each accepted device button notification and turned off by connection
     * changes and type-2 notifications. While it is true and the device is connected, every
     * onDeviceUpdated stores a fresh reading.
     */
    private boolean mShouldUpdateBlueThermContinuously = false;
    /**
     * SystemClock.elapsedRealtime of the last accepted button notification. Presses that come less
     * than 500 ms after it are ignored.
     */
    private long mButtonPressedTime;
    /**
     * List row id of the element whose editor was last started. onActivityResult loads the element
     * by this key to decide how to store the returned data.
     */
    private long mElementPrimaryKey;
    private boolean mIsSaving = false;
    /**
     * Request code passed to startActivityForResult. onActivityResult branches on the result code,
     * not on this value.
     */
    private static int REQUEST_CODE = 2;
    /**
     * Values passed in the launching intent. They are applied to the page only when the map has at
     * least three entries, after updateDataValueForURLAction strips its routing keys.
     */
    private HashMap<String, String> urlValue;
    private ZebraPrintObjectViewModel mZebraPrintObjectViewModel;
    /**
     * Values keyed by element primary key, shared with the controller through
     * setDataValueDictionary and with the Zebra print view model. A non-null entry for a
     * data-type-53 element makes a tap ask before calling its API again.
     */
    private HashMap<Long, Object> dataDict = new HashMap<>();
    private DialogPresenter mDialogPresenter;
    private BroadcastReceiver mReceiver;
    /**
     * Image files reported by editor result codes 284 and 285. After every submit attempt, those
     * whose file name starts with PNG_ are deleted.
     */
    private ArrayList<String> mPhotoPaths;
    /**
     * Holds one timer start time per record, keyed by the record id as a string, in
     * elapsedRealtimeNanos units. Example: record 42 is stored under "42".
     */
    private SharedPreferences mTimerPreferences;
    /**
     * Timer origin in elapsedRealtimeNanos. Zero means no timer has been started or restored.
     */
    private long mStartTime;
    /**
     * Last elapsed time computed by mTimerRunnable. stopThreadOnSubmit copies it into the timers.
     */
    private long mElapsedTimeNanos;
    /**
     * Delay in milliseconds between timer ticks posted to mHandler.
     */
    private int REFRESH_RATE = 100;
    private boolean mTimerIsRunning;
    private Handler mHandler;
    private Looper mLooper;
    private HandlerThread mHandlerThread;
    /**
     * Set by setResultAndFinish and read and cleared by onPause. Together with record id -999 it
     * decides whether the stored timer start is kept or removed.
     */
    private boolean mIsFinishing;
    /**
     * Set only when the page finishes with RESULT_OK. onPause uses it to decide whether the
     * sequence counter is written or rolled back.
     */
    private boolean mHasSaved;

    private ZCFormula zcFormula;

    /**
     * Debounced so rapid repeat taps on a row don't start several editors. It is detached after an
     * editor starts and attached again in onResume.
     */
    private OnDebouncedItemClickListener mElementClickListener = new OnDebouncedItemClickListener() {
        @Override
        public void onDebouncedItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // May return null, which routes the tap to the data-type checks below instead of
            // starting an activity.
            Intent i = mController.getItemEditIntent(PageEditActivity.this, position);
            // An editor starts only while the page is in editing mode, an intent exists and no
            // attachment must be downloaded first. A non-null intent that fails the other
            // conditions does nothing here.
            if (mController.isEditing() && i != null && !mController.shouldDownloadAttachment()) {
                try {
                    mElementPrimaryKey = id;
                    startActivityForResult(i, REQUEST_CODE);
                    // Detaching the listener blocks a second editor launch until the activity
                    // resumes from the started one and onResume reattaches it.
                    pageEditList.setOnItemClickListener(null);
                } catch (ActivityNotFoundException anfe) {
                    Snackbar.make(mToolbar, "You don't have any browser to open web page", Snackbar.LENGTH_LONG).show();
                }
            } else if (i == null) {
                ZCElement element = new ZCElement(id);
                element.load();
                switch (element.getDataType()) {
                    case 45:
                        AlertDialogFragmentNew afd = new AlertDialogFragmentNew();
                        Bundle bundle = new Bundle();
                        bundle.putString("alert_fragment_title_key", getString(R.string.error));
                        // Builds the error text from the package-name message, the element's
                        // reference id and, when present, the configured URI. Example: reference
                        // "x.y" with URI "u" gives the invalid-package text + "x.y" + " or " +
                        // invalid-URI text + "u".
                        String msg = (String) element.getDynamicAttributesMap().get("3rd_party_uri_android");
                        if (msg != null) {
                            msg = " " + getString(R.string.or) + " " + getString(R.string.invalid_uri) + msg;
                        } else {
                            msg = "";
                        }
                        msg = getString(R.string.invalid_package_name) + element.getReferenceId4() + msg;
                        bundle.putString("alert_fragment_message_key", msg);
                        bundle.putBoolean("show_cancel_button_key", false);
                        afd.setArguments(bundle);
                        afd.show(getSupportFragmentManager(), "alert_dialog_fragment");
                        break;
                    case 53:
                        // The user preference wins; the resource boolean is used only when the
                        // preference has never been set. When it is false, only a Snackbar is
                        // shown and no request is made.
                        boolean isAllowApiRequest = PreferenceManager.getDefaultSharedPreferences(PageEditActivity.this)
                                .getBoolean(getString(R.string.prefs_key_api_user_header), getResources().getBoolean(R.bool.api_user_header));
                        Timber.e("useApi: " + isAllowApiRequest);
                        if (isAllowApiRequest) {

                            // Data already stored for this element makes the user confirm a
                            // reload, and otherwise the API is called at once.
                            Object o = dataDict.get(element.getPrimaryKey());
                            Timber.e("Check for obj: " + o);
                            if (o != null) {
                                showReloadDialog(element);
                            } else {
                                Timber.e("No data available Call API");
                                callAPI(element);
                            }
                        } else {
                            Snackbar.make(mToolbar, R.string.msg_enable_user_header, Snackbar.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Reads the element's request_url attribute, expands its ${...} formulas, checks the result
     * against Patterns.WEB_URL and the network state, then runs CallUrlTask with the element key
     * and its data size as the response length limit. Each failed check shows its own Snackbar and
     * makes no request.
     */
    private void callAPI(ZCElement element) {
        String url = (String) element.getDynamicAttributesMap().get("request_url");
        Timber.e("req_url: " + url);
        if (url != null && url.length() != 0) {
            String URLToReq = evalReqURL(url);
            Timber.i("URLToReq: " + URLToReq);
            if (Patterns.WEB_URL.matcher(URLToReq).matches()) {
                try {
                    if (Util.isNetworkAvailable(this)) {
                        new CallUrlTask(element.getPrimaryKey(), element.getDataSize()).execute(URLToReq);
                    } else {
                        Snackbar.make(mToolbar, R.string.msg_no_internet, Snackbar.LENGTH_LONG).show();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else {
                Snackbar.make(mToolbar, R.string.msg_url_invalid, Snackbar.LENGTH_LONG).show();
            }
        } else {
            Snackbar.make(mToolbar, R.string.msg_req_url_not_avail, Snackbar.LENGTH_LONG).show();
        }
    }

    // Replaces each ${expression} in the URL with its URL-encoded formula result
    private String evalReqURL(String url) {
        Timber.i("evalReqURL() " + url);
        try {
            String[] expressions = StringUtils.substringsBetween(url, "${", "}");
            if (expressions != null && expressions.length > 0) {
                Timber.e("substringBetween() " + expressions.length);
                for (String expression : expressions) {
                    String placeholder = "${" + expression + "}";
                    String value = null;
                    try {
                        value = zcFormula.eval(expression).toString();
                    } catch (Exception e) {
                        if (!(e instanceof ZCFormulaException)) throw e;
                        e.printStackTrace();
                    }
                    // A placeholder is kept as written when its formula fails or yields an empty
                    // string. A repeated expression is replaced in full on its first pass, because
                    // replace changes every occurrence, so the contains check skips it later.
                    if (url.contains(placeholder) && value != null && !value.isEmpty()) {
                        url = url.replace(placeholder, URLEncoder.encode(value, "UTF-8"));
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return url;
    }

    /**
     * Returns a new non-cancelable dialog only when no fragment tagged loading_form_dialog exists,
     * for example after the activity is recreated. Otherwise it returns null so callers don't add
     * a second copy.
     */
    private PleaseWaitDialogFragment createLoadingDialog() {
        PleaseWaitDialogFragment loadingDialog =
                (PleaseWaitDialogFragment) getSupportFragmentManager().findFragmentByTag("loading_form_dialog");
        if (loadingDialog == null) {
            loadingDialog = PleaseWaitDialogFragment.getInstance(
                    getString(R.string.loading),
                    getString(R.string.loading_form));
            loadingDialog.setCancelable(false);
            return loadingDialog;
        }
        return null;
    }

    /**
     * The steps run in order: the dialog presenter first, then the loading dialog, then the
     * auto-filter observer, the download receiver, the database check, the controller from the
     * intent extras, and last the adapter and toolbar, which both read the controller.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_edit);
        zcFormula = ZCFormula.getInstance();
        mDialogPresenter = new DialogPresenter(this);
        getLifecycle().addObserver(mDialogPresenter);

        PleaseWaitDialogFragment loadingDialog = createLoadingDialog();

        if (loadingDialog != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(loadingDialog, "loading_form_dialog");
            // commitNow attaches the dialog before the method goes on, so a later
            // findFragmentByTag in onPageLoadCompleted or createLoadingDialog already sees it.
            ft.commitNow();
        }

        AutoFilterViewModel viewModel = ViewModelProviders.of(this).get(AutoFilterViewModel.class);
        // For each pair of element key and filtered JSON, a non-empty object is saved to that
        // element. The element's row is refreshed even when its object is empty.
        // onPageLoadCompleted then removes any loading dialog that onFilterStart showed.
        viewModel.getAutoFilterData().observe(PageEditActivity.this, autoFilterData -> {
            for (Pair<Long, JsonObject> pair : autoFilterData) {
                if (pair.getSecond().size() > 0) {
                    mController.saveObject(pair.getSecond(), pair.getFirst());
                }
                pageEditListAdapter.onDataChanged(mController.getPosition(pair.getFirst()));
            }
            onPageLoadCompleted();
        });

        mTimerPreferences = getSharedPreferences(Constants.PREFERENCE_FILE_TIMERS, Context.MODE_PRIVATE);

        // Both actions are sent by MediaDownloadService. Registering as not exported keeps other
        // apps from delivering them.
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.dalledor.app.iform.core.MediaDownloadService.COMPLETION_CALLBACK");
        filters.addAction("com.dalledor.app.iform.core.MediaDownloadService.ERROR_CALLBACK");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The download wait dialog is dismissed for either result before the action is
                // examined, so it never stays open after an answer arrives.
                PleaseWaitDialogFragment fragment = (PleaseWaitDialogFragment)
                        getSupportFragmentManager().findFragmentByTag("please_wait_dialog_fragment");
                if (fragment != null) fragment.dismiss();
                if (intent.getAction() == null) return;

                if (intent.getAction().equals("com.dalledor.app.iform.core.MediaDownloadService.COMPLETION_CALLBACK")) {
                    if (intent.hasExtra("local_link_extra")
                            && intent.hasExtra("element_id_extra")) {
                        String localLink = intent.getStringExtra("local_link_extra");
                        long elementId = intent.getLongExtra("element_id_extra", -1);

                        // Both the local path and a real element id are needed. A missing id
                        // defaults to -1 and is skipped.
                        if (localLink != null && elementId != -1) {
                            ZCElement element = new ZCElement(elementId);
                            element.load();
                            // The downloaded path is set on the freshly loaded element so that
                            // getAttachmentIntent opens the local file.
                            element.setAttachmentLink(localLink);
                            Intent attachment_intent = mController.getAttachmentIntent(getApplicationContext(), element);
                            startActivity(attachment_intent);
                        }
                    }
                } else if (intent.getAction().equals("com.dalledor.app.iform.core.MediaDownloadService.ERROR_CALLBACK")) {
                    // Only an error broadcast that carries a message produces an alert. Otherwise
                    // the wait dialog is simply closed.
                    if (intent.hasExtra("exception_extra")) {
                        String exceptionMessage = intent.getStringExtra("exception_extra");
                        if (exceptionMessage != null) {
                            AlertDialogFragmentNew alertFragment = new AlertDialogFragmentNew();
                            Bundle bundle = new Bundle();
                            bundle.putString("alert_fragment_title_key", PageEditActivity.this.getString(R.string.error_downloading));
                            bundle.putBoolean("show_cancel_button_key", false);
                            bundle.putCharSequence("alert_fragment_message_key", exceptionMessage);
                            alertFragment.setArguments(bundle);
                            alertFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
                        }
                    }
                }
            }
        };
        // Only this app's own services send these.
        Util.registerAppOnlyReceiver(this, mReceiver, filters);

        mPhotoPaths = new ArrayList<>();

        // The database must be open before ZCCompanyInfo, ZCElement and ZCPage are loaded below.
        if (EMApplication.getDatabaseHelper() == null) {
            EMApplication.getInstance().openDatabase(true);
        }

        mCompanyInfo = ZCCompanyInfo.getSharedCompanyInfo();

        Intent intent = getIntent();
        // Missing extras default to -1 for the page and record and to 0 for the parent record and
        // element.
        long pageID = intent.getLongExtra("PageId", -1);
        long recordID = intent.getLongExtra("RecordId", -1);
        long parentRecordID = intent.getLongExtra("ParentRecordId", 0);
        long parentElementID = intent.getLongExtra("ParentElementId", 0);
        urlValue = (HashMap<String, String>) intent.getSerializableExtra("URLValue");
        boolean isSubform = intent.getBooleanExtra("isSubform", false);

        getApplication().getResources().getBoolean(R.bool.prefs_temperature_flag);
        String parentNamePath = intent.getStringExtra("ParentNamePath");
        mController = new PageEditController(pageID, recordID, parentRecordID, parentElementID, parentNamePath);
        // The controller writes element values into this same map, so dataDict reflects them for
        // the API-reload check and for the Zebra print object.
        mController.setDataValueDictionary(dataDict);

        mController.setExtraCallbacks(this);
        mController.setPermissionsCallback(this);
        mController.setIsSubform(isSubform);
        mController.setAutoFilterViewModel(viewModel);
        String locationData = intent.getStringExtra("SelectedLocation");
        // A selected location passed by the caller is handed to the controller as a ZCLocation
        // built from its string form.
        if (locationData != null)
            mController.setSelectedLocation(new ZCLocation(locationData));

        pageEditList = findViewById(android.R.id.list);

        // The button is created in code and added as the list footer, so it scrolls after the last
        // element instead of staying fixed.
        mDoneButton = new Button(this);
        setDoneButtonStyling();
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer thread is stopped and timer values are saved before either path, so
                // the elapsed time is captured even when the page just closes.
                stopThreadOnSubmit();
                // Only an editable, non-informative page is validated and saved. Otherwise the
                // page finishes at once with RESULT_OK.
                if (mController.isEditing() &&
                        !mController.getPage().isInformative()) {
                    submitPage(v);
                } else {
                    setResultAndFinish(RESULT_OK);
                }
            }
        });
        pageEditList.addFooterView(mDoneButton, "DONE", true);
        // A read-only record disables the footer button, so only back or home can leave the page.
        if (!mController.isReadOnly()) {
            mDoneButton.setEnabled(true);
        } else {
            mDoneButton.setEnabled(false);
        }
        pageEditListAdapter = new PageEditListAdapter(this, mController, pageEditList);
        pageEditList.setAdapter(pageEditListAdapter);

        mToolbar = findViewById(R.id.toolbar);
        Util.setToolBar(this, mToolbar);

        Util.prepareSupportActionBar(this, mController.getPage().getLabel(), true);

        ImageView backgroundImageView = findViewById(R.id.list_background);
        Bitmap ba = ZCCompanyInfo.getSharedCompanyInfo().getAppBackground();
        if (ba != null) {
            backgroundImageView.setImageBitmap(ba);
        }

        // Fewer than three URL values are ignored. With three or more, the routing keys are
        // removed and the remaining values are mapped onto the page's elements.
        if (urlValue != null && urlValue.size() >= 3) {
            updateDataValueForURLAction(urlValue, pageID);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_page_edit_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void finish() {
        // Drawing files saved in onActivityResult are deleted when the page closes on any path,
        // since setResultAndFinish and the system both end here.
        if (!mController.cachedDrawingFiles.isEmpty()) {
            new ViewModelProvider(this).get(PageEditViewModel.class)
                    .deleteCachedFiles(mController.cachedDrawingFiles.values());
        }
        super.finish();
    }

    /**
     * Maps print error codes 1 to 5 to their messages. Any other code shows an alert with an empty
     * message.
     */
    @Override
    public void onError(ZebraPrintError error) {

        String msg = "";
        switch (error.getCode()) {
            case 1:
                msg = getResources().getString(R.string.zebra_missing_quantity);
                break;
            case 2:
                msg = getResources().getString(R.string.zebra_missing_zpl_file);
                break;
            case 3:
                msg = getResources().getString(R.string.zebra_no_default_printer);
                break;
            case 4:
                msg = getResources().getString(R.string.zebra_cannot_connect);
                break;
            case 5:
                msg = getResources().getString(R.string.zebra_invalide_quantity);
                break;
        }

        AlertDialogFragmentNew alertDialogFragment = new AlertDialogFragmentNew();
        Bundle bundle = new Bundle();
        bundle.putString("alert_fragment_message_key", msg);
        alertDialogFragment.setArguments(bundle);
        // Shown through mDialogPresenter rather than directly, because the error can be reported
        // by the print helper outside the activity's own click handling.
        mDialogPresenter.present(alertDialogFragment, "alert_dialog_fragment");

    }

    @Override
    public void onFilterStart() {
        // Uses the same tag as the opening dialog, so a filter that starts while the page is still
        // loading doesn't stack a second dialog. The auto-filter observer later dismisses it.
        PleaseWaitDialogFragment loadingDialog = createLoadingDialog();
        if (loadingDialog != null) {
            mDialogPresenter.present(loadingDialog, "loading_form_dialog");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the BACK key on the Android device
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is routed through exitPage and consumed, so unsaved changes are prompted about
            // instead of being dropped by the default finish.
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            exitPage();
            return true;
        } else if (id == R.id.activity_page_edit_action_save) {
            savePage();
            return true;
        } else if (id == R.id.activity_page_edit_action_edit) {
            // Switches the controller into editing mode. The menu is invalidated so
            // onPrepareOptionsMenu hides Edit and shows Save.
            mController.setEditing();
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageLoadCompleted() {
        // When the presenter cannot show dialogs at this moment, any queued loading dialog is
        // removed from its queue so it doesn't appear later.
        if (!mDialogPresenter.getCanShowDialogs()) {
            mDialogPresenter.remove("loading_form_dialog");
        }

        // Pending adds, such as one made by onFilterStart, are executed first so the tag lookup
        // below can find and dismiss them.
        getSupportFragmentManager().executePendingTransactions();
        PleaseWaitDialogFragment fragment =
                (PleaseWaitDialogFragment) getSupportFragmentManager().findFragmentByTag("loading_form_dialog");
        if (fragment != null) fragment.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop while the page is hidden, and onResume starts them again with the
        // controller's dynamic-location setting.
        LocationHelper.getInstance().stopUpdatingLocation();
        if (mCallbackHandler != null) {
            mThermaLib.deregisterCallbacks(mCallbackHandler);
            mCallbackHandler = null;
        }
        // A running timer's thread is quit and its start time is saved under the record id, so
        // onResume can continue counting from the same origin. Only record id -999 that is
        // finishing has its "-999" entry removed instead.
        if (mStartTime != 0 && mTimerIsRunning) {
            mTimerIsRunning = false;
            mHandlerThread.quitSafely();
            if (mController.getRecordId() != -999 || !mIsFinishing) {
                mTimerPreferences.edit()
                        .putLong(String.valueOf(mController.getRecordId()), mStartTime)
                        .apply();
            } else {
                mTimerPreferences.edit()
                        .remove("-999")
                        .apply();
            }
            mIsFinishing = false;
        }
        // When the page tracks a sequence and was neither saved with RESULT_OK nor kept as a
        // draft, the counter is stepped back. In every other case its current value is written
        // out.
        if (mController.isTrackSequence() && !mHasSaved && !mController.isSavedAsDraft()) {
            subtractFromSequence();
        } else {
            writeSequenceToSharedPrefs();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Maps each menu item id to its icon, so Util.prepareActionBarMenuItems can style the two
        // items.
        HashMap<Integer, Integer> iconDict = new HashMap<>();
        iconDict.put(R.id.activity_page_edit_action_edit, R.drawable.action_bar_edit);
        iconDict.put(R.id.activity_page_edit_action_save, R.drawable.action_bar_save);

        Util.prepareActionBarMenuItems(this, menu, iconDict);

        MenuItem editItem = menu.findItem(R.id.activity_page_edit_action_edit);
        // Edit shows only on a writable page that isn't being edited yet. Save shows only while
        // editing a writable, non-informative page, and is disabled while a save is running.
        editItem.setVisible(!mController.isReadOnly() && !mController.isEditing());

        MenuItem saveItem = menu.findItem(R.id.activity_page_edit_action_save);
        saveItem.setVisible(!mController.isReadOnly() && mController.isEditing() && !mController.getPage().isInformative());
        saveItem.setEnabled(!mIsSaving);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request code 10 is the one used in needToRequestPermissions. An empty result array,
        // which the system may return when the request is interrupted, is ignored.
        if (requestCode == 10 && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // User denied permission.
                ArrayList<Integer> audioPositions = mController.getAudioElementPositions();
                Log.d("PageEditActivity", "audio elements: " + audioPositions.toString());
                for (Integer position : audioPositions) {
                    // getChildAt counts from the first visible row, so each adapter position is
                    // shifted by it. Off-screen rows return null and are covered by the controller
                    // flag set below.
                    int listViewPosition = position - pageEditList.getFirstVisiblePosition();
                    AudioListViewItem audioListViewItem = (AudioListViewItem) pageEditList.getChildAt(listViewPosition);
                    if (audioListViewItem != null) {
                        audioListViewItem.disable();
                    }
                }
                mController.setShouldDisableAllAudioElements(true);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The print object is recreated on every resume with the current default printer address,
        // page id, value map and formula engine, so scripts always see up-to-date printer data.
        mZebraPrintObjectViewModel = ViewModelProviders.of(this).get(ZebraPrintObjectViewModel.class);
        DefaultPrinterAddressHelper defaultPrinterAddressHelper = new DefaultPrinterAddressHelper(getApplication());
        mZebraPrintObjectViewModel.createZebraObjectInJs(new ZebraPrinter(defaultPrinterAddressHelper.getDefaultZebraPrinterAddress()), getIntent().getLongExtra("PageId", -1), dataDict, new SqlPageRepository(new SqlPageDao()), new SqlElementRepository(new SqlElementDao(new SqlElementAttributeDao())), this, zcFormula);

        boolean isSubform = getIntent().getBooleanExtra("isSubform", false);

        try {
            if (isSubform) {
                long parentPageId = getIntent().getLongExtra("ParentPageId", 0);
                ZCPage page = new ZCPage(parentPageId);
                page.load();

                long parentElementId = getIntent().getLongExtra("ParentElementId", 0);
                ZCElement element = new ZCElement(parentElementId);
                element.load();

                // Names are escaped so they can sit inside single-quoted script literals. For a
                // top-level page the three parent variables are set to null, so values from an
                // earlier subform don't remain.
                zcFormula.eval("iformbuilder.parentFormName = '" + Util.escapeForJavascript(page.getName()) + "';");
                zcFormula.eval("iformbuilder.parentFormLabel = '" + Util.escapeForJavascript(page.getLabel()) + "';");
                zcFormula.eval("iformbuilder.parentElementName = '" + Util.escapeForJavascript(element.getName()) + "';");
            } else {
                zcFormula.eval("iformbuilder.parentFormName = null;");
                zcFormula.eval("iformbuilder.parentFormLabel = null;");
                zcFormula.eval("iformbuilder.parentElementName = null;");
            }
            // Refreshes the option variables for this page's name path and page id whenever the
            // page resumes.
            zcFormula.eval("iformbuilder.option.updateOptionVariables('" + Util.escapeForJavascript(mController.getParentNamePath()) + "'," + mController.getPageId() + ");");
        } catch (Exception e) {
            if (!(e instanceof ZCFormulaException)) throw e;
            Log.e("PageEditActivity", e.getMessage(), e);
        }

        pageEditList.setOnItemClickListener(mElementClickListener);
        if (mClientCallbacks != null) {
            // Re-registers the probe callbacks that onPause removed, but only after
            // createBlueThermHelper has built them once.
            mCallbackHandler = mThermaLib.registerCallbacks(mClientCallbacks, "PageEditActivity");
        }
        LocationHelper.getInstance().locate(mController.isDynamicLocation());
        EMApplication.refreshDateTimeFormat();

        // When the timer isn't already running, a nonzero start time stored for this record means
        // a timer was running when the page was last paused, so counting continues from it.
        if (!mTimerIsRunning) {
            mStartTime = mTimerPreferences.getLong(String.valueOf(mController.getRecordId()), 0);
            if (mStartTime != 0) {
                // valid start time exists, restart counting from stored value
                startTimerThread();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void shouldDownloadMedia(String downloadLink, String s3Credentials, long elementId) {
        // Credentials are used only when they contain both AWS_KEY and AWS_SECRET. Otherwise the
        // plain download service path is taken.
        if (s3Credentials == null || !s3Credentials.contains("AWS_KEY")
                || !s3Credentials.contains("AWS_SECRET")) {
            s3Credentials = null;
        }

        PleaseWaitDialogFragment pleaseWaitDialogFragment = new PleaseWaitDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("title_extra", getString(R.string.downloading_attachment));
        pleaseWaitDialogFragment.setArguments(arguments);
        if (downloadLink != null) {
            // The extension is everything after the last dot, in lower case. Example:
            // "a/b/Report.PDF" gives "pdf". A link with no dot yields the whole link in lower
            // case.
            int i = downloadLink.lastIndexOf(".");
            String fileExtension = downloadLink.substring(i + 1).toLowerCase();

            if (s3Credentials != null) {
                pleaseWaitDialogFragment.show(getSupportFragmentManager(), "please_wait_dialog_fragment");
                MediaS3 mediaS3 = new MediaS3(this, downloadLink, s3Credentials);
                // MediaS3 receives the wait dialog, and the returned local path is set on a
                // ZCElement for this element id.
                String localLink = mediaS3.downloadMedia(true, pleaseWaitDialogFragment);
                ZCElement zcElement = new ZCElement(elementId);
                zcElement.setAttachmentLink(localLink);
            } else {
                // Only these extensions start a download. Any other extension does nothing, and
                // the wait dialog is never shown.
                switch (fileExtension) {
                    case "mp4":
                    case "mov":
                    case "pdf":
                    case "jpeg":
                    case "jpg":
                    case "png":
                    case "html":
                        pleaseWaitDialogFragment.show(getSupportFragmentManager(), "please_wait_dialog_fragment");
                        Intent intent = new Intent(PageEditActivity.this, MediaDownloadService.class);
                        intent.putExtra("url_extra", downloadLink);
                        intent.putExtra("element_id_extra", elementId);
                        intent.putExtra("file_type_extra", fileExtension);
                        // The service reports back through the broadcast receiver registered in
                        // onCreate, which dismisses the dialog by the same
                        // please_wait_dialog_fragment tag.
                        startService(intent);
                        break;
                }
            }
        }
    }

    @Override
    public void showDialog(DialogFragment dialogFragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialogFragment, tag);
        // commitNow adds the dialog at once, so a tag lookup right after the call finds it.
        ft.commitNow();
    }

    /**
     * The guard prevents a second thread. A stored start time is reused so a resumed timer keeps
     * its original origin, and a fresh start uses elapsedRealtimeNanos. A new HandlerThread is
     * made each time because quitSafely ends the old one for good.
     */
    @Override
    public void startTimerThread() {
        if (!mTimerIsRunning) {
            mTimerIsRunning = true;
            mStartTime = mTimerPreferences.getLong(String.valueOf(mController.getRecordId()), 0);
            if (mStartTime == 0) mStartTime = SystemClock.elapsedRealtimeNanos();
            mHandlerThread = new HandlerThread("TimerThread");
            mHandlerThread.start();
            mLooper = mHandlerThread.getLooper();
            mHandler = new Handler(mLooper);
            mHandler.postDelayed(mTimerRunnable, REFRESH_RATE);
        }
    }

    /**
     * Does nothing when no timer thread was ever started. Otherwise the last computed elapsed time
     * goes into every auto-start timer, those timers are stopped, and every timer is saved through
     * the controller.
     */
    public void stopThreadOnSubmit() {
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        } else {
            return;
        }
        List<ZCTimer> timers = mController.getTimersList();
        if (timers != null && timers.size() > 0) {
            for (final ZCTimer timer : timers) {
                if (timer.getStartTimerOnOpen()) {
                    timer.setElapsedTimeNanos(mElapsedTimeNanos);
                    timer.stopTimer();
                }
                mController.saveObject(timer, timer.getElementId());
            }
        }
    }

    @Override
    public void stopTimerThread(ZCTimer timer) {
        // The updated timer replaces its entry first, so allTimersAreStopped sees this stop. Only
        // when none is still running is the thread ended, its pending tick removed and the stored
        // start time for the record deleted.
        mController.getTimers().put(timer.getElementId(), timer);
        if (mController.allTimersAreStopped()) {
            mTimerIsRunning = false;
            mHandlerThread.quitSafely();
            mHandler.removeCallbacks(mTimerRunnable);
            if (mTimerPreferences.contains(String.valueOf(mController.getRecordId()))) {
                mTimerPreferences.edit().remove(String.valueOf(mController.getRecordId())).apply();
            }
        }
    }

    /**
     * Save and Done are disabled for the duration of the save, so repeated taps can't submit
     * twice. The finally block enables them again on every path, including an exception.
     */
    public void submitPage(View sender) {
        mIsSaving = true;
        invalidateOptionsMenu();
        if (mDoneButton != null) {
            mDoneButton.setEnabled(false);
        }

        boolean save = true;
        try {
            if (mController.isEditing()) {
                save = false;
                // A non-null result lists messages that are shown while the page stays open. A
                // null result counts as success: timer rows are finished and the page closes with
                // RESULT_OK.
                String[] messages = mController.savePageData(false);
                if (messages != null) {
                    Util.handArrayMessage(
                            PageEditActivity.this,
                            messages,
                            EMApplication.getInstance().getApplicationContext().getString(R.string.form_saved_as_draft));
                } else {
                    save = true;
                    for (final View v : mController.getViewDictionary().values()) {
                        if (v instanceof TimerListViewItem) {
                            TimerListViewItem timerListViewItem = (TimerListViewItem) v;
                            timerListViewItem.finish();
                        }
                    }
                }
            }

            if (save) {
                setResultAndFinish(RESULT_OK);
            }
        } finally {
            mIsSaving = false;
            invalidateOptionsMenu();
            if (mDoneButton != null) {
                mDoneButton.setEnabled(true);
            }

            // Edited image files named with the PNG_ prefix are deleted after any submit attempt,
            // whether it succeeded or not. Other paths are left in place.
            if (!mPhotoPaths.isEmpty()) {
                for (String path : mPhotoPaths) {
                    File file = new File(path);
                    if (file.exists() && file.getName().startsWith("PNG_")) {
                        boolean isDel = file.delete();
                        Timber.e("isDel? " + isDel + "\t" + path);
                    }
                }
            }
        }
    }

    /**
     * Finds the user's sequence counter as a script global named from the stored username and
     * writes its current value.
     */
    private void writeSequenceToSharedPrefs() {
        Context appContext = getApplicationContext();
        SharedPreferences class_prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String username = class_prefs.getString("username", "");
        SequenceCounter sequenceCounter = (SequenceCounter) zcFormula.getObject(Util.formatUsernameAsJsVariable(username), zcFormula.getGlobalScope());
        sequenceCounter.writeCurrent();
    }

    /**
     * Calls subtract() on the same username-named script counter to roll back a number used by a
     * page that was left without saving.
     */
    private void subtractFromSequence() {
        Context appContext = getApplicationContext();
        SharedPreferences class_prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String username = class_prefs.getString("username", "");
        try {
            String script = Util.formatUsernameAsJsVariable(username) + ".subtract()";
            zcFormula.eval(script);
        } catch (Exception e) {
            if (!(e instanceof ZCFormulaException)) throw e;
            Log.e("PageEditActivity", e.getMessage());
        }
    }

    /**
     * Only the label depends on showSubmitButton. The company button color is applied in both
     * cases when enabled.
     */
    private void setDoneButtonStyling() {
        boolean showSubmitButton = mCompanyInfo.getShowSubmitButton();
        boolean enableButtonTextColor = mCompanyInfo.getEnableButtonTextColor();
        if (showSubmitButton) {
            mDoneButton.setText(R.string.submit_button);
            if (enableButtonTextColor) {
                mDoneButton.setTextColor(mCompanyInfo.getButtonColorInt());
            }
        } else {
            mDoneButton.setText(R.string.done_button);
            if (enableButtonTextColor) {
                mDoneButton.setTextColor(mCompanyInfo.getButtonColorInt());
            }
        }
    }

    private void setResultAndFinish(int resultCode) {
        ZLog.d("PageEditActivity", "Edit ended with result code: " + resultCode);
        // Marks the page as finishing so the next onPause handles the timer entry for record -999
        // correctly.
        mIsFinishing = true;
        if (resultCode == RESULT_OK) {
            mHasSaved = true;
            Intent intent = new Intent();
            // Echoes the caller's Position extra, defaulting to -2, so the caller knows which row
            // this result is for.
            intent.putExtra(
                    "Position",
                    getIntent().getIntExtra("Position", -2));
            setResult(resultCode, intent);
        } else {
            setResult(resultCode);
        }
        // The "-999" timer entry is removed on every finish, so that record id never carries a
        // timer origin into a later page.
        mTimerPreferences.edit()
                .remove("-999")
                .apply();
        finish();
    }

    /**
     * Leaves without asking when the record is read-only, has no unsaved changes or the page is
     * informative. Otherwise a three-way prompt offers to save a draft, discard or stay.
     */
    private void exitPage() {
        if (mController.isReadOnly() || !mController.isPageDirty() ||
                mController.getPage().isInformative()) {
            // For record id -999 the matching array entry in the script model is removed before
            // leaving.
            if (mController.getRecordId() == -999) removeJavascript();
            setResultAndFinish(RESULT_FIRST_USER);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.cancel_page_message);
            alert.setTitle(R.string.notice);
            alert.setCancelable(true);

            alert.setPositiveButton(R.string.cancel_page_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saves as a draft, then closes with RESULT_FIRST_USER, the same code as a
                    // discard.
                    savePage();
                    setResultAndFinish(RESULT_FIRST_USER);
                }
            });
            alert.setNegativeButton(R.string.cancel_page_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mController.getRecordId() == -999) removeJavascript();
                    setResultAndFinish(RESULT_FIRST_USER);
                }
            });
            alert.setNeutralButton(R.string.cancel_page_neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes only the prompt, so the user stays on the page with the edits
                    // untouched.
                    dialog.cancel();
                }
            });

            alert.show();
        }
    }

    private void removeJavascript() {
        if (zcFormula == null)
            zcFormula = ZCFormula.getInstance();
        String parentNamePath = mController.getParentNamePath();
        if (parentNamePath != null) {
            // Splits a path that ends in [n] into its array path and index. Example: "form.sub[3]"
            // runs "form.sub.splice(3,1);" and removes element 3. A path with no trailing index is
            // left alone.
            Matcher matcher = Pattern.compile("(.*)\\[([0-9]+)\\]$").matcher(parentNamePath);
            if (matcher.find()) {
                String path;
                String index;
                try {
                    path = matcher.group(1);
                    index = matcher.group(2);
                    String script = String.format(Locale.US,
                            "%s.splice(%s,1);",
                            path,
                            index);
                    zcFormula.set(script, true);
                } catch (Exception e) {
                    if (!(e instanceof ZCFormulaException)) throw e;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves with the draft flag set. A null result shows the generic draft-saved message, and any
     * returned messages are shown instead.
     */
    private void savePage() {
        mIsSaving = true;
        invalidateOptionsMenu();
        try {
            String[] messages = mController.savePageData(true);
            if (messages == null) {
                Util.handleMessage(PageEditActivity.this,
                        "",
                        EMApplication.getInstance().getApplicationContext().getString(R.string.form_saved_as_draft));
            } else {
                Util.handArrayMessage(
                        PageEditActivity.this,
                        messages,
                        EMApplication.getInstance().getApplicationContext().getString(R.string.form_saved_as_draft));
            }
        } finally {
            mIsSaving = false;
            invalidateOptionsMenu();
        }
    }

    @Override
    public void createBlueThermHelper() {

        mThermaLib = ThermaLib.instance(getApplicationContext());
        createThermaLibCallbacks();

        boolean isSubForm = mController.isSubform();
        String parentNamePath = mController.getParentNamePath();
        int tempPosition = mController.getTempPosition();
        ZCElement tempElement = mController.getItem(tempPosition);
        //checks to see if there is already a connected device
        for (Device device : mThermaLib.getDeviceList()) {
            if (device.isConnected()) {
                mConnectedDevice = device;
            }
        }
        // With no connected device, a device is created from the stored id. With no stored id, the
        // reader is built with a null device.
        if (mConnectedDevice == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String savedDeviceId = prefs.getString("bluetherm_device_id", "");
            //if a device has been selected, makes a new device object based on the saved info
            if (!savedDeviceId.equals("")) {
                mConnectedDevice = mThermaLib.createDevice(
                        getApplicationContext(), savedDeviceId, 1);

            }

        }
        //creates a new helper
        mBlueThermDataReader = new BlueThermDataReader(this, mConnectedDevice);
        mBlueThermDataReader.setUpForTempReading(parentNamePath, tempElement, isSubForm);
        // Continuous updates start off. The device's button turns them on.
        mShouldUpdateBlueThermContinuously = false;
    }

    private void createThermaLibCallbacks() {
        mClientCallbacks = new ThermaLib.ClientCallbacksBase() {

            @Override
            public void onDeviceConnectionStateChanged(Device device,
                                                       Device.ConnectionState connState,
                                                       long timestamp) {
                // Every callback stores the reporting device, so later readings come from the
                // device that last reported.
                mConnectedDevice = device;

                // On a disconnect the row's probe text is updated and reconnection is requested
                // right away. Any connection change stops continuous updates.
                if (connState == Device.ConnectionState.DISCONNECTED) {
                    pageEditListAdapter.updateProbeDescription(mController.getTempPosition(),
                            device, connState);
                    try {
                        device.requestConnection();
                    } catch (ThermaLibException e) {
                        Log.e("PageEditActivity", e.getMessage(), e);
                    }
                }

                mShouldUpdateBlueThermContinuously = false;
            }

            @Override
            public void onDeviceUpdated(Device device, long timestamp) {
                mConnectedDevice = device;

                // Readings go to the controller only while the device is connected and continuous
                // mode is on. The probe text is refreshed on every update.
                if (mController != null) {
                    pageEditListAdapter.updateProbeDescription(mController.getTempPosition(),
                            device, device.getConnectionState());

                    if (device.getConnectionState() == Device.ConnectionState.CONNECTED &&
                            mShouldUpdateBlueThermContinuously) {
                        final BlueThermDataScriptableObject obj =
                                mBlueThermDataReader.setJavascriptValues(device);

                        mController.saveTempData(obj);
                    }
                }
            }

            @Override
            public void onDeviceNotificationReceived(
                    Device device,
                    int type,
                    byte[] data,
                    long timestamp) {
                mConnectedDevice = device;

                pageEditListAdapter.updateProbeDescription(mController.getTempPosition(),
                        device, device.getConnectionState());

                switch (type) {

                    // The button notification is debounced to 500 ms. Example: presses at 1000 ms
                    // and 1300 ms keep only the first. Each accepted press stores one reading and
                    // switches continuous mode on or off.
                    case 1: {
                        long total = SystemClock.elapsedRealtime();
                        long interval = total - mButtonPressedTime;
                        if (interval >= 500) {
                            mButtonPressedTime = total;
                            final BlueThermDataScriptableObject obj =
                                    mBlueThermDataReader.setJavascriptValues(device);

                            mController.saveTempData(obj);
                            if (!mShouldUpdateBlueThermContinuously) {
                                mShouldUpdateBlueThermContinuously = true;
                            } else {
                                mShouldUpdateBlueThermContinuously = false;
                            }

                        }
                    }
                    break;

                    // Notification type 2 only ends continuous mode.
                    case 2:
                        mShouldUpdateBlueThermContinuously = false;
                        break;
                }
            }
        };
        // Registered right away so readings arrive. onPause deregisters and onResume registers
        // again.
        mCallbackHandler = mThermaLib.registerCallbacks(mClientCallbacks, "PageEditActivity");
    }

    @Override
    public void needToRequestPermissions(String[] permissions) {
        // The rationale is shown only when the microphone permission is missing and the system
        // says a rationale should be shown. Confirming it asks for the permission with request
        // code 10, which onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {

            AlertDialogFragmentNew alertDialogFragment = new AlertDialogFragmentNew();
            Bundle bundle = new Bundle();
            bundle.putCharSequence("alert_fragment_message_key", getText(R.string.mic_permission_rationale));
            bundle.putBoolean("show_cancel_button_key", false);
            alertDialogFragment.setArguments(bundle);
            alertDialogFragment.setCancelable(false);
            alertDialogFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
            alertDialogFragment.setOnCallBackListener(new AlertDialogCallback() {
                @Override
                public void onAlertDialogOk() {
                    ActivityCompat.requestPermissions(
                            PageEditActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            10);
                }

                @Override
                public void onAlertDialogCancel() {

                }
            });
        }
    }

    /**
     * Branches on the result code. RESULT_OK stores the editor's data for the element in
     * mElementPrimaryKey, and codes 284 and 285 record edited photo paths. updateAll runs after
     * every result, so the list reflects the change.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK: {
                if (data != null) {
                    try {
                        ZCElement element = new ZCElement(mElementPrimaryKey);
                        element.load();
                        // A data-type-45 element stores the raw "data" extra as is. Other elements
                        // expect a FormData parcel under extra_element_form_data.
                        if (element.getDataType() == 45) {
                            if (data.hasExtra("data")) {

                                Object obj = data.getExtras().get("data");

                                mController.saveObject(obj, mElementPrimaryKey);
                            }
                        } else if (data.hasExtra("extra_element_form_data")) {
                            FormData formData =
                                    data.getParcelableExtra("extra_element_form_data");

                            mController.saveObject(formData, element.getPrimaryKey());

                            // Media results record their file so finish deletes it. On a record
                            // that already has a server id, the element is also added to
                            // assignedMediaChanges.
                            if (formData instanceof FormData.MediaData) {
                                boolean isServerRecord =
                                        mController.getDataRecord().getServerId() > 0;

                                mController.cachedDrawingFiles.put(
                                        element.getPrimaryKey(),
                                        ((File) formData.getData()).getAbsolutePath());

                                if (isServerRecord) {
                                    // mark the media change on a record already on the server
                                    mController.assignedMediaChanges.add(element.getPrimaryKey());
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
            break;
            case 284: {
                // Code 284 appends one path, while code 285 below replaces the whole list with the
                // returned paths.
                String path = data.getStringExtra("photoPath");
                Timber.e("onActivityResult() IMAGE_EDITOR_RESULT_CODE: " + path);
                mPhotoPaths.add(path);
            }
            break;
            case 285: {
                ArrayList<String> paths = data.getStringArrayListExtra("photoPaths");
                Timber.e("onActivityResult() MULTI_PHOTO_EDITOR_RESULT_CODE: " + paths.size());
                mPhotoPaths = paths;
            }
            break;
        }
        mController.updateAll();
    }

    /**
     * Runs on the timer thread. It computes the elapsed time from mStartTime, pushes it into each
     * auto-start timer and posts the display update to the UI thread. It then reposts itself every
     * REFRESH_RATE milliseconds until removeCallbacks or quitSafely stops the loop.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mElapsedTimeNanos = SystemClock.elapsedRealtimeNanos() - mStartTime;

            for (final ZCTimer timer : mController.getTimersList()) {
                if (timer.getStartTimerOnOpen()) {
                    timer.setElapsedTimeNanos(mElapsedTimeNanos);
                    // A negative list position means the timer has no row to update, so only its
                    // stored value changes.
                    if (timer.getListViewPosition() >= 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageEditListAdapter.updateTimerTime(timer.getListViewPosition(),
                                        Util.formatNanoseconds(mElapsedTimeNanos));
                            }
                        });
                    }
                }
            }
            mHandler.postDelayed(this, REFRESH_RATE);
        }
    };

    /**
     * Shows a loading dialog, performs the GET off the UI thread, then checks the response against
     * dataSize. It saves it as JSON under elementId. Errors show a Snackbar and return null, so
     * onPostExecute only closes the dialog.
     */
    class CallUrlTask extends AsyncTask<String, Void, String> {
        private UIHelper uiHelper = new UIHelper(PageEditActivity.this);
        int dataSize;
        long elementId;
        long start;

        public CallUrlTask(long elementId, int dataSize) {
            this.dataSize = dataSize;
            this.elementId = elementId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            uiHelper.showLoadingDialog(getString(R.string.dialog_msg_api_call));
        }

        @Override
        protected String doInBackground(String... params) {
            // The timeout defaults to 10 seconds and is replaced by the HTTPREQUESTTIMEOUT server
            // value when one exists. Example: "30" gives connect and read timeouts of 30000 ms. An
            // unparsable value keeps 10.
            int timeOut = 10;
            try {
                String tmp = ZCServerConfig.getValueByName("HTTPREQUESTTIMEOUT");
                if (tmp != null && tmp.length() > 0) {
                    timeOut = Integer.parseInt(tmp);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            Timber.i("timeOut: " + timeOut);
            return creatingURLConnection(timeOut, params[0]);
        }

        // Performs the GET request; returns the body on success, otherwise shows an error and returns null
        private String creatingURLConnection(int timeOut, String urlString) {
            String reqMethod = "GET";
            HttpsURLConnection connection = null;
            StringBuilder responseBody = new StringBuilder();
            String exceptionMessage = null;
            try {
                // Records the request start so onPostExecute can report response_time in
                // milliseconds.
                start = System.currentTimeMillis();
                URL url = new URL(urlString);
                connection =
                        (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod(reqMethod);
                String contentType = "application/json";
                connection.setRequestProperty("Content-Type", contentType);
                connection.addRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
                connection.setConnectTimeout(timeOut * 1000);
                connection.setReadTimeout(timeOut * 1000);
                int responseCode = connection.getResponseCode();
                Timber.e("Response Code: " + responseCode);
                // Only 200 returns the body. Timeout, server-error and all other codes set a
                // matching message and fall through to the error Snackbar.
                switch (responseCode) {
                    case HttpsURLConnection.HTTP_OK:
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            responseBody.append(line);
                        }
                        br.close();
                        Timber.i("Request SUCCESS\n" + responseBody);
                        return responseBody.toString();
                    case HttpsURLConnection.HTTP_CLIENT_TIMEOUT:
                    case HttpsURLConnection.HTTP_GATEWAY_TIMEOUT:
                        exceptionMessage = getString(R.string.msg_req_time_out);
                        break;
                    case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                    case HttpsURLConnection.HTTP_UNAVAILABLE:
                        exceptionMessage = getString(R.string.general_http_error);
                        break;

                    default:
                        exceptionMessage = getString(R.string.msg_req_fail);
                }
            } catch (SocketTimeoutException | ConnectException sc) {
                sc.printStackTrace();
                exceptionMessage = getString(R.string.msg_req_time_out);
            } catch (UnknownHostException uh) {
                uh.printStackTrace();
                exceptionMessage = getString(R.string.msg_url_invalid);
            } catch (ClassCastException cc) {
                cc.printStackTrace();
                exceptionMessage = getString(R.string.msg_url_invalid);
            } catch (IOException io) {
                io.printStackTrace();
                exceptionMessage = io.getLocalizedMessage() != null ?
                        io.getLocalizedMessage() :
                        getString(R.string.general_http_error);
            } finally {
                // The connection is released on every path, including after the body has been
                // returned.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            final String errorMessage = exceptionMessage;
            // The Snackbar is posted to the UI thread because this method runs inside
            // doInBackground.
            PageEditActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Snackbar.make(mToolbar, errorMessage, Snackbar.LENGTH_LONG).show();
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            uiHelper.dismissLoadingDialog();
            if (response == null) {
                Timber.e("Response is null");
                return;
            }
            // The limit counts characters of the raw body. Example: dataSize 1000 with a
            // 1500-character response shows the size message and stores nothing.
            if (response.length() > dataSize) {
                Timber.e("Response size exceeds to " + response.length());
                Snackbar.make(mToolbar, String.format(getString(R.string.msg_exceed_data_size), dataSize)
                        , Snackbar.LENGTH_LONG).show();
                return;
            }
            try {
                // Wraps the parsed body with statusCode 200, request_client android and the
                // elapsed response_time. It is saved under the element, and the adapter is
                // notified so the row redraws. A body that isn't JSON is caught and not stored.
                JsonElement json = new Gson().fromJson(response, JsonElement.class);
                JsonObject jsonResponse = new JsonObject();
                jsonResponse.addProperty("statusCode", 200);
                jsonResponse.add("response", json);
                jsonResponse.addProperty("request_client", "android");
                jsonResponse.addProperty("response_time", System.currentTimeMillis() - start);
                Timber.i("Created Response: " + jsonResponse);
                mController.saveObject(jsonResponse, elementId);
                pageEditListAdapter.notifyDataSetChanged();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Strips the routing keys, then maps each remaining value to the page. A name matching an
     * element becomes that element's primary key, the four reserved names keep their string key,
     * and other keys are dropped. Example: {name:"x", latitude:"1.2", foo:"b"} with element "name"
     * as key 17 gives {17:"x", "latitude":"1.2"}.
     */
    private void updateDataValueForURLAction(HashMap<String, String> pageValues, Long pageId) {
        pageValues.remove("action");
        pageValues.remove("pageid");
        pageValues.remove("recordid");

        HashMap<String, Long> elementMap = new HashMap<>();
        // Builds a name-to-key lookup over every element on the page. A duplicate name keeps the
        // last element in sort order.
        ZCElement[] elements = ZCElement.getElementForPageBySortOrder(pageId);
        for (int i = 0; i < elements.length; i++) {
            ZCElement zcElement = elements[i];
            zcElement.load();
            elementMap.put(zcElement.getName(), zcElement.getPrimaryKey());
        }


        HashMap<Object, String> map = new HashMap<Object, String>();
        if (pageValues.size() > 0) {
            for (String keys : pageValues.keySet()) {
                if (elementMap.containsKey(keys)) {
                    map.put(elementMap.get(keys), pageValues.get(keys));
                } else {
                    int key;
                    switch (keys) {
                        case "objectid":
                            key = 0;
                            break;
                        case "globalid":
                            key = 1;
                            break;
                        case "latitude":
                            key = 2;
                            break;
                        case "longitude":
                            key = 3;
                            break;
                        default:
                            key = -1;
                            break;
                    }
                    switch (key) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            map.put(keys, pageValues.get(keys));
                            break;
                        default:
                            break;
                    }

                }
            }
        }
        mController.setURLValueMap(map);
    }

    /**
     * Asks whether to reload data that is already stored. Yes calls the API again, whose result
     * replaces the stored value, and No leaves it unchanged.
     */
    private void showReloadDialog(ZCElement element) {
        AlertDialogFragmentNew afd = new AlertDialogFragmentNew();
        Bundle bundle = new Bundle();
        bundle.putString("alert_fragment_title_key", element.getName());
        bundle.putString("alert_fragment_message_key", getString(R.string.msg_data_already_loaded));
        bundle.putBoolean("show_cancel_button_key", true);
        bundle.putString("pos_button_text_key", getString(R.string.yes));
        bundle.putString("neg_button_text_key", getString(R.string.no));
        afd.setArguments(bundle);
        afd.setOnCallBackListener(new AlertDialogCallback() {
            @Override
            public void onAlertDialogOk() {
                callAPI(element);
            }

            @Override
            public void onAlertDialogCancel() {
            }
        });
        afd.show(getSupportFragmentManager(), "alert_dialog_fragment");
    }
}
