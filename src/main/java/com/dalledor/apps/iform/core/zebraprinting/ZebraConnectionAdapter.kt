/*
 * Lists Bluetooth printers as single-choice rows and keeps at most one checked. The checked row is
 * tracked by device, position and its CheckedTextView; addDevices derives them from
 * defaultDeviceAddress, bindView checks the matching row, and a tap either moves or clears the
 * check and reports the tapped address to the PrinterClickListener.
 */
package com.dalledor.apps.iform.core.zebraprinting

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView

/**
 * [RecyclerView.Adapter] implementation for showing a list of available printers
 *
 * @property devices Holds list of available [BluetoothDevice]
 * @property listener Listener for [ZebraConnectionAdapter.ZebraViewHolder] item selection
 * @property defaultDeviceAddress the default printer address
 */
class ZebraConnectionAdapter(
    private val devices: MutableList<BluetoothDevice>,
    private val listener: PrinterClickListener,
    private var defaultDeviceAddress: String
) :
    RecyclerView.Adapter<ZebraConnectionAdapter.ZebraViewHolder>() {
    /**
     * These three are kept in step; null and -1 mean nothing is checked.
     */
    private var lastCheckedDevice: BluetoothDevice? = null
    private var lastCheckedTextView: CheckedTextView? = null
    private var lastCheckedPos = -1

    fun addDevices(printers: List<BluetoothDevice>) {
        devices.clear()
        devices.addAll(printers)
        // defaultDeviceAddress follows taps, so a later list keeps the latest choice; if no device
        // matches, find gives null and indexOf then gives -1.
        lastCheckedDevice = devices.find { it.address == defaultDeviceAddress }
        lastCheckedPos = devices.indexOf(lastCheckedDevice)
        notifyDataSetChanged()
    }

    override fun getItemCount() = devices.size

    override fun onBindViewHolder(holder: ZebraViewHolder, position: Int) {
        val device = devices[position]
        holder.bindView(device)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZebraViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            android.R.layout.simple_list_item_single_choice,
            parent,
            false
        )
        return ZebraViewHolder(view)
    }

    inner class ZebraViewHolder(
        private val view: View
    ) : RecyclerView.ViewHolder(view) {
        val checkedTextView: CheckedTextView = view.findViewById(android.R.id.text1)

        fun bindView(device: BluetoothDevice) {
            checkedTextView.text = device.name
            if (device == lastCheckedDevice) {
                // Remembered so a later tap can uncheck this row directly.
                lastCheckedTextView = checkedTextView
                checkedTextView.isChecked = true
            } else {
                checkedTextView.isChecked = false
            }
            // Selecting the checked printer again clears the selection
            checkedTextView.setOnClickListener {
                // Called before the local state changes on both branches, so the helper sees every
                // tap, deselection included.
                listener.onPrinterSelected(device.address)
                // Example: default at position 2; tapping row 4 unchecks row 2, checks row 4 and
                // sets lastCheckedPos to 4; tapping row 4 again takes this branch and leaves
                // nothing checked.
                if (lastCheckedPos == adapterPosition) {
                    lastCheckedTextView = null
                    lastCheckedDevice = null
                    checkedTextView.isChecked = false
                    // Rebinds the row; with lastCheckedDevice now null it binds unchecked.
                    notifyItemChanged(lastCheckedPos)
                    defaultDeviceAddress = ""
                    lastCheckedPos = -1
                } else {
                    lastCheckedTextView?.isChecked = false
                    lastCheckedDevice = device
                    // Rebinds the old checked row, which no longer matches lastCheckedDevice and
                    // so binds unchecked.
                    notifyItemChanged(lastCheckedPos)
                    defaultDeviceAddress = device.address
                    checkedTextView.isChecked = true
                    lastCheckedTextView = checkedTextView
                    lastCheckedPos = adapterPosition
                }
            }
        }
    }

    interface PrinterClickListener {
        fun onPrinterSelected(macAddress: String)
    }
}
