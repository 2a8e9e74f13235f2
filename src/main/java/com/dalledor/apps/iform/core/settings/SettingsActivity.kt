/*
 * Hosts the app's preference screens: the activity puts the root settings fragment in place and
 * owns the toolbar, and each fragment sends its own title through the activity-scoped
 * ToolbarViewModel, which the activity observes and shows on the action bar. The element fragment
 * does not apply image size "3" when it is picked; it posts a request through the shared
 * SettingsViewModel, shows an alert, and sets "3" only when the acceptance event arrives. The API
 * fragment keeps two switches linked and reports user edits to ApiAppSettings. Its switch states
 * come from stored preferences or ApiAppSettings.
 */
package com.dalledor.apps.iform.core.settings

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.util.ZCFont

class SettingsActivity : IdleTimeoutActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.settings_activity)
        ViewModelProviders.of(this).get(SettingsViewModel::class.java)
        // Only on first creation; after recreation the fragment manager restores the fragment that
        // was showing, and replacing it here would throw it away.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.settings_content, SettingsFragment())
            transaction.commit()
        }
        Util.setToolBar(this, findViewById(R.id.toolbar))
        Util.prepareSupportActionBar(this, getString(R.string.menu_settings), true)
        // The view model is scoped to this activity, so fragments that fetch it through
        // ViewModelProviders.of(activity) share this instance, and their updateTitle calls reach
        // this observer.
        val model = ViewModelProviders.of(this).get(ToolbarViewModel::class.java)
        model.titleData.observe(this, Observer { title ->
            supportActionBar?.title = title
        })
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.new_preferences, rootKey)
        }

        /**
         * The title is reset here and not in onCreatePreferences, because sub-screens set their
         * own title and coming back to this fragment resumes it without building its preferences
         * again.
         */
        override fun onResume() {
            super.onResume()
            activity?.also { activity ->
                val model = ViewModelProviders.of(activity).get(ToolbarViewModel::class.java)
                model.updateTitle(activity.getString(R.string.menu_settings))
            }
            // The toolbar arrow acts like the system back key, so a sub-screen on the back stack
            // is popped first.
            val topToolbar = activity?.findViewById(R.id.toolbar) as Toolbar?
            topToolbar?.setNavigationOnClickListener {
                this.activity?.onBackPressed()
            }
        }

        override fun onStop() {
            super.onStop()
            ZCFont.refresh()
        }
    }

    /**
     * Sub-screen for element settings; it sets its title and the toolbar arrow when its
     * preferences are built.
     */
    class ElementSettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?,
                                         rootKey: String?) {
            setPreferencesFromResource(R.xml.element_preferences, rootKey)
            activity?.also { activity ->
                val model = ViewModelProviders.of(activity).get(ToolbarViewModel::class.java)
                model.updateTitle(activity.getString(R.string.prefs_title_element_settings))
            }
            val topToolbar = activity?.findViewById(R.id.toolbar) as Toolbar?
            topToolbar?.setNavigationOnClickListener {
                this.activity?.onBackPressed()
            }

            // The switch shows the state from ApiAppSettings, not from its stored preference, and
            // each toggle is reported to ApiAppSettings.userEdit with its key before it is
            // accepted.
            val switch =
                    preferenceScreen.findPreference<SwitchPreferenceCompat>(getString(R.string.prefs_key_new_drawing))
            switch?.setOnPreferenceChangeListener { preference, newValue ->
                ApiAppSettings.userEdit(preference.key)
                true
            }
            switch?.isChecked =
                    ApiAppSettings.apiIsEnabled(getString(R.string.prefs_key_new_drawing))
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val model = ViewModelProviders.of(requireActivity()).get(SettingsViewModel::class.java)
            val borrowedModel = model as SettingsViewModel
            val imageSizePreference =
                    preferenceManager.findPreference<Preference>(getString(R.string.prefs_key_image_size))
            // The veto applies only if the key resolves to a ListPreference; otherwise no listener
            // is set and the accept observer below changes nothing.
            if (imageSizePreference is ListPreference) {
                imageSizePreference.setOnPreferenceChangeListener { preference, newValue ->
                    // the extra large size ("3") is only applied once the user accepts the alert
                    if (newValue == "3") {
                        // Returning false rejects the change and keeps the stored value. For
                        // example, picking "2" returns true and is saved at once, but picking "3"
                        // only posts the request and leaves the old value in place.
                        borrowedModel.extraLargeSelected()
                        false
                    } else {
                        true
                    }
                }
            }
            // Observed with viewLifecycleOwner, so the observer goes away with the view and is
            // added again when the view is rebuilt. The check is "== true" because
            // contentIfNotHandled can return null.
            borrowedModel.extraLargeSelectionEvent.observe(viewLifecycleOwner, Observer { event ->
                if (event.contentIfNotHandled == true) {
                    val alert = ExtraLargeImageAlert()
                    // The dialog cannot be dismissed with the back key or by touching outside it.
                    alert.isCancelable = false
                    alert.show(requireActivity().supportFragmentManager,
                            "extra_large_image_size_alert")
                }
            })
            borrowedModel.acceptExtraLargeEvent.observe(viewLifecycleOwner, Observer { event ->
                if (event.contentIfNotHandled == true) {
                    if (imageSizePreference is ListPreference) {
                        // Setting the value in code does not call the change listener, so "3" is
                        // saved here without being vetoed again.
                        imageSizePreference.value = "3"
                    }
                }
            })
        }
    }

    /**
     * Sub-screen for API sync settings; it wires the listeners and the checked state of each
     * switch.
     */
    class ApiSettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?,
                                         rootKey: String?) {
            setPreferencesFromResource(R.xml.api_preferences, rootKey)
            activity?.also { activity ->
                val model = ViewModelProviders.of(activity).get(ToolbarViewModel::class.java)
                model.updateTitle(activity.getString(R.string.prefs_title_api_sync_settings))
            }
            val topToolbar = activity?.findViewById(R.id.toolbar) as Toolbar?
            topToolbar?.setNavigationOnClickListener {
                this.activity?.onBackPressed()
            }
            val preferenceScreen = preferenceScreen
            val preferenceCount = preferenceScreen.preferenceCount
            // Every top-level preference on this screen must be a SwitchPreferenceCompat; any
            // other type makes the cast throw ClassCastException.
            for (index in 0 until preferenceCount) {
                val preference = preferenceScreen.getPreference(index) as SwitchPreferenceCompat
                // Turning assigned-record download on also turns the user header on, and turning
                // the user header off also turns assigned download off. The partner's isChecked is
                // set in code, which does not fire its listener, so userEdit is called only for
                // the key the user changed.
                preference.setOnPreferenceChangeListener { preference, newValue ->
                    ApiAppSettings.userEdit(preference.key)
                    if (preference.key == getString(R.string.prefs_key_api_assigned_record_download)) {
                        // ensure user headder is in the correct state
                        if (newValue is Boolean && newValue) {
                            findPreference<SwitchPreferenceCompat?>(getString(
                                    R.string.prefs_key_api_user_header))?.isChecked = true
                        }
                    } else if (preference.key == getString(R.string.prefs_key_api_user_header)) {
                        // ensure assigned is in the correct state
                        if (newValue is Boolean && !newValue) {
                            findPreference<SwitchPreferenceCompat?>(getString(
                                    R.string.prefs_key_api_assigned_record_download))?.isChecked =
                                    false
                        }
                    }
                    true
                }
                // Most keys read the stored boolean and fall back to a bool resource. For example,
                // if prefs_key_api_users was never stored, R.bool.api_users decides.
                // Post-processing 2 and option lists come from ApiAppSettings.apiIsEnabled, and
                // any other key shows as off.
                val isLoggingEnabled = when (preference.key) {
                    getString(R.string.prefs_key_api_logging) -> {
                        preferenceManager.sharedPreferences.getBoolean(getString(R.string.prefs_key_api_logging),
                                resources.getBoolean(R.bool.api_logging))
                    }
                    getString(R.string.prefs_key_api_post_processing_2) -> {
                        ApiAppSettings.apiIsEnabled(getString(R.string.prefs_key_api_post_processing_2))
                    }
                    getString(R.string.prefs_key_api_lookup) -> {
                        preferenceManager.sharedPreferences.getBoolean(getString(R.string.prefs_key_api_lookup),
                                resources.getBoolean(R.bool.api_lookup_header))
                    }
                    getString(R.string.prefs_key_api_user_header) -> {
                        preferenceManager.sharedPreferences.getBoolean(getString(R.string.prefs_key_api_user_header),
                                resources.getBoolean(R.bool.api_user_header))
                    }
                    getString(R.string.prefs_key_api_users) -> {
                        preferenceManager.sharedPreferences.getBoolean(getString(R.string.prefs_key_api_users),
                                resources.getBoolean(R.bool.api_users))
                    }
                    getString(R.string.prefs_key_api_media_upload) -> {
                        preferenceManager.sharedPreferences.getBoolean(getString(R.string.prefs_key_api_media_upload),
                                resources.getBoolean(R.bool.api_media_upload))
                    }
                    getString(R.string.prefs_key_api_pages) -> {
                        preferenceManager.sharedPreferences.getBoolean(getString(R.string.prefs_key_api_pages),
                                resources.getBoolean(R.bool.api_pages))
                    }
                    getString(R.string.prefs_key_api_optionlists) -> {
                        ApiAppSettings.apiIsEnabled(getString(R.string.prefs_key_api_optionlists))
                    }
                    getString(R.string.prefs_key_api_assigned_record_download) -> {
                        preferenceManager.sharedPreferences.getBoolean(getString(R.string.prefs_key_api_assigned_record_download),
                                resources.getBoolean(R.bool.api_assigned_record_download))
                    }
                    getString(R.string.prefs_key_api_lookup_record_download) -> {
                        preferenceManager.sharedPreferences.getBoolean(getString(R.string.prefs_key_api_lookup_record_download),
                                resources.getBoolean(R.bool.api_lookup_record_download))
                    }
                    getString(R.string.prefs_key_api_record_upload_2) -> {
                        preferenceManager.sharedPreferences.getBoolean(getString(R.string.prefs_key_api_record_upload_2),
                                resources.getBoolean(R.bool.api_record_upload))
                    }
                    else -> {
                        false
                    }
                }
                // The listener is already attached, but isChecked set in code does not fire it, so
                // loading the screen reports no edits.
                preference.isChecked = isLoggingEnabled
            }
        }
    }
}
