/*
 * Shows discovered Zebra printers in a single-choice list and stores the tapped one as the
 * default. onCreate sets up the binding and toolbar, builds the adapter with an empty list and the
 * saved default address, then observes the view model's printers before starting discovery, so
 * each result replaces the list. Taps reach onPrinterSelected, which hands the address to
 * DefaultPrinterAddressHelper.
 */
package com.dalledor.apps.iform.core.zebraprinting

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.databinding.ActivityZebraConnectionBinding
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.viewmodels.ZebraConnectionPrintersViewModel

/**
 * Activity for displaying list of available printers
 */
class ZebraConnectionActivity : AppCompatActivity() ,ZebraConnectionAdapter.PrinterClickListener{

    private lateinit var binding: ActivityZebraConnectionBinding
    private lateinit var viewModel: ZebraConnectionPrintersViewModel
    /**
     * lazy so application is read only on first use, after the activity is attached.
     */
    private val addressHelper by lazy {
        DefaultPrinterAddressHelper(application)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityZebraConnectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        Util.setToolBar(this, binding.toolbar.root)
        Util.prepareSupportActionBar(this,getString(R.string.zebra),true)

        viewModel = ViewModelProviders.of(this).get(ZebraConnectionPrintersViewModel::class.java)

        val adapter = ZebraConnectionAdapter(devices = mutableListOf(),this,addressHelper.getDefaultZebraPrinterAddress())
        findViewById<RecyclerView>(R.id.rv_bluetooth_devices).apply {
            layoutManager = LinearLayoutManager(this@ZebraConnectionActivity)
            this.adapter = adapter
        }

        viewModel.printers.observe(this, Observer {
            adapter.addDevices(it)
        })
        viewModel.discoverPrinters()
    }

    /**
     * A second tap on the saved address clears it in the helper, matching the adapter's deselect.
     */
    override fun onPrinterSelected(macAddress: String) {
        addressHelper.saveZebraPrinterAddress(macAddress)
    }
}
