/*
 * Picks printers out of the device's already-paired Bluetooth devices on a background coroutine
 * and publishes them through printers. No scan is run, so unpaired printers never appear; call
 * discoverPrinters again to refresh the list.
 */
package com.dalledor.apps.iform.core.viewmodels

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
open class ZebraConnectionPrintersViewModel : ViewModel() {

    val printers: MutableLiveData<List<BluetoothDevice>> by lazy {
        MutableLiveData<List<BluetoothDevice>>()
    }

    fun discoverPrinters() {
        viewModelScope.launch(Dispatchers.Default) {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // With no Bluetooth adapter the set falls back to empty, so an empty list is still
            // posted.
            val bondedDevices = bluetoothAdapter?.bondedDevices ?: emptySet<BluetoothDevice>()
            val discoveredPrinters = mutableListOf<BluetoothDevice>()

            for (device in bondedDevices) {
                val clazz = device.bluetoothClass

                // 1664 (0x680): imaging major class with the printer bit set
                if (clazz.deviceClass == 1664)
                    discoveredPrinters.add(device)
            }

            // postValue is needed since this runs on Dispatchers.Default, not the main thread.
            printers.postValue(discoveredPrinters)
        }
    }


}
