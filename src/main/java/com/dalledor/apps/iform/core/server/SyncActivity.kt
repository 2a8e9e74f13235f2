/*
 * Turns sync events from a SyncViewModel into UI and navigation: onCreate observes its LiveData
 * events and an event flow, then dismisses the sync progress dialog, shows result or error
 * dialogs, opens sign-in screens, starts the heartbeat SDK or launches a report email. On sync
 * completion the stored username is passed to getUserId, and the user-id event that follows saves
 * the current time as that user's last sync time. Subclasses can override the open handlers to
 * change how completion, cancellation, SSO and remote wipe are shown.
 */
package com.dalledor.apps.iform.core.server

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.activities.LoginActivity
import com.dalledor.apps.iform.core.data.ZCFormula
import com.dalledor.apps.iform.core.data.ZCFormulaException
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.syncreport.EmailResultContract
import com.dalledor.apps.iform.core.syncreport.SyncMessage
import com.dalledor.apps.iform.core.syncreport.SyncReportDialog
import com.dalledor.apps.iform.core.util.Util
import com.evnevia.heartbeatsdk.Heartbeat
import com.evnevia.iform.apps.commonresources.observeInLifecycle
import java.io.File
import kotlinx.coroutines.flow.onEach
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber

abstract class SyncActivity : IdleTimeoutActivity() {

    /**
     * Set in onCreate, like the other lateinit fields; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var zcFormula: ZCFormula

    protected lateinit var syncViewModel: SyncViewModel

    private lateinit var emailLauncher: ActivityResultLauncher<Pair<String, File>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate because AndroidX requires result launchers to be registered
        // before the activity reaches STARTED.
        emailLauncher = registerForActivityResult(EmailResultContract()) {
            // clean up the attached report file once the email app returns
            if (it.exists()) {
                it.delete()
            }
        }

        zcFormula = ZCFormula.getInstance()
        // Scoped to this activity, so the instance survives configuration changes and the
        // observers below reattach to it.
        syncViewModel = ViewModelProviders.of(this).get(SyncViewModel::class.java)

        // Each observer unwraps its event with getContentIfNotHandled and acts only when a
        // non-null value comes back.
        syncViewModel.syncCompleteEvent.observe(this, Observer { messages ->
            messages?.getContentIfNotHandled()?.let { data ->
                syncCompleted(data.first, data.second)
                // Starts the second step: getUserId's result arrives through userIdLoadEvent
                // below, where the last sync time is stored.
                val username = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT).getString("username")
                syncViewModel.getUserId(username!!)
            }
        })
        syncViewModel.ssoEvent.observe(this, Observer { event ->
            event?.getContentIfNotHandled()?.let {
                handleSsoEvent(it)
            }
        })
        syncViewModel.remoteWipeEvent.observe(this, Observer { event ->
            event?.getContentIfNotHandled()?.let {
                onRemoteWipe(it)
            }
        })
        syncViewModel.userIdLoadEvent.observe(this, Observer { event ->
            event?.getContentIfNotHandled()?.let { userId ->
                val current = LocalDateTime.now()
                // Month and day have no leading zeros, the year has four digits, the hour is
                // zero-padded on a 12-hour clock, and an AM/PM marker follows.
                val formatter = DateTimeFormatter.ofPattern("M/d/yyyy hh:mm a")
                val formattedDate = formatter.format(current)
                // Keyed by the user id as a string, so each user keeps a separate last sync time.
                RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_LAST_SYNC_TIME).savePreference(userId.toString(), formattedDate)
            }
        })
        syncViewModel.heartbeatConfigLoadedEvent.observe(this, Observer { event ->
            event?.getContentIfNotHandled()?.let { configJson ->
                Heartbeat.start(this, configJson)
            }
        })
        syncViewModel.switchUserEvent.observe(this, Observer { event ->
            event?.getContentIfNotHandled()?.let { switch ->
                if (switch) {
                    Util.switchUser(this)
                }
            }
        })
        syncViewModel.syncCancelledEvent.observe(this, Observer { event ->
            event?.getContentIfNotHandled()?.let { syncMessages ->
                syncCancelled(syncMessages)
            }
        })
        // An email-support event hands the server and report file to the launcher as a Pair; the
        // flow is collected through observeInLifecycle.
        syncViewModel.eventsFlow.onEach { event ->
            when (event) {
                is SyncViewModel.SyncEvent.EmailSupportEvent -> emailLauncher.launch(event.server to event.file)
            }
        }.observeInLifecycle(this)
    }

    /**
     * isCancelable false means back press or an outside touch cannot close the alert, and no
     * cancel button is shown.
     */
    private fun createAlertDialogFragmentForSync(message: String): AlertDialogFragment {

        val alertDialogFragment = AlertDialogFragment()
        val args = Bundle()
        args.putBoolean("show_cancel_button_key", false)
        args.putString("alert_fragment_message_key", message)
        args.putString("alert_fragment_title_key", getString(R.string.report))
        alertDialogFragment.arguments = args
        alertDialogFragment.isCancelable = false
        return alertDialogFragment
    }

    /**
     * The nullable cast means a missing progress dialog is skipped before the report is shown.
     */
    protected open fun syncCancelled(messages: ArrayList<SyncMessage>) {
        val syncDialogFragment = supportFragmentManager.findFragmentByTag("sync_dialog_fragment") as SyncDialogFragment?
        syncDialogFragment?.dismiss()
        showSyncReportDialog(messages)
    }

    /**
     * Needs both serverName and username stored; !! turns a missing value into a
     * NullPointerException.
     */
    protected fun showSyncReportDialog(errorList: ArrayList<SyncMessage>) {
        val serverName = RepositoriesObject.getSharedPreferenceRepository().getString("serverName")!!
        val username = RepositoriesObject.getSharedPreferenceRepository().getString("username")!!
        val alertDialogFragment = SyncReportDialog.newInstance(errorList, username, serverName)
        alertDialogFragment.show(supportFragmentManager, "alert_dialog_fragment")
    }

    /**
     * Errors take priority: any error shows the report and hides the success list, and with both
     * lists empty no dialog appears. Formula variables are refreshed in every case; a
     * ZCFormulaException is only logged.
     */
    protected open fun syncCompleted(successList: ArrayList<String>, errorList: ArrayList<SyncMessage>) {
        mIdleTimeoutViewModel.loadCompanyInfo()
        val syncDialogFragment = supportFragmentManager.findFragmentByTag("sync_dialog_fragment") as SyncDialogFragment?
        syncDialogFragment?.dismiss()
        if (errorList.size > 0) {
            showSyncReportDialog(errorList)
        } else if (successList.size > 0) {
            val successMessageBuilder = StringBuilder()
            val messageLen = successList.size
            // Joins entries with newlines and adds none at the end; the entries "Forms synced" and
            // "Records synced" give "Forms synced\nRecords synced".
            for (i in 0 until messageLen) {
                if (successMessageBuilder.isNotEmpty()) {
                    successMessageBuilder.append("\n")
                }
                successMessageBuilder.append(successList[i])
            }
            val successMessage = successMessageBuilder.toString()
            val alertDialogFragment = createAlertDialogFragmentForSync(successMessage)
            alertDialogFragment.show(supportFragmentManager, "alert_dialog_fragment")
        }
        try {
            zcFormula.updateIformbuilderVariables()
        } catch (e: ZCFormulaException) {
            Timber.e(e)
        }
    }

    /**
     * True signs out: credentials are removed, signedIn becomes false and the login screen
     * replaces the task. False closes the progress dialog and opens SingleSignOnActivity, passing
     * an address built from the stored server name in the URL extra.
     */
    protected open fun handleSsoEvent(signingOut: Boolean) {
        if (signingOut) {
            val prefRepository = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT)
            prefRepository.removePreference("username")
            prefRepository.removePreference("password")
            prefRepository.savePreference("signedIn", false)
            val loginIntent = Intent(this, LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK finishes every activity in the current task, so back cannot
            // return to the signed-out session.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(loginIntent)
        } else {
            val syncDialogFragment = supportFragmentManager.findFragmentByTag("sync_dialog_fragment") as SyncDialogFragment?
            if (syncDialogFragment != null) {
                syncDialogFragment.dismiss()
            }
            val serverName = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT).getString("serverName")
            val ssoLoginUrl = "https://" + serverName + "/exzact/ssoLogin.php?login=1"
            val loginActivityIntent = Intent(this, SingleSignOnActivity::class.java)
            loginActivityIntent.putExtra("URL", ssoLoginUrl)
            startActivity(loginActivityIntent)
        }
    }

    /**
     * Shows a non-cancelable alert with the remote wipe message.
     */
    protected open fun onRemoteWipe(fault: String) {
        val alertDialogFragment = AlertDialogFragment()
        alertDialogFragment.isCancelable = false
        val bundle = Bundle()
        bundle.putString("alert_fragment_message_key", fault)
        bundle.putBoolean("show_cancel_button_key", false)
        alertDialogFragment.arguments = bundle
        alertDialogFragment.show(supportFragmentManager, "alert_dialog_fragment")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this request code is handled. The heartbeat starts only when the first permission
        // was granted and a username is stored; an empty result array does nothing.
        if (requestCode == 22746) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                RepositoriesObject.getSharedPreferenceRepository().getString("username")?.let {
                    syncViewModel.startHeartbeat(it)
                }
            }
        }
    }
}
