/*
 * Shows a settings screen that lists external hardware entries and opens the matching setup screen
 * when one is tapped. onCreate loads the layout and places an ExternalHardwareFragment in it, and
 * onAttachFragment then gives that fragment this activity as its click listener. The fragment puts
 * a click handler on each top-level preference, which passes the preference key back to the
 * activity. onExternalHardwareItemClick maps that key to a target activity and starts it.
 */
package com.dalledor.apps.iform.core.settings

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.DividerItemDecoration

import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.BlueThermConnectionsActivity
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.zebraprinting.ZebraConnectionActivity

class ExternalHardwareActivity : IdleTimeoutActivity(), ExternalHardwareItemClickListener {

    @Deprecated("Deprecated in Java")
    override fun onAttachFragment(fragment: Fragment) {
        // This runs for every fragment attached to the activity, including a restored one after
        // recreation, so the listener is re-linked here instead of only after creating the
        // fragment.
        if (fragment is ExternalHardwareFragment) {
            fragment.listener=this
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // Each onCreate call replaces whatever sits in settings_content with a new fragment.
        supportFragmentManager.beginTransaction()
                .replace(R.id.settings_content, ExternalHardwareFragment()).commit()
        Util.setToolBar(this, findViewById<Toolbar>(R.id.toolbar))
        Util.prepareSupportActionBar(this, getString(R.string.prefs_title_external_hardware), true)
    }

    override fun onExternalHardwareItemClick(key: String) {
        val intent: Intent
        // Keys are matched against string resources, so they must equal the keys declared in
        // external_hardware_preferences.
        when (key) {
            getString(R.string.prefs_key_bluetherm) -> {
                intent= Intent(this, BlueThermConnectionsActivity::class.java)
            }
            getString(R.string.prefs_key_zebra_devices) -> {
                intent= Intent(this, ZebraConnectionActivity::class.java)
            }
            else -> {
                // A key with no branch here, such as a preference added to the XML alone, crashes
                // on tap.
                throw IllegalArgumentException("Invalid Preference Key")
            }
        }
        startActivity(intent)
    }

    class ExternalHardwareFragment:PreferenceFragmentCompat() {
        /**
         * Stays null until the activity attaches the fragment, and the safe call below ignores
         * taps until then.
         */
        internal var listener:ExternalHardwareItemClickListener?=null
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.external_hardware_preferences, rootKey)
            val preferenceCount=preferenceScreen.preferenceCount
            // Only the screen's direct children get a handler; preferences nested inside a
            // category would get none.
            for (i in 0 until preferenceCount) {
                preferenceScreen.getPreference(i).onPreferenceClickListener = object :Preference.OnPreferenceClickListener{
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        listener?.onExternalHardwareItemClick(preference.key)
                        // Returning true marks the click as handled.
                        return true;
                    }
                }
            }

        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val decoration = DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL)
            listView.addItemDecoration(decoration)
        }
    }
}
