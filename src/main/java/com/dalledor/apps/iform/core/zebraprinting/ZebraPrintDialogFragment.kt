/*
 * Lets the user pick a Bluetooth printer and prints the given record on it. onCreateDialog builds
 * the repositories and view model, fills the list from discovered printers and starts discovery.
 * onStart then wires the Print button. The adapter reports the chosen MAC address through
 * onPrinterSelected. The view model reports back through onError, which shows a message and closes
 * the dialog, or through printFinished, which also closes it.
 */
package com.dalledor.apps.iform.core.zebraprinting

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment
import com.dalledor.apps.iform.core.interfaces.PrintFinishedCallback
import com.dalledor.apps.iform.core.interfaces.Printer
import com.dalledor.apps.iform.core.repositories.SqlDataFieldDao
import com.dalledor.apps.iform.core.repositories.SqlDataFieldRepository
import com.dalledor.apps.iform.core.repositories.SqlElementDao
import com.dalledor.apps.iform.core.repositories.SqlElementRepository
import com.dalledor.apps.iform.core.repositories.SqlPageDao
import com.dalledor.apps.iform.core.repositories.SqlPageRepository
import com.dalledor.apps.iform.core.repositories.SqlRecordDao
import com.dalledor.apps.iform.core.repositories.SqlRecordRepository
import com.dalledor.apps.iform.core.repositories.elementattributes.SqlElementAttributeDao
import com.dalledor.apps.iform.core.viewmodels.ZebraPrintDialogViewModel
import com.dalledor.apps.iform.core.viewmodels.ZebraPrintDialogViewModelFactory

class ZebraPrintDialogFragment : DialogFragment(), ZebraConnectionAdapter.PrinterClickListener, ZebraPrintErrorCallback, PrintFinishedCallback {
  private lateinit var viewModel: ZebraPrintDialogViewModel

  /**
   * This stays 0 when no record_id argument is supplied.
   */
  private var recordId: Long = 0
  /**
   * This stays empty until a row is selected, and pressing Print before that passes the empty
   * address to ZebraPrinter.
   */
  private var macAddress: String = ""

  private var printer: Printer<ZebraPrintSpecs>? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    arguments?.let {
      recordId = it.getLong("record_id")
    }

    val dialogView = LayoutInflater.from(context).inflate(R.layout.fragment_zebra_print_dialog, null)

    // The DAOs and repositories are created here for each dialog and handed to the factory.
    // ViewModelProviders returns the existing view model when one is already held for this
    // fragment.
    val elementAttributeDao = SqlElementAttributeDao()
    val elementDao = SqlElementDao(elementAttributeDao)
    val recordDao = SqlRecordDao()
    val recordRepository = SqlRecordRepository(recordDao)
    val elementRepository = SqlElementRepository(elementDao)
    val pageDao = SqlPageDao()
    val pageRepository = SqlPageRepository(dao = pageDao)
    val dataFieldDao = SqlDataFieldDao(elementDao)
    val dataFieldRepository = SqlDataFieldRepository(dataFieldDao)

    val viewModelFactory = ZebraPrintDialogViewModelFactory(recordRepository, elementRepository, pageRepository, dataFieldRepository)
    viewModel = ViewModelProviders.of(this, viewModelFactory).get(ZebraPrintDialogViewModel::class.java)
    val bluetoothDevices: MutableList<BluetoothDevice> = mutableListOf()

    // The adapter starts empty and receives devices only through the printers observer below.
    val printerListAdapter = ZebraConnectionAdapter(bluetoothDevices, this, "")

    val rvBluetoothDevices = dialogView.findViewById<RecyclerView>(R.id.rv_bluetooth_devices)
    rvBluetoothDevices.layoutManager = LinearLayoutManager(context)
    rvBluetoothDevices.adapter = printerListAdapter

    viewModel.printers.observe(this, Observer { printers ->
      printerListAdapter.addDevices(printers)
    })

    // Discovery starts only after the observer is registered, so no emitted printer list is
    // missed.
    viewModel.discoverPrinters()

    val alertDialogBuilder = AlertDialog.Builder(context!!)
    alertDialogBuilder.setTitle(R.string.zebra_choose_printer)

    // A null listener here leaves room for the click handler added in onStart. Setting it there
    // keeps the dialog open after the button is pressed, so progress can be shown.
    alertDialogBuilder.setPositiveButton(R.string.print, null)

    alertDialogBuilder.setNegativeButton(R.string.cancel_button) { _, _ -> dismiss() }

    alertDialogBuilder.setView(dialogView)

    return alertDialogBuilder.create()
  }

  override fun onError(error: ZebraPrintError) {
    dialog?.let {
      if (it.isShowing) {
        // Error types without a message here, such as MissingQuantity, produce an alert with an
        // empty message.
        val errorMessage = when (error) {
          is ZebraPrintError.MissingZpl -> {
            getString(R.string.zebra_missing_zpl_file)
          }
          is ZebraPrintError.ConnectionError -> {
            getString(R.string.zebra_cannot_connect)
          }
          else -> ""
        }
        val alertDialogFragment = AlertDialogFragment()
        val args = Bundle(2)
        args.putString("alert_fragment_message_key", errorMessage)
        args.putBoolean("show_cancel_button_key", false)
        alertDialogFragment.arguments = args
        // The alert is attached to the activity's fragment manager because this dialog is
        // dismissed on the next line.
        alertDialogFragment.show(activity!!.supportFragmentManager, "alert_dialog_fragment")
        dismiss()
      }
    }
  }

  override fun onPrinterSelected(macAddress: String) {
    this.macAddress = macAddress
  }

  override fun onStart() {
    super.onStart()
    // The AlertDialog's buttons and views are only available once the dialog is shown, which is
    // why this setup runs in onStart and not in onCreateDialog.
    val alertDialog = dialog as AlertDialog
    val rvBluetoothDevices = alertDialog.findViewById<RecyclerView>(R.id.rv_bluetooth_devices)
    val pgPrintingBar = alertDialog.findViewById<ProgressBar>(R.id.pg_printing)

    val positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) as Button

    positiveButton.setOnClickListener {
      // Disabling the button blocks further taps while a print is running.
      positiveButton.isEnabled = false

      alertDialog.setTitle(R.string.printing)
      rvBluetoothDevices?.visibility = View.GONE
      pgPrintingBar?.visibility = View.VISIBLE

      // Each press builds a fresh printer for the currently selected address.
      printer = ZebraPrinter(macAddress)
      // This fragment serves as both the error callback and the finished callback, so either
      // outcome ends by dismissing the dialog.
      viewModel.print(printer!!, recordId, this, this)
    }
  }

  override fun printFinished() {
    dismiss()
  }
}
