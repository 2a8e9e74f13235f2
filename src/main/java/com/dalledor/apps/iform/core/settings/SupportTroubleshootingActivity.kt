/*
 * Hosts the support and troubleshooting settings screen and turns each item tap into an action:
 * opening help or support pages in a Custom Tab, uploading, emptying or downloading the database,
 * or sending feedback. A tap goes from the nested preference fragment through onSupportItemClick
 * to the view model. The view model's supportItemKey event then comes back to an observer in
 * onCreate, which picks the action. Each alert records a code in alertConfirmation, and the OK
 * callback hands that code to the view model, whose alertConfirmation event decides whether to
 * empty the database or just restart the idle timer. A database upload runs in a separate service
 * after a password check, and the service reports progress and its result back to mReceiver by
 * broadcast.
 */
package com.dalledor.apps.iform.core.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.webkit.URLUtil
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.NetworkStatusChecker
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.activities.S3SelectDownloadActivity
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment
import com.dalledor.apps.iform.core.dialogFragments.UploadDbDialogFragment
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback
import com.dalledor.apps.iform.core.interfaces.UploadDbDialogCallback
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.services.DbUploadIntentService
import com.dalledor.apps.iform.core.util.Util

import java.io.File

/**
 * Receives preference taps, the upload dialog's password submission and alert OK/Cancel clicks,
 * and routes each back into this activity's own handling.
 */
class SupportTroubleshootingActivity : IdleTimeoutActivity(),
        SupportItemClickListener,
        UploadDbDialogCallback,
        AlertDialogCallback {

    /**
     * Set in onCreate through the factory; reading it before onCreate throws because it is
     * lateinit.
     */
    lateinit var viewModel: SupportTroubleshootingViewModel

    // Receiver for receiving db upload callback asynchronously
    private val mReceiver = object : BroadcastReceiver() {
        // Handles two actions: MESSAGE_CALLBACK updates the progress text, and RETURN_CALLBACK
        // ends the upload and shows a report. Any other action is ignored.
        override fun onReceive(context: Context, intent: Intent) {

            // This is the tag under which onPasswordSubmit shows the dialog; the lookup gives null
            // if that dialog is not attached.
            val syncProgressDialog = supportFragmentManager.findFragmentByTag(
                    "sync_dialog_fragment") as SyncDialogFragment?

            if (intent.action != null && intent.action == "com.dalledor.app.iform.core.DbUploadIntentService.MESSAGE_CALLBACK") {
                val message = intent.getStringExtra("extra_message_from_upload_service")
                // Relies on the sync dialog having been shown before the service was started in
                // onPasswordSubmit.
                syncProgressDialog!!.setMessage(message)
            } else if (intent.action != null && intent.action == "com.dalledor.app.iform.core.DbUploadIntentService.RETURN_CALLBACK") {
                // Whatever text the service puts in this extra becomes the body of the report
                // alert.
                val exceptionMessage = intent.getStringExtra("extra_exception_message_from_upload_service")

                // Dismiss the sync dialog
                syncProgressDialog?.dismissAllowingStateLoss()

                val alertDialogFragment = AlertDialogFragment()
                val bundle = Bundle()
                bundle.putString("alert_fragment_title_key",getString(R.string.report))
                bundle.putString("alert_fragment_message_key", exceptionMessage)
                bundle.putBoolean("show_cancel_button_key", false)
                alertDialogFragment.arguments = bundle
                // commitAllowingStateLoss is used because the broadcast can arrive after
                // onSaveInstanceState while the activity is in the background, where a plain
                // commit throws IllegalStateException.
                supportFragmentManager.beginTransaction()
                        .add(alertDialogFragment, "alert_dialog_fragment")
                        .commitAllowingStateLoss()
                // With code 106, tapping OK on the report restarts the idle timer through the
                // alertConfirmation observer.
                alertConfirmation = 106
            }
        }
    }

    /**
     * -1 means no alert code is pending. The value is saved and restored across recreation, so OK
     * on a restored dialog still routes to the right action.
     */
    private var alertConfirmation = -1

    /**
     * Only asks for confirmation and deletes nothing. Code 100 sends OK to
     * viewModel.emptyDatabase(), whose outcome arrives through emptyDbStatus.
     */
    private fun emptyDatabase() {
        val alertDialogFragment = AlertDialogFragment()
        val bundle = Bundle(3)
        bundle.putString("alert_fragment_title_key", getString(R.string.warning))
        bundle.putCharSequence("alert_fragment_message_key", getString(R.string.clear_database_message))
        bundle.putString("pos_button_text_key", getString(R.string.empty_database))
        alertDialogFragment.arguments = bundle
        alertDialogFragment.show(supportFragmentManager, "alert_dialog_fragment")
        alertConfirmation = 100
    }

    /**
     * When online, a valid web faqUrl opens in a Custom Tab and any other faqUrl is opened as a
     * local file. When offline, faqUrl is opened if it names an existing file, otherwise
     * faqFilePath is used, otherwise a toast is shown. A null faqUrl falls back to
     * R.string.faq_url in both cases. Example: offline with a web faqUrl, File(faqUrl) does not
     * exist, so faqFilePath is opened if it is set.
     */
    private fun openHelpCenterLink(companyInfo: ZCCompanyInfo, builder: CustomTabsIntent.Builder) {
        var intent = Intent(Intent.ACTION_VIEW)
        val helpCenter = companyInfo.faqUrl
        val filePath = companyInfo.faqFilePath
        if (Util.isNetworkAvailable(this)) {
            if (helpCenter != null) {
                if (URLUtil.isValidUrl(helpCenter)) { //Web url
                    builder.build().launchUrl(this, Uri.parse(helpCenter))
                } else {
                    val file = File(helpCenter)
                    if (file.exists()) {
                        val uri = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, file)
                        intent.data = uri
                        // The intent carries no grant flag, so read access is granted explicitly
                        // to every package that can handle the VIEW intent.
                        val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        for (resolveInfo in resInfoList) {
                            val packageName = resolveInfo.activityInfo.packageName
                            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(intent)
                    } else {
                        Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                // With no help center address configured, the default FAQ address from resources
                // opens.
                builder.build().launchUrl(this, Uri.parse(getString(R.string.faq_url)))
            }
        } else {
            if (helpCenter != null) {
                val file = File(helpCenter)
                if (file.exists()) {
                    val uri = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, file)
                    intent.data = uri
                    val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(intent)
                } else {
                    // This is the second fallback, used when faqUrl is not an existing file while
                    // offline: the stored FAQ file path.
                    if (filePath != null) {
                        val fileOther = File(filePath)
                        val uri = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, fileOther)
                        intent.data = uri
                        val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        for (resolveInfo in resInfoList) {
                            val packageName = resolveInfo.activityInfo.packageName
                            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(intent)
                    } else {
                        Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                // Even offline, a missing faqUrl still launches the default FAQ address.
                builder.build().launchUrl(this, Uri.parse(getString(R.string.faq_url)))
            }
        }
    }

    // Show the upload database dialog
    private fun uploadDatabase(reason: String?) {
        // The reason is passed in so that reopening the dialog after a wrong password keeps it.
        // The dialog answers through onPasswordSubmit.
        val multiPageEditDialogFragment = UploadDbDialogFragment()
        val bundle = Bundle()
        bundle.putString("extra_reason", reason)
        multiPageEditDialogFragment.arguments = bundle
        multiPageEditDialogFragment.show(supportFragmentManager, "upload_db_dialog_fragment")
    }

    //Process the alert Dialog cancel click
    override fun onAlertDialogCancel() {
        // Cancel restarts the idle timer whatever the pending code is, and leaves
        // alertConfirmation unchanged.
        mIdleTimeoutTimer.startTimer()
    }

    //Process the alert Dialog Ok click
    override fun onAlertDialogOk() {
        // OK is not acted on here. The current code goes to the view model and returns through its
        // alertConfirmation LiveData, observed in onCreate.
        viewModel.handleAlertConfirmationEvent(alertConfirmation)
    }

    override fun onAttachFragment(fragment: Fragment) {
        // Wires taps for every attached fragment of this type, including instances the
        // FragmentManager restores on recreation.
        if (fragment is SupportTroubleshootingFragment) {
            fragment.setClickListener(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the pending alert code, or -1 on first creation.
        alertConfirmation = savedInstanceState?.getInt("alert_confirmation_key", -1) ?: -1
        setContentView(R.layout.activity_support_troubleshooting)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        Util.setToolBar(this, toolbar)
        Util.prepareSupportActionBar(this, getString(R.string.support_troubleshooting), true)

        viewModel = ViewModelProviders.of(this, SupportTroubleShootingViewModelFactory(RepositoriesObject))
                .get(SupportTroubleshootingViewModel::class.java)

        viewModel.supportItemKey.observe(this, Observer {
            val intentBuilder = CustomTabsIntent.Builder()
            intentBuilder.addDefaultShareMenuItem()
            intentBuilder.setShowTitle(true)
            // it.first is the company info needed for the help center. A null or unmatched key
            // falls through every branch and does nothing.
            val key = it.second.contentIfNotHandled
            if (key == getString(R.string.prefs_key_help_center)) {
                openHelpCenterLink(it.first, intentBuilder)
            } else if (key == getString(R.string.prefs_key_community_support)) {
                intentBuilder.build().launchUrl(this, Uri.parse(this.getString(R.string.support_url)))
            } else if (key == getString(R.string.prefs_key_database_upload)) {
                uploadDatabase(null)
            } else if (key == getString(R.string.prefs_key_empty_database)) {
                emptyDatabase()
            } else if (key == getString(R.string.prefs_key_database_download)) {
                startActivity(Intent(this, S3SelectDownloadActivity::class.java))
            } else if (key == getString(R.string.prefs_key_feedback)) {
                // Feedback needs a connection. The dialog is not cancelable, so back presses and
                // outside touches do not dismiss it.
                if (NetworkStatusChecker.isConnected()) {
                    val sendFeedback = FeedbackDialog()
                    sendFeedback.isCancelable = false
                    sendFeedback.show(supportFragmentManager, "feedback_dialog_fragment")
                } else {
                    Toast.makeText(this, this.getText(R.string.please_connect_to_the_internet), Toast.LENGTH_LONG).show()
                }
            }
        })
        // true shows a success notice with code 104, and false shows a constraint notice with code
        // 102. A null value matches neither branch.
        viewModel.emptyDbStatus.observe(this, Observer {
            when (it.contentIfNotHandled) {
                true -> {
                    val alertDialogFragment = AlertDialogFragment.getInstance(getString(R.string.notice),
                            getString(R.string.operation_completed),
                            getString(R.string.button_ok),
                            false, null)
                    alertConfirmation = 104
                    alertDialogFragment.show(supportFragmentManager, "alert_dialog_fragment")
                }
                false -> {
                    val alertDialogFragment = AlertDialogFragment.getInstance(getString(R.string.notice),
                            getString(R.string.foreign_key_constraint_delete_db_post_proc),
                            getString(R.string.button_ok),
                            false, null)
                    alertConfirmation = 102
                    alertDialogFragment.show(supportFragmentManager, "alert_dialog_fragment")
                }
            }
        })
        // Codes 104, 102 and 106 come from informational alerts and only resume the idle timer.
        // Code 100 is the empty-database confirmation and starts the deletion, and the result
        // alert then restarts the timer. -1 and any other value do nothing.
        viewModel.alertConfirmation.observe(this, Observer {
            when (it.contentIfNotHandled) {
                104,
                102,
                106 -> {
                    mIdleTimeoutTimer.startTimer()
                }
                100 -> {
                    viewModel.emptyDatabase()
                }
            }
        })

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // replace keeps a single preference fragment in the container, even when recreation brings
        // back a restored one.
        fragmentTransaction.replace(R.id.support_troubleshooting_content, SupportTroubleshootingFragment())
        fragmentTransaction.commit()

        // Add a filter for receiving asynchronous callbacks from the upload service
        val intentFilters = IntentFilter()
        // These must match the actions checked in mReceiver.onReceive.
        intentFilters.addAction("com.dalledor.app.iform.core.DbUploadIntentService.MESSAGE_CALLBACK")
        intentFilters.addAction("com.dalledor.app.iform.core.DbUploadIntentService.RETURN_CALLBACK")
        // Only broadcasts from this app's own upload service reach the receiver. It stays
        // registered from onCreate to onDestroy, so callbacks are received while the activity is
        // in the background.
        Util.registerAppOnlyReceiver(this, mReceiver, intentFilters)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the pending code so a dialog restored after recreation still routes OK correctly.
        outState.putInt("alert_confirmation_key", alertConfirmation)
    }

    override fun onDestroy() {
        super.onDestroy()
        //Removing broadcast receiver
        unregisterReceiver(mReceiver)
    }

    /**
     * The expected password comes from the application object in one app mode, or else from the
     * "password" default preference. A null submission never equals it and is treated as a wrong
     * password.
     */
    override fun onPasswordSubmit(uploadReason: String?, submittedPassword: String?) {
        mIdleTimeoutTimer.startTimer()
        val lastGoodPassword: String
        if (EMApplication.isAppEs()) {
            val emApplication = EMApplication.getInstance()
            lastGoodPassword = emApplication.lastGoodPassword
        } else {
            lastGoodPassword = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("password", "")!!
        }

        // If the user entered password matches the one stored
        // then upload the database, else show an error and ask again
        if (submittedPassword == lastGoodPassword) {
            val syncDialogFragment = SyncDialogFragment()
            syncDialogFragment.isCancelable = false
            // Shown before the service starts, so the receiver can find it by tag when progress
            // broadcasts arrive.
            syncDialogFragment.show(supportFragmentManager, "sync_dialog_fragment")

            // Start an intent service for uploading the db
            val intent = Intent(this, DbUploadIntentService::class.java)
            intent.putExtra("extra_reason", uploadReason)
            // The service reports back only through the two broadcast actions registered in
            // onCreate.
            startService(intent)
        } else {
            val toast = Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_LONG)
            // Places the toast at the top centre, offset 75 pixels down.
            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 75)
            toast.show()
            // Reopens the password dialog with the same reason so the user can try again.
            uploadDatabase(uploadReason)
        }
    }

    override fun onSupportItemClick(key: String) {
        // Sends the key to the view model, which echoes it back through supportItemKey.
        viewModel.handleItemClick(key)
    }

    /**
     * Builds the list from R.xml.support_troubleshooting and reports each tap by preference key. A
     * tap does nothing while no listener is set.
     */
    class SupportTroubleshootingFragment : PreferenceFragmentCompat() {
        internal var listener: SupportItemClickListener? = null
            private set

        override fun onCreatePreferences(savedState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.support_troubleshooting, rootKey)
            val pref = preferenceScreen.findPreference<Preference>(getString(R.string.prefs_key_feedback))
            // White-label builds remove the feedback entry before click handlers are attached.
            if (resources.getBoolean(R.bool.prefs_is_whitelabel)) {
                preferenceScreen.removePreference(pref)
            }
            // Runs after the removal, so the count leaves out the removed item. Each handler
            // returns true to mark the click as consumed.
            for (i in 0 until preferenceScreen.preferenceCount) {
                val pref = preferenceScreen.getPreference(i)
                pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Reads the key of the preference captured in this iteration, so each item
                    // reports its own key.
                    val itemKey = pref.key
                    listener?.onSupportItemClick(itemKey)
                    true
                }
            }
        }

        fun setClickListener(listener: SupportItemClickListener) {
            this.listener = listener
        }
    }
}
