package com.dalledor.apps.iform.core.zebraprinting

import android.app.Application
import android.content.Context
import com.dalledor.apps.iform.core.Constants

/**
 * Helper class for acquiring and saving default printer address
 *
 * @property application An instance of [Application]
 */
class DefaultPrinterAddressHelper(private val application: Application) {

    fun getDefaultZebraPrinterAddress(): String {
        val preferences = application.getSharedPreferences(
            Constants.PREFERENCE_FILE_DEFAULT_PRINTERS, Context.MODE_PRIVATE
        )
        // An empty string means no default printer has been saved or the saved one was cleared.
        return preferences.getString("zebra_dynamic_print_mac_address", "") ?: ""
    }

    /**
     * Saves [macAddress] as the default printer, or clears it when it already is the default
     */
    fun saveZebraPrinterAddress(macAddress : String){
        // The address is read before editing because the toggle decision depends on the stored
        // value.
        val currentAddress = getDefaultZebraPrinterAddress()
        application.getSharedPreferences(
            Constants.PREFERENCE_FILE_DEFAULT_PRINTERS,
            Context.MODE_PRIVATE
        ).run {
            val edit = this.edit()
            // Saving the current default again stores an empty string, so a second selection of
            // the same printer clears it.
            edit.putString("zebra_dynamic_print_mac_address", if (currentAddress == macAddress)  "" else macAddress)
            edit.apply()
        }
    }
}
