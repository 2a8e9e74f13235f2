/*
 * Runs the main screen after sign-in. It shows a searchable grid of the forms that the signed-in
 * user, or one of the user's groups, may collect, and it handles sync, deep-link entry into a
 * form, and logout. Form rows come from a raw SQLite query in refreshListView and feed
 * FormListAdapter. Sync and logout run through SyncHandler, which reports back through the sync
 * and logout callback methods near the end. Shared state lives in the ServerProxy singleton's
 * credentials, in default SharedPreferences keys such as username, password and syncOnStart, and
 * in mAlertConfirmation, which tells onAlertDialogOk what a confirmed alert should do. onCreate
 * must run before onPostCreate and onResume, because it sets up the proxy, the view models and
 * URLActionStatus, which those methods read.
 */
package com.dalledor.apps.iform.core.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.ServerResponseHandler;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDao;
import com.dalledor.apps.iform.core.data.ZCDaoImpl;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;
import com.dalledor.apps.iform.core.interfaces.IdleTimeoutCallback;
import com.dalledor.apps.iform.core.repositories.RepositoriesObject;
import com.dalledor.apps.iform.core.server.ISyncCallback;
import com.dalledor.apps.iform.core.server.LogoutHandler;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.server.SyncHandler;
import com.dalledor.apps.iform.core.server.SyncLogoutActivity;
import com.dalledor.apps.iform.core.server.gcm.GcmAlertDialog;
import com.dalledor.apps.iform.core.settings.AboutActivity;
import com.dalledor.apps.iform.core.settings.AccountActivity;
import com.dalledor.apps.iform.core.settings.ExternalHardwareActivity;
import com.dalledor.apps.iform.core.settings.NavDrawerViewModel;
import com.dalledor.apps.iform.core.settings.NavDrawerViewModelFactory;
import com.dalledor.apps.iform.core.settings.SupportTroubleshootingActivity;
import com.dalledor.apps.iform.core.syncreport.SyncMessage;
import com.dalledor.apps.iform.core.util.BlueThermHelper;
import com.dalledor.apps.iform.core.util.CustomMenuDrawerArrowDrawable;
import com.dalledor.apps.iform.core.util.ErrorReporter;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.OnDebouncedItemClickListener;
import com.dalledor.apps.iform.core.util.PermissionHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.viewmodels.FormsViewModel;
import com.dalledor.apps.iform.core.viewmodels.FormsViewModelFactory;
import com.dalledor.apps.iform.core.widget.FormListAdapter;
import com.evnevia.heartbeatsdk.Heartbeat;
import com.evnevia.iformdomainsdk.domain.LogoutParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Suppresses deprecation warnings for the whole class, which relies on ProgressDialog, AsyncTask,
 * PreferenceManager and Display.getSize.
 */
@SuppressWarnings("deprecation")
public class FormsActivity extends SyncLogoutActivity implements
        ISyncCallback,
        IdleTimeoutCallback,
        AlertDialogCallback,
        SearchView.OnQueryTextListener,
        NavigationView.OnNavigationItemSelectedListener,
        SyncDialogFragment.CancelSyncCallback {

    /**
     * Set to true at the end of onCreate and read through isActive(). Because it is static, every
     * instance in the process shares it.
     */
    private static boolean sActive;
    /**
     * Remembers the username that validateDatabaseIndex last checked, so the index check and its
     * prompt happen once per user per process. Being static, it survives re-creation of the
     * activity.
     */
    private static String sLastDatabaseIndexCheckUsername = "";
    private ProgressDialog mProgressDialog;
    /**
     * The sync or logout task in flight. syncDatabase refuses to start another while its status is
     * RUNNING, and the completion and cancel callbacks set it back to null.
     */
    private SyncHandler mSyncHandler;
    /**
     * ServerProxy singleton that holds the server name, username, password and device id. onCreate
     * fills it from preferences before any sync reads it.
     */
    private ServerProxy _sp;
    /**
     * True while the screen is in the foreground: set in onResume, cleared in onPause. Sync
     * callbacks use it to choose between in-app dialogs and a system notification.
     */
    private boolean mIsActivityRunning = true;
    /**
     * Built in syncDatabase for the running sync. It is posted only when the screen goes to the
     * background, and it is set to null when a sync completes.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    /**
     * One id is used to post and cancel every sync notification, so a newer notification replaces
     * the older one.
     */
    private int mNotificationId = 100;
    /**
     * Boxed flag that onCreate sets on both branches before onPostCreate unboxes it. It is true
     * when the launch came from a deep link, and that suppresses the automatic sync on start.
     */
    private Boolean URLActionStatus;
    /**
     * Id of the settings item added in code to the options menu. onOptionsItemSelected compares
     * item ids against it, so it must not collide with ids from the inflated menu resource.
     */
    private static final int MENU_SETTINGS = 1;
    private TextView formInvalidTextView;
    /**
     * Result of the last checkFormValidStatus pass. It starts as true and keeps its previous value
     * when there are no main pages.
     */
    private boolean pageValidStatus = true;
    /**
     * True only when both the validateFormStructure preference and the prefs_form_validation
     * resource flag are on. It gates the structure checks in the form click listener and is
     * recomputed in onResume.
     */
    private boolean pageStatusCheckOption;
    /**
     * Formula engine singleton. It receives the opened form's version and refreshes its builder
     * variables after each sync.
     */
    private ZCFormula zcFormula;
    /**
     * Becomes true in onCreate if any SSO permission is not yet granted, which triggers one
     * request for the whole permission list.
     */
    private Boolean permissionCheckProcessBreak = false;
    private PermissionHelper permissionHelper;
    private boolean mIsSso;
    /**
     * Read from the prefs_temperature_flag resource in onPostCreate. btHelper is obtained only
     * when this flag is true, and every use of btHelper checks the flag first.
     */
    private boolean mTemperatureProbeFlag;
    private BlueThermHelper btHelper;
    /**
     * Tells onAlertDialogOk what a confirmed alert should do: 102 clears the stored token and
     * switches user, 101 restarts the idle timer, and any other value does nothing.
     */
    private int mAlertConfirmation;
    private FormsViewModel mFormsViewModel;
    private NavDrawerViewModel mNavDrawerViewModel;
    /**
     * Ids of pages whose last API call failed. The FormsViewModel observer replaces the list, and
     * each list refresh hands it to the adapter.
     */
    private List<Long> mPageIdsWithApiErrors = new ArrayList<>();

    //nav bar
    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    /**
     * Recreated on every initNavBar call. The old instance is removed from the drawer first so
     * listeners do not pile up.
     */
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    //grid view
    private GridView mFormItems;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    //logout
    private LogoutHandler mLogoutHandler;
    /**
     * Set by onRemoteWipe so that logoutError skips its credentials alert.
     */
    private boolean mShouldRemoteWipe;

    public static boolean isActive() {
        return sActive;
    }

    /**
     * Registers the sync notification channel, using the same channel id as the builders in
     * syncDatabase and syncCompleted. Registering an existing id again only updates its name and
     * description, so calling this on every sync is fine.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ (Android O+)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String name = getString(R.string.sync_notification_channel_name);
        String description = getString(R.string.sync_notification_channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("sync_notification_channel", name, importance);
        channel.setDescription(description);
        // Register the NotificationChannel
        mNotificationManager.createNotificationChannel(channel);
    }

    /**
     * Percent-decodes one deep-link query value as UTF-8, and plus signs become spaces, so
     * 'a%20b+c' gives 'a b c'. If decoding fails, for example on a stray percent sign, the error
     * is logged and the raw value is returned unchanged.
     */
    private String decodeUrlValue(String value) {

        String decodedValue = value;
        String formatForm = "UTF-8";
        try {
            decodedValue = URLDecoder.decode(decodedValue, formatForm);

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("FormsActivity", String.valueOf(e.getMessage()));
        }
        return decodedValue;

    }

    /**
     * Builds the drawer toggle and colours the action bar with the company colour and title. It
     * runs from refreshBackgroundView and again from updateNavBar each time the nav view model
     * publishes data, so it must tolerate repeated calls.
     */
    private void initNavBar(ZCCompanyInfo zcCompanyInfo) {
        Util.setToolBar(this, mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(zcCompanyInfo.getBaseColorInt()));
        getSupportActionBar().setTitle(zcCompanyInfo.getTitle());

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mActionBarDrawerToggle != null) {
            mDrawerLayout.removeDrawerListener(mActionBarDrawerToggle);
        }
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.nav_drawer_open, R.string.nav_drawer_closed) {
            @Override
            public void onDrawerStateChanged(int newState) {
                // newState == 2: the drawer is settling
                if (newState == 2 && !mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    // Reloading nav data reaches updateNavBar through the observer set in
                    // onCreate, which refreshes the drawer header while the drawer is not yet
                    // reported open.
                    mNavDrawerViewModel.load();
                }
            }
        };
        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
        // Swaps in a custom icon drawable built from the company info. syncState then draws it to
        // match the drawer's current state.
        CustomMenuDrawerArrowDrawable customMenuDrawableARrow = new CustomMenuDrawerArrowDrawable(zcCompanyInfo, this);
        mActionBarDrawerToggle.setDrawerArrowDrawable(customMenuDrawableARrow);
        mActionBarDrawerToggle.syncState();
    }

    /**
     * Asks for confirmation before logging out, and confirming stops the idle timer. When offline,
     * an alert shows the offline_logout message, and because mAlertConfirmation becomes 102, its
     * OK clears the token and switches user. When online, a non-cancellable sync dialog appears
     * and a logout sync starts. Declining restarts the idle timer.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.logout));
        builder.setMessage(getString(R.string.menu_logout_confirmation));
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mIdleTimeoutTimer.stopTimer();
                        if (!Util.isNetworkAvailable(FormsActivity.this.getContext())) {
                            AlertDialogFragment alertFragment = new AlertDialogFragment();
                            Bundle args = new Bundle();
                            args.putString("alert_fragment_message_key", getString(R.string.offline_logout));
                            alertFragment.setCancelable(false);
                            alertFragment.setArguments(args);
                            alertFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
                            mAlertConfirmation = 102;
                        } else {
                            DialogFragment newFragment = new SyncDialogFragment();
                            newFragment.setCancelable(false);
                            newFragment.show(getSupportFragmentManager(), "sync_dialog_fragment");
                            startLogoutSync();
                        }
                    }
                }
        );
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mIdleTimeoutTimer.startTimer();
                        dialog.cancel();
                    }
                }
        );

        AlertDialog alert = builder.show();
        alert.setOwnerActivity(FormsActivity.this);

    }

    /**
     * Stores the credentials in default preferences with commit, which writes synchronously, so
     * the sync started next reads the new values. onResume uses this for SSO users.
     */
    private void performLoginSync(String username, String password) {
        Context context = this.getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("username", username);
        editor.putString("password", password);
        editor.commit();

        syncDatabase();
    }

    /**
     * Returns the activity itself, which helper code and dialogs here use whenever they need a
     * Context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Re-applies company branding: the search bar colour, the grid background, and the toolbar or
     * drawer. It runs at the end of onCreate and after each completed sync, so new company info
     * shows up.
     */
    private void refreshBackgroundView() {
        GridView gridView = findViewById(R.id.form_grid);
        ZCCompanyInfo zcCompanyInfo = ZCCompanyInfo.getNewSharedCompanyInfo();

        FrameLayout searchView = (FrameLayout) findViewById(R.id.search_container);
        searchView.setBackgroundColor(ZCCompanyInfo.getNewSharedCompanyInfo().getBaseColorInt());

        Bitmap bitmap = null;
        boolean validBackgroundImage = false;
        try {
            // getAppBackground may throw. Any exception is logged, and the default background
            // below is used, just as when it returns null.
            bitmap = zcCompanyInfo.getAppBackground();
            if (bitmap != null) {
                validBackgroundImage = true;
                gridView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!validBackgroundImage) {
            //set default background
            gridView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_background));
        }
        // With the new settings flag, the drawer is built now and built again once the nav view
        // model delivers data. Without the flag, only a plain toolbar with the company title is
        // set up.
        if (getResources().getBoolean(R.bool.new_settings_flag)) {
            mNavDrawerViewModel.load();
            initNavBar(zcCompanyInfo);
        } else {
            Util.setToolBar(this, mToolbar);
            Util.prepareSupportActionBar(this, zcCompanyInfo.getTitle(), false);
        }
    }

    /**
     * Sizes the grid columns for the current display and refreshes the form list. It looks up the
     * user and group ids and reuses or creates the adapter. Then, depending on EMApplication's
     * close and reset flags, it detaches the adapter, reruns the forms query into a new cursor, or
     * only redraws.
     */
    private void refreshListView() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        /* Determine how many columns fit in the width of the display */

        int histWidth = (int) getResources().getDimension(R.dimen.form_grid_view_item_minimum_width);
        // The larger of the two dimensions becomes the cell width, because the minimum is replaced
        // whenever it is not above the maximum.
        int histWidthMax = (int) getResources().getDimension(R.dimen.form_grid_view_item_maximum_height);

        if (histWidth <= histWidthMax) {
            histWidth = histWidthMax;
        }

        // Integer division drops the remainder. For example, a display 1080 px wide with a 320 px
        // cell gives 3 columns, with 120 px left unused.
        int numColumns = width / histWidth;
        mFormItems.setNumColumns(numColumns);

        mFormItems.invalidateViews();

        ZCDao zcDao = new ZCDaoImpl();
        // The username is trimmed before lookup, so a stored name with surrounding spaces still
        // matches.
        long mUserId = zcDao.getUserIdByUserName(_sp.getUsername().trim());
        List<Long> groupIdList = zcDao.getAllGroupsForUserId(mUserId);
        // Joins the group ids with commas, so [4, 9] gives '4,9'. The result is spliced into both
        // IN clauses of the query below.
        String result = TextUtils.join(",", groupIdList);

        FormListAdapter adapter = (FormListAdapter) mFormItems.getAdapter();
        // A new adapter starts with no cursor. A cursor is supplied only by the reset branch
        // further down.
        if (adapter == null) {
            adapter = new FormListAdapter(this, null, mUserId, result, mPageIdsWithApiErrors);
        } else {
            adapter.setFormsWithApiErrors(mPageIdsWithApiErrors);
            adapter.setUser(mUserId, result);
        }
        mFormItems.setAdapter(adapter);
        mFormItems.setTextFilterEnabled(true);

        // Returns one row per top-level page (IS_SUB = 0) that the user may collect, either
        // directly or through a group, ordered by SORT_ORDER. ID is aliased to _id, so the
        // adapter's row ids are page ids, which the click listener turns back into ZCPage objects.
        // The subqueries count each page's top-level records by state: downloaded non-lookup
        // server records, drafts made on the device, and upload status 200, 100, or below 100 or
        // null. The user id is bound to both ? placeholders.
        String sql = "select ZCPage.ID as _id, ZCPage.Label, ZCPage.Modified_Date, ZCPage.Icon, ZCPage.Reference_ID_5, ZCPage.Is_Disabled, ZCPage.Structure_Status," + "\n" +
                "(SELECT COUNT(ID) FROM ZCDataRecord WHERE ZCDataRecord.PARENT_ID=0 AND ZCDataRecord.PAGE_ID=ZCPage.ID AND ZCDataRecord.IS_FROM_SERVER=1 AND (ZCDataRecord.IS_LOOKUP IS NULL OR ZCDataRecord.IS_LOOKUP = 0)) as Downloaded_Data_Records," + "\n" +
                "(SELECT count(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND IS_DRAFT=0 AND UPLOADSTATUS=200) as Partially_Uploaded_Records," + "\n" +
                "(SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0) as Ready_Data_Record_Count," + "\n" +
                "(SELECT count(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND IS_DRAFT=1 AND IS_FROM_SERVER=0) as Draft_Record_Count," + "\n" +
                "(SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND UPLOADSTATUS=100 AND IS_DRAFT=0) as Uploaded_Record_Count" + "\n" +
                "from ZCPage where ID in (Select Distinct t2.ID from ZCUserPage as t1, ZCPage as t2 WHERE t2.ID = t1.PAGEID AND t1.IS_COLLECT = 1 AND (t1.USERID=? OR (t1.USERID IN (" + result + ")))" +
                " union Select Distinct t3.PAGE_ID from ZCUserPage as t1, ZCPageGroup as t3 WHERE t3.GROUP_ID = t1.PAGEID AND t1.IS_COLLECT = 1 AND (t1.USERID=? OR (t1.USERID IN (" + result + ")))) and ZCPage.IS_SUB = 0 ORDER BY ZCPage.SORT_ORDER;";

        // The close flag takes precedence over reset. With neither flag set, the current cursor is
        // kept and only redrawn.
        if (EMApplication.getInstance().isCloseAdapter()) {
            mFormItems.setAdapter(null);
        } else if (EMApplication.getInstance().isResetAdapter()) {
            Cursor cursor = EMApplication.getDatabase().rawQuery(sql, new String[]{String.valueOf(mUserId), String.valueOf(mUserId)});
            adapter.changeCursor(cursor);
            adapter.notifyDataSetChanged();
        } else {
            FormListAdapter adapter1 = ((FormListAdapter) mFormItems.getAdapter());
            adapter1.notifyDataSetChanged();
        }
    }

    /**
     * Runs a SyncHandler with true as its first argument, the mode used for logout, whereas
     * syncDatabase passes false. This activity is the callback.
     */
    private void startLogoutSync() {
        mSyncHandler = new SyncHandler(true, syncViewModel, this);
        mSyncHandler.execute(this);
    }

    /**
     * Opens the tapped form; the id argument is the page id from the _id column. Disabled pages
     * are ignored, and the form's version is published to the formula engine. With structure
     * checking on, a broken page shows a toast instead of opening. After starting the next screen,
     * the listener removes itself, which blocks a second launch from a fast repeated tap until
     * onResume attaches it again.
     */
    private OnDebouncedItemClickListener mFormClickListener = new OnDebouncedItemClickListener() {

        public void onDebouncedItemClick(AdapterView<?> parent, final View view, int position, long id) {
            ZCPage thisPage = new ZCPage(id);
            thisPage.load();
            // if this page is disable, can't go into page
            if (thisPage.isDisabled()) {
                return;
            }

            try {
                if (zcFormula == null) zcFormula = ZCFormula.getInstance();
                // Sets the version as a quoted string on the formula engine's iformbuilder object.
                // For version 7, the evaluated text is iformbuilder.formVersion = '7';
                zcFormula.eval("iformbuilder.formVersion = '" + thisPage.getVersion() + "';");//adding current form version to iformbuilder variable
            } catch (Exception e) {
                // Formula errors are logged and the form still opens. Any other exception is
                // rethrown.
                if (!(e instanceof ZCFormulaException)) throw e;
                e.printStackTrace();
            }
            ZLog.d("FormsActivity", "Page status = " + thisPage.mStructureStatus);
            String pageName = thisPage.getName();
            if (pageStatusCheckOption) { // check form validation status if enabled in settings
                // A negative stored status is rejected at once. Otherwise the full structure check
                // runs, and on failure the list is also refreshed.
                if (thisPage.mStructureStatus < 0) {
                    showInvalidFormToast(pageName);
                    return;
                } else if (!thisPage.isValidPageStructure()) {
                    showInvalidFormToast(pageName);
                    refreshListView();
                    return;
                }
            }

            Intent intent;
            // Pages that allow location change open the map screen, which needs network. Offline,
            // they fall back to the plain pages screen and show a toast.
            if (thisPage.isLocationChangeAllowed()) {
                if (!Util.isNetworkAvailable(view.getContext())) {
                    intent = new Intent(view.getContext(), PagesActivity.class);
                    Util.displayToast(view.getContext(),
                            view.getResources().getString(R.string.msg_map_requires_internet));
                } else {
                    intent = new Intent(view.getContext(), PagesMapActivity.class);
                }
            } else {
                intent = new Intent(view.getContext(), PagesActivity.class);
            }

            intent.putExtra("PageId", id);
            // FormName comes from the tapped cell's label text, not from the page object.
            TextView PagenameView = (TextView) view.findViewById(R.id.form_name);
            CharSequence PagenameText = PagenameView.getText();
            intent.putExtra("FormName", PagenameText);
            startActivity(intent);
            mFormItems.setOnItemClickListener(null);
        }
    };

    /**
     * Loads each main page and stops at the first one that fails the chosen check, simple or full,
     * then shows or hides the invalid-form banner. For example, with three pages where the second
     * fails, pageValidStatus becomes false and the third page is never loaded.
     */
    private void checkFormValidStatus(boolean isSimpleCheck) {
        ZCPage[] zcForms = ZCPage.getMainPages();
        if (zcForms.length > 0) {
            for (ZCPage page : zcForms) {
                page.load();
                if (isSimpleCheck) {
                    if (!page.isValidPageStructureSimpleCheck()) {
                        pageValidStatus = false;
                        break;
                    } else {
                        pageValidStatus = true;
                    }
                } else {
                    if (!page.isValidPageStructure()) {
                        pageValidStatus = false;
                        break;
                    } else {
                        pageValidStatus = true;
                    }
                }
            }
        }
        if (!pageValidStatus) {
            formInvalidTextView.setVisibility(View.VISIBLE);
        } else {
            formInvalidTextView.setVisibility(View.GONE);
        }

    }

    /**
     * Closes the adapter's cursor if there is one. It accepts null, so callers can pass
     * getAdapter() directly.
     */
    private void closeCursor(FormListAdapter adapter) {
        if (adapter == null) {
            return;
        }
        Cursor cursor = adapter.getCursor();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Rebuilds the database indexes off the main thread. It keeps the progress dialog passed to
     * execute so that onPostExecute, back on the main thread, can dismiss it and show a success
     * alert owned by the same activity. Without a dialog, nothing is shown afterwards.
     */
    private class DatabaseIndexUpdateHandler extends AsyncTask<AlertDialog, Void, Void> {
        private AlertDialog mProcessAlertDialog = null;

        @Override
        protected Void doInBackground(AlertDialog... params) {
            if (params.length > 0) {
                mProcessAlertDialog = params[0];
            }
            EMApplication.getDatabaseHelper().indexDatabase();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mProcessAlertDialog == null) return;

            Context context = mProcessAlertDialog.getContext();
            Activity ownerActivity = mProcessAlertDialog.getOwnerActivity();
            mProcessAlertDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setTitle(getResources().getString(R.string.database_indexing_upgrade_popup_title));
            builder.setMessage(getResources().getString(R.string.database_indexing_upgrade_popup_successful));
            String ok = getContext().getString(R.string.ok);
            builder.setPositiveButton(ok, null);
            AlertDialog alert = builder.show();
            alert.setOwnerActivity(ownerActivity);
        }
    }

    /**
     * Wires the screen in a fixed order: open the database if needed, load preference defaults,
     * set up the server proxy, start the heartbeat and view models, pick a notification manager,
     * and handle launch extras. It then runs the SSO permission checks, the optional form
     * validation and deep-link parsing, and finally brands the background. LiveData observers fire
     * only once the activity is started, so mFormItems is assigned before they can reach
     * refreshListView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form_list);
        // Later steps query the database, so it is opened here if no helper exists yet.
        if (EMApplication.getDatabaseHelper() == null) {
            EMApplication.getInstance().openDatabase(true);
        }

        permissionHelper = new PermissionHelper();
        permissionHelper.setActivity(this);

        mToolbar = findViewById(R.id.toolbar);
        mSwipeRefreshLayout = findViewById(R.id.swipe__refresh_forms_list);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncDatabase();
            }
        });
        // Passing true re-reads the XML defaults even if they were applied before, without
        // overwriting values the user has already set.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_advanced, true);
        _sp = ServerProxy.getInstance();

        String defaultSrverName = getResources().getString(R.string.default_server_name);
        String serverName = PreferenceManager.getDefaultSharedPreferences(this).getString("serverName", defaultSrverName);
        _sp.setServerName(serverName);

        String username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");

        // Starts the heartbeat for the stored username. finish() stops it.
        syncViewModel.startHeartbeat(username, RepositoriesObject.INSTANCE);
        NavDrawerViewModelFactory navDrawerViewModelFactory = new NavDrawerViewModelFactory(RepositoriesObject.INSTANCE, username);
        mNavDrawerViewModel = new ViewModelProvider(this, navDrawerViewModelFactory).get(NavDrawerViewModel.class);
        // Each nav data emission rebuilds the drawer header and toggle through updateNavBar.
        mNavDrawerViewModel.getNavData().observe(this, pair ->
                updateNavBar(username, pair.getFirst(), pair.getSecond()));
        FormsViewModelFactory formsViewModelFactory = new FormsViewModelFactory(RepositoriesObject.INSTANCE);
        mFormsViewModel = new ViewModelProvider(this, formsViewModelFactory).get(FormsViewModel.class);
        // Whenever the set of pages with API errors changes, the stored list is replaced and the
        // grid refreshed to mark those pages.
        mFormsViewModel.getErrorPageIds().observe(this, formsWithApiErrors -> {
            mPageIdsWithApiErrors = formsWithApiErrors;
            refreshListView();
        });
        String password;
        // The password source depends on EMApplication.isAppEs: the preferences value when it is
        // false, the last good password from EMApplication when it is true.
        if (!EMApplication.isAppEs()) {
            password = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
        } else {
            password = EMApplication.getInstance().getLastGoodPassword();
        }
        _sp.setUsername(username);
        _sp.setPassword(password);

        // getSystemService(Class) exists only from API 23, so older versions look the service up
        // by its string name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            mNotificationManager = getSystemService(NotificationManager.class);
        }

        Intent intent = getIntent();
        // A logged_into_app extra set to true triggers an immediate sync.
        if (intent.hasExtra("logged_into_app")) {
            boolean sync = intent.getBooleanExtra("logged_into_app", false);
            if (sync) {
                syncDatabase();
            }
        }

        if (getIntent().getExtras() != null) {
            // A Notification extra is passed on as the alert text of GcmAlertDialog.
            String values = getIntent().getExtras().getString("Notification");
            if (values != null) {
                Intent newIntent = new Intent(this, GcmAlertDialog.class);
                newIntent.putExtra("alert", values);
                startActivity(newIntent);
            }
        }

        zcFormula = ZCFormula.getInstance();


        mIsSso = getResources().getBoolean(R.bool.prefs_sso_flag);
        if (mIsSso) {
            // Every listed permission is checked. If any is missing, the whole list is requested
            // at once.
            final String[] PERMISSIONS = new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS,

            };
            for (String permission : PERMISSIONS) {
                // A new helper is created for each permission. The one left after the loop is the
                // one that gets configured and asked to request.
                permissionHelper = new PermissionHelper();
                permissionHelper.setActivity(this);
                if (!permissionHelper.isPermissionGrant(permission)) {
                    permissionCheckProcessBreak = true;
                }
            }
            if (permissionCheckProcessBreak) {
                permissionHelper.setPermissions(PERMISSIONS);
                permissionHelper.setCallback(new PermissionHelper.PermissionCheckCallback() {
                    @Override
                    public void onRequest() {
                        Log.d("FormsActivity", "call back onRequest permission: " + Arrays.toString(PERMISSIONS));
                    }

                    @Override
                    public void onGranted() {
                    }
                });
                permissionHelper.checkPermission();
            }

            // Runs even while permissions are still pending, so the device id is set up whether or
            // not READ_PHONE_STATE is granted.
            updatePermissionData();

        }

        ErrorReporter.getInstance().init(this.getApplicationContext());

        formInvalidTextView = findViewById(R.id.form_invalid_textview);
        // Structure validation needs both the user preference and the build resource to be on.
        pageStatusCheckOption = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("validateFormStructure", false) && getResources().getBoolean(R.bool.prefs_form_validation);
        if (pageStatusCheckOption) {//check form validation if enabled in settings
            checkFormValidStatus(false);
        }

        Intent intent1 = getIntent();
        Uri uriData = intent1.getData();

        if (uriData != null) {
            URLActionStatus = true;
            String[] data = uriData.toString().split("://\\?");
            if (data.length == 2) {
                startURLActivity(data, URLActionStatus);
            }

        } else {
            URLActionStatus = false;
        }

        sActive = true;
        mFormItems = (GridView) findViewById(R.id.form_grid);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        refreshBackgroundView();

    }

    /**
     * Turns a deep link's query text into an intent for PagesActivity. Pairs are split on '&' and
     * then '='. Only pairs with exactly one '=' are kept, keys are lower-cased and values
     * URL-decoded. Without a numeric pageid nothing starts. For example,
     * 'PageId=42&action=edit&recordId=7' opens page 42 with RecordId set to the local id of server
     * record 7.
     */
    private void startURLActivity(String[] params, boolean URLStatus) {
        String[] arrayOfParams = params[1].split("&"); // create string arrays
        HashMap<String, String> URLData = new HashMap<>();
        for (String s : arrayOfParams) {
            String[] v = s.split("=");
            if (v.length == 2) {
                String key = v[0].toLowerCase();
                String value = v[1];
                value = decodeUrlValue(value);
                URLData.put(key, value);
            }
        }

        ZLog.d("FormsActivity", "URL data to string array = " + Arrays.toString(arrayOfParams));

        Intent startUrlIntent = new Intent(this, PagesActivity.class);

        String temp = URLData.get("pageid");
        Long PageId;
        try {
            // A missing pageid reaches parseLong as null, which also throws NumberFormatException,
            // so both the missing and the malformed case end here.
            PageId = Long.parseLong(temp);
        } catch (NumberFormatException e) {
            ZLog.d("FormsActivity", "URL data has no valid pageid");
            return;
        }
        startUrlIntent.putExtra("PageId", PageId);
        startUrlIntent.putExtra("URLActionStatus", URLStatus);
        // Counts the raw pieces, including any dropped for bad format. An action is read only when
        // at least three pieces were given.
        if (arrayOfParams.length >= 3) {

            String action = URLData.get("action");

            if (action != null) {
                switch (action) {
                    case "edit":
                        String recordIdNumber = URLData.get("recordid");
                        long intRecordID;
                        try {
                            intRecordID = Long.parseLong(recordIdNumber);
                        } catch (NumberFormatException e) {
                            ZLog.d("FormsActivity", "URL data has no valid recordid");
                            return;
                        }
                        // The link carries the server's record id, which is mapped here to the
                        // local record id within that page.
                        long recordID = ZCDataRecord.getRecordIdWithServerId(intRecordID, PageId);
                        startUrlIntent.putExtra("RecordId", recordID);
                        break;
                    default:
                        // Any action other than edit passes -999 as RecordId.
                        long recordID1 = -999;
                        startUrlIntent.putExtra("RecordId", recordID1);
                        break;
                }
                // The full decoded key-value map travels with the intent only when an action was
                // given.
                startUrlIntent.putExtra("URLValue", URLData);
            }
        }
        startActivity(startUrlIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshListView();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_form_list_action, menu);
        // Without the drawer of the new settings, the menu leads to the settings screen.
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ZLog.d("FormsActivity", "iForm app onDestroy");
        if (mNotificationManager != null) {
            mNotificationManager.cancel(mNotificationId);
        }
        if (mTemperatureProbeFlag) {
            btHelper.setIsConnected(false);
            btHelper.doUnbindService();
        }
        super.onDestroy();
        closeCursor((FormListAdapter) mFormItems.getAdapter());
    }

    @Override
    public void onDialogClosed(boolean syncPerformed, String message) {
        super.onDialogClosed(syncPerformed, message);
        mFormsViewModel.getPagesWithApiErrors();
        refreshListView();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.nav_account) {
            Intent intent = new Intent(this, AccountActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.nav_settings) {
            Intent intent = new Intent(this, com.dalledor.apps.iform.core.settings.SettingsActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.nav_support) {
            Intent intent = new Intent(this, SupportTroubleshootingActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.nav_external_hardware) {
            Intent intent = new Intent(this, ExternalHardwareActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.nav_logout) {
            logout();
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            ZLog.d("FormsActivity", "intent is caught and here is intent data  = " + intent.getData().toString());

            Uri uriData = intent.getData();
            if (uriData != null) {
                URLActionStatus = true;
                String[] data = uriData.toString().split("://\\?");
                if (data.length == 2) {
                    startURLActivity(data, URLActionStatus);
                }
            } else {
                URLActionStatus = false;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.activity_form_list_action_sync) {
            syncDatabase();
            // This will pre-empt the hide of the swipe refresh indicator when a sync is complete, so it needs
            // to be explicitly hidden when sync is complete or cancelled.
            mSwipeRefreshLayout.setRefreshing(true);
            return true;
        }
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        mFormsViewModel.cancelValidation();
        mIsActivityRunning = false;
        if (mSyncHandler != null && mSyncHandler.getStatus() == AsyncTask.Status.RUNNING) {
            if (mNotificationManager != null && mNotificationBuilder != null) {
                mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
            }
        }
        super.onPause();
        LocationHelper.getInstance().stopUpdatingLocation();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.new_settings_flag)) {
            mActionBarDrawerToggle.syncState();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String username = preferences.getString("username", "");
        String serverName = preferences.getString("serverName", "");

        if (username != null && username.length() > 0) {
            if (preferences.getBoolean("syncOnStart", true) && !URLActionStatus) {
                syncDatabase();
            } else {
                validateDatabaseIndex();
            }
        }

        ZLog.setDeveloper(getResources().getBoolean(R.bool.prefs_log_flag));

        mTemperatureProbeFlag = getResources().getBoolean(R.bool.prefs_temperature_flag);
        // Rebinds the temperature probe service: unbind, bind, then connect, with 1 ms pauses
        // between the steps.
        if (mTemperatureProbeFlag) {
            btHelper = BlueThermHelper.getInstance();
            btHelper.setIsConnected(false);
            try {
                btHelper.doUnbindService();
                Thread.sleep(1);
                btHelper.doBindService();
                Thread.sleep(1);
                btHelper.connect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HashMap<Integer, Integer> menuItems = new HashMap<>();
        menuItems.put(R.id.activity_form_list_action_sync, R.drawable.ic_sync_white_32dp);
        Util.prepareActionBarMenuItems(FormsActivity.this, menu, menuItems);

        boolean shouldShowSync = getResources().getBoolean(R.bool.menu_forms_activity_should_show_sync);
        boolean shouldShowSettings = getResources().getBoolean(R.bool.menu_forms_activity_should_show_settings);
        menu.findItem(R.id.activity_form_list_action_sync).setVisible(shouldShowSync);
        menu.findItem(MENU_SETTINGS).setVisible(shouldShowSettings
                && !getResources().getBoolean(R.bool.new_settings_flag));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        final FormListAdapter adapter = (FormListAdapter) mFormItems.getAdapter();
        final TextView textView = findViewById(R.id.tv_no_forms_found);
        adapter.getFilter().filter(query, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int i) {
                if (adapter.getCursor().getCount() == 0) {
                    textView.setVisibility(View.VISIBLE);
                    mFormItems.setVisibility(View.INVISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                    mFormItems.setVisibility(View.VISIBLE);
                }
            }
        });
        adapter.notifyDataSetChanged();

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String arg0) {
        return false;
    }

    @Override
    public void onRemoteWipe(String warning) {
        super.onRemoteWipe(warning);
        mShouldRemoteWipe = true;
        mAlertConfirmation = 102;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        ZLog.d("FormsActivity", "onRequestPermissionsResult = " + Arrays.toString(permissions) + " request code = " + requestCode + " grantResults = " + Arrays.toString(grantResults));

        switch (requestCode) {

            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ZLog.d("FormsActivity", "Grant permission successfully");
                } else {

                    ZLog.d("FormsActivity", "Grant permission unsuccessfully");
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFormsViewModel.getPagesWithApiErrors();
        mNavDrawerViewModel.load();
        SearchView searchView = (SearchView) findViewById(R.id.searchview);
        // The search plate is a framework view found by its resource name. Clearing its background
        // lets the container's company colour show through.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);
        searchView.setOnQueryTextListener(this);
        searchView.setIconified(true);
        searchView.clearFocus();
        searchView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchView.setIconified(false);

            }
        });
        FrameLayout mSearchContainer = (FrameLayout) findViewById(R.id.search_container);
        mSearchContainer.setBackgroundColor(ZCCompanyInfo.getNewSharedCompanyInfo().getBaseColorInt());
        // Re-attaches the click listener that the form click handler removed when it opened a
        // form.
        mFormItems.setOnItemClickListener(mFormClickListener);

        updatePermissionData();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // if use is sso_login, need re-sync when the app is in onResume.
        if (_sp.getSsoFlag() && preferences.getBoolean("syncOnStart", true)) {
            // If the proxy has no password, it is restored from preferences, or from EMApplication
            // when isAppEs is true, before the sync uses it.
            String password = _sp.getPassword();
            if (password == null) {
                if (!EMApplication.isAppEs()) {
                    password = preferences.getString("password", "");
                    _sp.setPassword(password);
                } else {
                    password = EMApplication.getInstance().getLastGoodPassword();
                    _sp.setPassword(password);
                }
            } else {
                password = _sp.getPassword();
            }
            performLoginSync(_sp.getUsername(), password);
        }

        mIsActivityRunning = true;
        if (mNotificationManager != null) {
            mNotificationManager.cancel(mNotificationId);
        }

        SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(this);
        String username = preferences2.getString("username", "");

        // The grid is refreshed only when a user is stored and EMApplication has either no user or
        // that same user.
        if (username != null && username.length() > 0 &&
                (EMApplication.getUserName() == null ||
                        EMApplication.getUserName().equals(username))) {
            refreshListView();

            //If there are no forms, or there are data records that need to be uploaded, then
            //we'll do a sync.
            if (preferences2.getBoolean("autoSync", true)) {
                FormListAdapter adapter = (FormListAdapter) mFormItems.getAdapter();
                // Syncs when the list came up empty or when any record is waiting for upload.
                if (adapter != null &&
                        (adapter.getCount() == 0 || ZCDataRecord.getUploadDataRecords().length > 0)) {
                    syncDatabase();
                }
            }
        }
        if (mTemperatureProbeFlag) {
            btHelper.setPageLevel(false);
        }

        // Recomputed here so that a settings change made while away takes effect: off hides the
        // banner, on refreshes the grid. The click listener reads the stored value.
        boolean stoppedValidationSetting = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("validateFormStructure", false) && getResources().getBoolean(R.bool.prefs_form_validation);
        if (!stoppedValidationSetting) {
            if(formInvalidTextView.getVisibility() == View.VISIBLE) {
                formInvalidTextView.setVisibility(View.GONE);
            }
        } else {
            refreshListView();
        }
        pageStatusCheckOption = stoppedValidationSetting;
    }


    @Override
    public void cancelSync() {
        SyncDialogFragment syncDialogFragment = (SyncDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("sync_dialog_fragment");

        if (syncDialogFragment != null) {
            syncDialogFragment.setMessage(getString(R.string.cancel_sync));
        }

        if (mSyncHandler != null) {
            mSyncHandler.cancel(true);
        }

    }

    @Override
    public void finish() {
        Heartbeat.INSTANCE.stop();
        super.finish();
    }

    @Override
    protected void handleSsoEvent(boolean wipeDatabase) {
        super.handleSsoEvent(wipeDatabase);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Finishes a successful logout. It appends the success line to the caller's messages list, so
     * that list must not be null, and builds a report with one message per line. It then signs out
     * locally and shows the report, whose OK opens LoginActivity and finishes this screen.
     */
    public void logoutCompleted(ArrayList<String> messages, ArrayList<String> errors) {
        messages.add(getString(R.string.logout_success));
        StringBuilder builder = new StringBuilder();
        for (String message : messages) {
            builder.append(message).append("\n");
        }

        mLogoutHandler = null;
        // The cursor is closed and the adapter removed before closeDatabase runs, so the grid does
        // not read from a closed database.
        closeCursor((FormListAdapter) mFormItems.getAdapter());
        mFormItems.setAdapter(null);

        Context context = getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("username");
        editor.remove("password");
        editor.putBoolean("signedIn", false);
        // commit writes synchronously, so the login screen opened afterwards sees the cleared
        // credentials and the signed-out flag.
        editor.commit();
        syncViewModel.clearStoredAccessToken();
        EMApplication.getInstance().closeDatabase();

        // go to login page
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Context context = getContext();
                        Intent loginIntent = new Intent(FormsActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                        FormsActivity.this.finish();
                    }
                };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.report));
        dialogBuilder.setMessage(builder);
        dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), okListener);
        AlertDialog errorReportDialog = dialogBuilder.show();
        errorReportDialog.setOwnerActivity(FormsActivity.this);
    }

    @Override
    public void onAlertDialogOk() {
        switch (mAlertConfirmation) {
            case 102: {
                syncViewModel.clearStoredAccessToken();
                Util.switchUser(this);
                break;
            }
            case 101: {
                mIdleTimeoutTimer.startTimer();
            }
        }

    }

    @Override
    public void onAlertDialogCancel() {
        // Restart the idle timer when the alert is cancelled.
        mIdleTimeoutTimer.startTimer();
    }

    @Override
    public void performLogout(ArrayList<String> messages) {
        syncViewModel.logoutApi(_sp.getUsername(), _sp.getUnencryptedPassword(), "https://" + _sp.getServerName(),
                new LogoutParams(_sp.getDeviceId(), null, null), messages);
    }

    @Override
    protected void logoutSyncError(ArrayList<String> messages, ArrayList<SyncMessage> errors) {
        super.logoutSyncError(messages, errors);
        mLogoutHandler = null;
        mAlertConfirmation = 102;
    }

    /**
     * Handles a failed logout call: clears the access token and dismisses the sync dialog. Unless
     * a remote wipe is under way, it then shows a non-cancellable alert with the handled server
     * message and a credentials hint. Its go-to-login button switches user through
     * mAlertConfirmation 102.
     */
    public void logoutError(String message) {
        syncViewModel.clearStoredAccessToken();
        mLogoutHandler = null;
        mLogoutHandler = null;

        SyncDialogFragment syncDialogFragment = (SyncDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("sync_dialog_fragment");

        if (syncDialogFragment != null) {
            syncDialogFragment.dismiss();
        }

        if (mShouldRemoteWipe) return;

        ServerResponseHandler responseHandler = new ServerResponseHandler();
        message = responseHandler.handleResponse(message);
        message = message + "\n" + "\n" + getResources().getString(R.string.check_credentials);

        AlertDialogFragment alertFragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("pos_button_text_key", getString(R.string.go_to_login));
        args.putString("alert_fragment_message_key", message);
        alertFragment.setCancelable(false);
        alertFragment.setArguments(args);
        alertFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
        mAlertConfirmation = 102;
    }

    @Override
    public void apiLogoutCompleted(ArrayList<String> messages) {
        logoutCompleted(messages, null);
    }

    @Override
    public void apiLogoutError(String message) {
        logoutError(message);
    }

    @Override
    public void syncCancelled(ArrayList<SyncMessage> errors) {
        super.syncCancelled(errors);
        mSwipeRefreshLayout.setRefreshing(false);
        mFormsViewModel.getPagesWithApiErrors();
        refreshListView();
        validateDatabaseIndex();
        mSyncHandler = null;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mAlertConfirmation = 101;
    }

    @Override
    public void syncCompleted(ArrayList<String> messages, ArrayList<SyncMessage> errors) {

        SyncDialogFragment syncDialogFragment = (SyncDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("sync_dialog_fragment");

        if (syncDialogFragment != null) {
            syncDialogFragment.dismiss();
        }
        mFormsViewModel.getPagesWithApiErrors();
        if (pageStatusCheckOption) {
            checkFormValidStatus(false);
        }

        mSyncHandler = null;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Dropping the builder stops updateSyncStatus and onPause from posting the in-progress
        // notification once the sync has ended.
        mNotificationBuilder = null;

        // Cancel the ongoing sync notification.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(mNotificationId);
        }

        // If there were any warnings, alert the user.
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // make sure database is indexed
                        validateDatabaseIndex();

                        // Start our idle timer
                        mIdleTimeoutTimer.stopTimer();
                        createTimer();
                        mIdleTimeoutTimer.startTimer();
                    }
                };

        // Errors take precedence. If there are any, only the sync report is shown, and messages
        // appear only when there are no errors.
        if (errors != null && errors.size() > 0) {
            showSyncReportDialog(errors);
        } else if (messages != null && messages.size() > 0) {
            int count = 0;
            StringBuilder builder = new StringBuilder();
            // Joins messages with newlines between them but not after the last one, so ['Done', '2
            // uploaded'] gives 'Done\n2 uploaded'.
            while (count < messages.size()) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(messages.get(count));
                count++;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FormsActivity.this);

            dialogBuilder.setTitle(getContext().getString(R.string.report));
            dialogBuilder.setMessage(builder.toString());
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(getContext().getString(R.string.ok), okListener);
            AlertDialog errorReportDialog = dialogBuilder.show();
            errorReportDialog.setOwnerActivity(this);
        }

        refreshBackgroundView();
        refreshListView();
        try {
            // update iBuilder variables
            zcFormula.updateIformbuilderVariables();
        } catch (Exception e) {
            // A formula update failure is only logged, so the rest of the completion still runs.
            Log.e("FormsActivity", e.getMessage());
        }
        if (!mIsActivityRunning) {
            // The activity is in the background, so notify the user that the sync has finished.
            String notificationMessage = getContext().getString(R.string.synchronize_notification_finished_message);
            mNotificationBuilder = new NotificationCompat.Builder(this, "sync_notification_channel");
            mNotificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            mNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
            // The finished notification uses the same id and replaces the in-progress one. Tapping
            // it returns to the existing screen through CLEAR_TOP and SINGLE_TOP.
            mNotificationBuilder.setOngoing(true);
            mNotificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            mNotificationBuilder.setOnlyAlertOnce(true);
            mNotificationBuilder.setContentText(notificationMessage);
            Intent intent = new Intent(this, FormsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            mNotificationBuilder.setContentIntent(pendingIntent);

            if (mNotificationManager != null) {
                mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
            }
        }
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = appPreferences.edit();
        // Records that at least one sync has completed.
        editor.putBoolean("isFirstTime", false);
        editor.commit();

        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void updateSyncStatus(String status) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(status);
        }
        if (mNotificationBuilder != null) {
            mNotificationBuilder.setContentText(status);
            if (mNotificationManager != null && !mIsActivityRunning) {
                mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
            }
        }
        SyncDialogFragment syncDialogFragment = (SyncDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("sync_dialog_fragment");

        if (syncDialogFragment != null) {
            syncDialogFragment.setMessage(status);
        }
    }

    /**
     * The form name is followed by a space and the broken-form text.
     */
    private void showInvalidFormToast(String formName) {
        String brokenFormMessage = " " + getString(R.string.broken_form_message);
        Util.displayToast(FormsActivity.this, formName + brokenFormMessage);
    }

    /**
     * Starts a normal sync unless one is already running. It first cancels form validation and
     * stops the idle timer, then shows a non-cancellable sync dialog, whose cancel goes through
     * cancelSync. It records the username and server for error reports, prepares the progress
     * notification without posting it, and finally runs the task with this activity as its
     * callback.
     */
    private void syncDatabase() {

        // Cancel the form validation pass if it's in progress so that it doesn't conflict with the sync operation.
        mFormsViewModel.cancelValidation();
        mIdleTimeoutTimer.stopTimer();

        if (mSyncHandler != null && mSyncHandler.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        mSyncHandler = new SyncHandler(false, syncViewModel, this);

        DialogFragment newFragment = new SyncDialogFragment();
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(), "sync_dialog_fragment");

        SharedPreferences syncPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // For SSO, the username comes from the proxy rather than from preferences.
        if (_sp.getSsoFlag()) {
            ErrorReporter.getInstance().addCustomTraceData("Username", _sp.getUsername());
        } else {
            ErrorReporter.getInstance().addCustomTraceData("Username", syncPrefs.getString("username", ""));
        }
        ErrorReporter.getInstance().addCustomTraceData("Server", syncPrefs.getString("serverName", ""));

        // On Android O and later, the channel must exist before a notification on it is posted.
        // The builder below uses the same channel id.
        createNotificationChannel();

        mNotificationBuilder = new NotificationCompat.Builder(this, "sync_notification_channel");
        mNotificationBuilder.setContentTitle(getResources().getString(R.string.synchronize_popup_title));
        mNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
        // A max of zero with indeterminate set to true gives a spinning progress bar with no fixed
        // length.
        mNotificationBuilder.setProgress(0, 0, true);
        mNotificationBuilder.setOngoing(true);
        mNotificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mNotificationBuilder.setOnlyAlertOnce(true);
        Intent intent = new Intent(this, FormsActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to this screen if it is already on the stack instead
        // of stacking a new copy. FLAG_IMMUTABLE stops the pending intent from being modified by
        // whoever fires it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        mNotificationBuilder.setContentIntent(pendingIntent);

        mSyncHandler.execute(this);
    }

    /**
     * Fills the drawer each time nav data arrives. It rebuilds the toggle, colours the status bar
     * and header, shows the username and last sync time, and puts the app version in the footer.
     */
    private void updateNavBar(String decodedUsername, ZCUser zcForms, ZCCompanyInfo zcCompanyInfo) {
        initNavBar(zcCompanyInfo);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(zcCompanyInfo.getBaseColorInt());
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        //allow icons
        navigationView.setItemIconTintList(null);
        View headerView = navigationView.getHeaderView(0);

        headerView.setBackgroundColor(zcCompanyInfo.getBaseColorInt());
        TextView usernameText = (TextView) headerView.findViewById(R.id.tv_nav_header_username);
        usernameText.setTextColor(zcCompanyInfo.getTopTextColorInt());
        usernameText.setText(decodedUsername);
        // The last sync time is read from the last-sync preference file, keyed by the user's
        // primary key as a string.
        String lastSyncValue = RepositoriesObject.INSTANCE
                .getSharedPreferenceRepository(Constants.PREFERENCE_FILE_LAST_SYNC_TIME)
                .getString(String.valueOf(zcForms.getPrimaryKey()));
        TextView lastSyncView = (TextView) headerView.findViewById(R.id.tv_nav_header_last_sync_value);
        lastSyncView.setTextColor(zcCompanyInfo.getTopTextColorInt());
        String lastSyncText = getString(R.string.concat_two_strings_with_space, getString(R.string.nav_header_last_sync_title), lastSyncValue);
        lastSyncView.setText(lastSyncText);

        Menu menu = navigationView.getMenu();
        MenuItem item = menu.findItem(R.id.nav_footer);
        TextView versionText = item.getActionView().findViewById(R.id.nav_footer_version);
        String navFooterVersion = getString(R.string.nav_footer_v);
        String iformVersion = Util.getVersion(this);
        String navFooterText = getString(R.string.concat_two_strings_no_space, navFooterVersion, iformVersion);
        versionText.setText(navFooterText);
    }

    /**
     * Checks, once per stored username per process, whether the database indexes are current, and
     * offers to rebuild them if they are not. For example, after a check for user a, later calls
     * for a return at once, while switching to user b runs the check again.
     */
    private void validateDatabaseIndex() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String username = preferences.getString("username", "");
        if (sLastDatabaseIndexCheckUsername.equals(username)) {
            return;
        }

        sLastDatabaseIndexCheckUsername = username;
        boolean isIndexUpdated = EMApplication.getDatabaseHelper().isDatabaseIndexUpdated();
        if (!isIndexUpdated) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(getResources().getString(R.string.database_indexing_upgrade_popup_title));
            builder.setMessage(getResources().getString(R.string.database_indexing_upgrade_popup_message));
            // The button added through setNegativeButton is the one that starts indexing: it opens
            // a non-cancellable progress dialog and hands it to DatabaseIndexUpdateHandler. The
            // button added through setPositiveButton only closes the prompt.
            builder.setNegativeButton(getResources().getString(R.string.database_indexing_upgrade_popup_positive_button_title),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            View dialogView = LayoutInflater.from(FormsActivity.this).inflate(R.layout.dialog_index_update, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(FormsActivity.this);
                            builder.setCancelable(false);
                            builder.setTitle(getResources().getString(R.string.database_indexing_upgrade_popup_title));
                            builder.setView(dialogView);
                            AlertDialog dialog2 = builder.show();
                            dialog2.setOwnerActivity(FormsActivity.this);
                            new DatabaseIndexUpdateHandler().execute(dialog2);
                        }
                    }
            );
            builder.setPositiveButton(getResources().getString(R.string.cancel_button),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );
            AlertDialog alert = builder.show();
            alert.setOwnerActivity(FormsActivity.this);
        }
    }

    /**
     * Starts a location fix if coarse location is granted and no location is known yet. It also
     * sets up the device id in the mode that matches READ_PHONE_STATE. It does nothing until
     * onCreate has created the permission helper.
     */
    private void updatePermissionData() {
        if (permissionHelper == null) return;
        if (permissionHelper.isPermissionGrant(Manifest.permission.ACCESS_COARSE_LOCATION) && LocationHelper.getInstance().getLocation() == null) {
            LocationHelper.getInstance().locate(false);
        }
        if (permissionHelper.isPermissionGrant(Manifest.permission.READ_PHONE_STATE)) {
            _sp.initialDeviceIdWithPermission();
        } else {
            _sp.initialDeviceIdWithoutPermission();
        }
    }
}
