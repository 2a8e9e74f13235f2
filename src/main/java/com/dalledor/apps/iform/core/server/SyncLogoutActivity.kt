/*
 * Base activity for logout syncs: onCreate observes three one-shot events from syncViewModel and
 * sends each to a hook that subclasses implement. A completed logout sync dismisses the sync
 * dialog, clears the SSO flag on ServerProxy and calls performLogout. A sync error builds one
 * message from the successes and errors and shows it in a non-cancelable alert. The API logout
 * result goes to apiLogoutCompleted or apiLogoutError, depending on the response type.
 */
package com.dalledor.apps.iform.core.server

import android.os.Bundle

import androidx.lifecycle.Observer

import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment
import com.dalledor.apps.iform.core.syncreport.ApiFailureSyncErrorMessage
import com.dalledor.apps.iform.core.syncreport.SimpleSyncMessage
import com.dalledor.apps.iform.core.syncreport.SyncMessage
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

import java.util.ArrayList

abstract class SyncLogoutActivity : SyncActivity() {

    abstract fun performLogout(successList: ArrayList<String>)
    abstract fun apiLogoutCompleted(successList: ArrayList<String>)
    abstract fun apiLogoutError(message: String)

    /**
     * Successes come first, one per line, followed by each error's text. An error that is neither
     * a SimpleSyncMessage nor an ApiFailureSyncErrorMessage still adds an empty line. Subclasses
     * may override this method.
     */
    protected open fun logoutSyncError(successList: ArrayList<String>, errorList: ArrayList<SyncMessage>) {
        // Dismisses the sync dialog if it is showing; the cast assumes the fragment with this tag
        // is a SyncDialogFragment.
        supportFragmentManager.findFragmentByTag("sync_dialog_fragment")?.let {
            (it as SyncDialogFragment).dismiss()
        }

        val stringBuilder = StringBuilder()
        successList.forEach {
            stringBuilder.append(it)
            stringBuilder.append("\n")
        }

        errorList.forEach {
            if (it is SimpleSyncMessage) {
                stringBuilder.append(it.message)
            } else if (it is ApiFailureSyncErrorMessage) {
                stringBuilder.append(it.response)
            }

            stringBuilder.append("\n")
        }
        stringBuilder.append("\n")
        stringBuilder.append(getString(R.string.check_credentials))

        AlertDialogFragment().apply {
            val bundle = Bundle().apply {
                putString("pos_button_text_key", this@SyncLogoutActivity.getString(R.string.go_to_login))
                putString("alert_fragment_message_key", stringBuilder.toString())
            }

            // Back presses and taps outside the dialog do not dismiss it.
            isCancelable = false
            arguments = bundle
            show(supportFragmentManager, "alert_dialog_fragment")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        syncViewModel.logoutSyncCompleteEvent.observe(this, Observer {
            it.getContentIfNotHandled()?.let { passed ->
                supportFragmentManager.findFragmentByTag("sync_dialog_fragment")?.let {
                    (it as SyncDialogFragment).dismiss()
                }
                // The SSO session ends here, so the next login's credentials are read again.
                ServerProxy.getInstance().setSsoFlag(false)
                performLogout(passed)
            }
        })

        syncViewModel.logoutSyncErrorEvent.observe(this, Observer {
            it.getContentIfNotHandled()?.let { passed ->
                logoutSyncError(passed.first, passed.second)
            }
        })

        // passed.first is the success list and passed.second is the LocalResponse that decides
        // which hook runs.
        syncViewModel.logoutCompletedEvent.observe(this, Observer {
            it.getContentIfNotHandled()?.let { passed ->
                when (val response = passed.second) {
                    is LocalResponse.Success -> {
                        apiLogoutCompleted(passed.first)
                    }
                    is LocalResponse.Failure -> {
                        apiLogoutError(response.message)
                    }
                }
            }
        })

    }
}
