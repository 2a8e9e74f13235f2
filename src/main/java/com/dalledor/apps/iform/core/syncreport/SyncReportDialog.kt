/*
 * Shows a dialog listing sync messages passed in through its arguments, with buttons to e-mail
 * support or dismiss. newInstance packs the messages, user and server into a Bundle and makes the
 * dialog non-cancelable. onCreateDialog reads the arguments, fills the list and subscribes to the
 * report view model's file events. In onResume the positive button is rewired to create a cache
 * file and ask SyncReportViewModel to write the report. When that file arrives on eventsFlow, it
 * goes to SyncViewModel.emailSyncLogToSupport and the dialog closes.
 */
package com.dalledor.apps.iform.core.syncreport

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.adapters.SyncErrorReportAdapter
import com.dalledor.apps.iform.core.server.SyncViewModel
import com.evnevia.iform.apps.commonresources.FlowObserver
import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.flow.onEach

class SyncReportDialog: DialogFragment() {
    /**
     * Obtained from the activity's ViewModelProvider, so the instance outlives this dialog and is
     * shared with other users of that activity.
     */
    private lateinit var viewModel: SyncReportViewModel
    private lateinit var recyclerView: RecyclerView

    private lateinit var serverName: String
    private lateinit var username: String

    /**
     * Backs the adapter and is the source written to the log file; it is filled from the arguments
     * in onCreateDialog.
     */
    private val errors = ArrayList<SyncMessage>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_sync_report, null)
        recyclerView = view.findViewById(R.id.rv_sync_dialog)
        viewModel = ViewModelProvider(requireActivity()).get(SyncReportViewModel::class.java)

        val manager = LinearLayoutManager(context)
        recyclerView.layoutManager = manager
        recyclerView.addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL))

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())

        requireArguments().run {
            serverName = getString(EXTRA_ARG_SERVER_NAME, "")
            username = getString(EXTRA_ARG_USERNAME, "")

            // The !! makes a missing error list throw, so the dialog must be created through
            // newInstance or with equivalent arguments.
            val extra =
                getParcelableArrayList<SyncMessage>(EXTRA_ARG_SYNC_ERRORS)!!

            errors.addAll(extra)
            val adapter = SyncErrorReportAdapter(errors, requireContext())
            recyclerView.adapter = adapter
        }

        builder.run {
            setView(view)
            setTitle(getString(R.string.report))
            // No listener is set here because a listener set through the builder would close the
            // dialog on click, before the file is written; the real handler is attached in
            // onResume.
            setPositiveButton(R.string.email_support, null)
            setNegativeButton(R.string.dismiss, null)

            val activityVm =
                ViewModelProvider(requireActivity())
                    .get(SyncViewModel::class.java)
            // Once the log file is written, hand it to the sync view model for e-mailing and close.
            FlowObserver(this@SyncReportDialog,
                viewModel.eventsFlow
                    .onEach {
                        activityVm.emailSyncLogToSupport(serverName, it)
                        dismiss()
                    }) {

            }
        }
        return builder.create()
    }

    override fun onResume() {
        super.onResume()

        // getButton only returns the button once the dialog has been shown, which is why the
        // listener is attached here rather than in onCreateDialog.
        val mAlertDialog = requireDialog() as AlertDialog
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener {
                // The current time in the name gives each tap a new file under the app cache
                // directory.
                val file = File(
                    requireContext().cacheDir,
                    "$username-$serverName-${LocalDateTime.now()}-synclog.txt"
                )
                if (!file.exists()) file.createNewFile()
                // Writing runs asynchronously; the dialog only closes when the view model emits
                // this file on eventsFlow.
                viewModel.writeErrorsToFile(file, errors, username, serverName)
            }
    }

    companion object {
        private const val EXTRA_ARG_SYNC_ERRORS = "extra_sync_errors"
        private const val EXTRA_ARG_SERVER_NAME = "extra_server_name"
        private const val EXTRA_ARG_USERNAME = "extra_username"

        /**
         * The parameter order is errors, username, serverName, while the keys are written server
         * first; each value still goes under its own key.
         */
        fun newInstance(errors: ArrayList<SyncMessage>, username: String, serverName: String): SyncReportDialog {
            val bundle = Bundle().apply {
                putParcelableArrayList(EXTRA_ARG_SYNC_ERRORS, errors)
                putString(EXTRA_ARG_SERVER_NAME, serverName)
                putString(EXTRA_ARG_USERNAME, username)
            }

            return SyncReportDialog()
                .apply {
                    arguments = bundle
                    isCancelable = false
                }
        }
    }

}
