/*
 * Shows the About settings screen and its Legal sub-screen, each a preference fragment in the
 * settings_activity layout. Both fragments set the title through an activity-scoped
 * ToolbarViewModel, which the activity observes to update its action bar. When a LegalFragment
 * attaches, the activity registers itself as its callback, so a click on a legal item sends the
 * preference key to onLegalUrlClick, which opens the matching URL in a Custom Tab.
 */
package com.dalledor.apps.iform.core.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.util.Util

class AboutActivity : IdleTimeoutActivity(), LegalUrlCallback {

    /**
     * Top-level About list with contact, version and memory usage, plus the legal entry unless the
     * build is whitelabel.
     */
    class AboutFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.about_preferences, rootKey)

            val contactPref: Preference? =
                preferenceScreen.findPreference(getString(R.string.prefs_key_contact))

            // Returning true marks the click as handled. The recipient goes in as a one-element
            // array because EXTRA_EMAIL expects a String array, not a single String.
            contactPref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Compose an e-mail to the support contact
                val email_intent = Intent(android.content.Intent.ACTION_SEND)
                val address_list = Array<String>(1) {
                    getString(R.string.contact_dalledor_to)
                }
                email_intent.setType("text/plain")
                email_intent.putExtra(android.content.Intent.EXTRA_EMAIL, address_list)

                startActivity(email_intent)
                true
            }

            val versionPref: Preference? =
                preferenceScreen.findPreference(getString(R.string.prefs_key_version))
            // Show the app version as the summary
            versionPref?.summary = Util.getVersion(context)

            val memoryPref: Preference? =
                preferenceScreen.findPreference(getString(R.string.prefs_key_memory_usage))
            val rt = Runtime.getRuntime()
            // Used heap is reserved memory minus free memory, turned from bytes into whole MiB by
            // integer division: 96 MiB total and 31.5 MiB free give 64.5, which truncates to 64.
            // maxMemory is the most the heap may grow to.
            val usedMB = (rt.totalMemory() - rt.freeMemory()) / 1048576L
            val maxHeapSizeMB = rt.maxMemory() / 1048576L
            memoryPref?.summary = getString(R.string.prefs_summary_memory_in_use, usedMB, maxHeapSizeMB)

            // Whitelabel builds hide the legal section
            val isWhitelabel = resources.getBoolean(R.bool.prefs_is_whitelabel)
            if(isWhitelabel){
                val legalPref: Preference? =
                    preferenceScreen.findPreference(getString(R.string.prefs_key_legal))
                preferenceScreen.removePreference(legalPref)
            }
        }

        /**
         * The title is set on every resume, not once, so it comes back when this fragment is shown
         * again after another fragment has changed it.
         */
        override fun onResume() {
            super.onResume()
            val activity = this.activity
            if(activity != null){
                // Scoping the model to the activity yields the same instance AboutActivity
                // observes, so the new title reaches its action bar.
                val model: ToolbarViewModel =
                    ViewModelProviders.of(activity).get(ToolbarViewModel::class.java)
                val title = activity!!.getString(R.string.prefs_title_about)
                model.updateTitle(title)
            }

            val toolbar: Toolbar? = activity?.findViewById(R.id.toolbar)
            toolbar?.run {
                // The navigation button calls onBackPressed. Each fragment installs its own
                // listener because the toolbar belongs to the activity.
                setNavigationOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        this@AboutFragment.activity?.onBackPressed()
                    }
                })
            }

        }
    }

    /**
     * The activity passes itself in, so clicks on legal items come back to onLegalUrlClick.
     */
    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is AboutActivity.LegalFragment) {
            fragment.setCallback(this)
        }
    }

    class LegalFragment : PreferenceFragmentCompat() {
        /**
         * Read only when an item is clicked, so setCallback must have run before the first click.
         */
        private lateinit var legalUrlCallback: LegalUrlCallback

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.legal_preferences, rootKey)

            val activity = this.activity
            if(activity != null){
                val model: ToolbarViewModel =
                    ViewModelProviders.of(activity).get(ToolbarViewModel::class.java)
                val title = activity.getString(R.string.prefs_title_legal)
                model.updateTitle(title)
            }

            val toolbar: Toolbar? = activity?.findViewById(R.id.toolbar)
            toolbar?.run {
                setNavigationOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        this@LegalFragment.activity?.onBackPressed()
                    }
                })
            }

            // Only direct children of the screen get a listener. Each listener forwards the item's
            // key, which onLegalUrlClick must recognise.
            val screen = preferenceScreen
            val count = screen.preferenceCount
            for (index in 0 until count) {
                val item = preferenceScreen.getPreference(index)
                item.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    legalUrlCallback.onLegalUrlClick(item.key)
                    true
                }
            }
        }

        fun setCallback(callback: LegalUrlCallback) {
            legalUrlCallback = callback
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // replace() rather than add() keeps a single AboutFragment in the container. It only runs
        // on first creation, so a restored fragment is kept on recreation.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings_content, AboutFragment())
                .commit()
        }

        val supportActionBar: ActionBar? = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
        }
        val usersToolbar = findViewById<Toolbar>(R.id.toolbar)
        Util.setToolBar(this,usersToolbar)
        Util.prepareSupportActionBar(this,getString(R.string.prefs_title_about),true)

        val model: ToolbarViewModel =
            ViewModelProviders.of(this).get(ToolbarViewModel::class.java)

        // Each title posted to the shared model, from either fragment, becomes the action bar
        // title while the activity is at least started.
        model.titleData.observe(this, object : Observer<String> {
            override fun onChanged(title: String?) {
                this@AboutActivity.supportActionBar?.setTitle(title)
            }
        })
    }

    /**
     * The key is checked against the string resources in order, and the first match picks the URL.
     * Any other key throws IllegalArgumentException, so every item in legal_preferences needs a
     * branch here.
     */
    override fun onLegalUrlClick(key: String) {
        val eulaUri: Uri = if (key == getString(R.string.prefs_key_terms_of_use)) {
            Uri.parse(getString(R.string.url_terms_of_use))
        } else if (key == getString(R.string.prefs_key_eula)) {
            Uri.parse(getString(R.string.url_eula))
        } else if (key == getString(R.string.prefs_key_privacy_policy)) {
            Uri.parse(getString(R.string.url_privacy_policy))
        } else if (key == getString(R.string.prefs_key_eu_privacy_policy)) {
            Uri.parse(getString(R.string.url_eu_privacy_policy))
        } else if (key == getString(R.string.prefs_key_support_policy)) {
            Uri.parse(getString(R.string.url_support_policy))
        } else if (key == getString(R.string.prefs_key_copyrights_patents_trademarks)) {
            Uri.parse(getString(R.string.url_copyrights_patents_trademarks))
        } else {
            throw IllegalArgumentException("Invalid Preference Key")
        }

        // The page opens in a Custom Tab that shows the page title and the default share item.
        val customTab = CustomTabsIntent.Builder()
        customTab.addDefaultShareMenuItem()
        customTab.setShowTitle(true)

        val intent = customTab.build()
        intent.launchUrl(this, eulaUri)
    }
}
