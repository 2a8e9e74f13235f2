package com.dalledor.apps.iform.core.settings

import android.content.Context

import androidx.preference.PreferenceManager

import com.dalledor.apps.iform.core.EMApplication

/**
 * This class is used to help determine which API settings should or shouldn't
 * be enabled by default.
 *
 * It includes lists of prod servers as well as test accounts, This way new API
 * code can be tested on development servers without affecting production servers.
 *
 * In addition, these settings can be overridden by the user if they change
 * them manually.  For more details on this see [apiIsEnabled].
 */
object ApiAppSettings {
    private val TESTER_LIST = listOf(
            "tester-a.example",
            "tester-b.example"
    )
    private val PROD_AU_LIST = listOf(
            "au-01.example",
            "au-02.example",
            "au-03.example",
            "au-04.example",
            "au-05.example",
            "au-06.example",
            "au-07.example",
            "au-08.example",
            "au-09.example",
            "au-10.example",
            "au-11.example",
            "au-12.example",
            "au-13.example",
            "au-14.example",
            "au-15.example",
            "au-16.example",
            "au-17.example",
            "au-18.example",
            "au-19.example",
            "au-20.example",
            "au-21.example",
            "au-22.example",
            "au-23.example",
            "au-24.example",
            "au-25.example",
            "au-26.example",
            "au-27.example",
            "au-28.example",
            "au-29.example"
    )
    private val PROD_UK_LIST = listOf(
            "uk-01.example",
            "uk-02.example",
            "uk-03.example",
            "uk-04.example",
            "uk-05.example",
            "uk-06.example",
            "uk-07.example",
            "uk-08.example",
            "uk-09.example",
            "uk-10.example",
            "uk-11.example",
            "uk-12.example",
            "uk-13.example",
            "uk-14.example",
            "uk-15.example",
            "uk-16.example",
            "uk-17.example",
            "uk-18.example",
            "uk-19.example",
            "uk-20.example",
            "uk-21.example",
            "uk-22.example",
            "uk-23.example",
            "uk-24.example",
            "uk-25.example",
            "uk-26.example",
            "uk-27.example",
            "uk-28.example",
            "uk-29.example",
            "uk-30.example",
            "uk-31.example",
            "uk-32.example",
            "uk-33.example",
            "uk-34.example"
    )
    /**
     * The production list is not read in this object. Servers outside the tester lists are off by
     * default.
     */
    private val PROD_LIST = PROD_AU_LIST + PROD_UK_LIST
    /**
     * Both preference handles are read when the object is first used, so EMApplication must
     * already have an instance by then.
     */
    private val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().applicationContext)
    /**
     * This is a separate preferences file, so its "changed" flags never share a key space with the
     * setting values in the default preferences.
     */
    private val changesToApiPrefs = EMApplication.getInstance().applicationContext.getSharedPreferences("api_setting_changes", Context.MODE_PRIVATE)

    private fun didUserChange(key: String) = changesToApiPrefs.getBoolean(key, false)

    /**
     *
     * Sets a default setting for APIs that are in development while allowing a tester from the TESTER_LIST
     * to manually disable the API if they would like to.
     * @param key Constant key value.
     * @param server The name of the server we want to test. When empty, the saved server name is used.
     * @param testerList Some settings are only meant to be enabled for certain testers. This allows
     * extra tester names that this setting should be enabled for by default.
     * @return Whether the configured user is set to true unless they manually changed it, otherwise in which
     * the value that they set it to.
     */
    @JvmOverloads
    fun apiIsEnabled(key: String, server: String = "", testerList: List<String> = listOf()): Boolean {
        // An empty string means use the saved "serverName" preference. The !! throws if that
        // preference was stored as null.
        val serverName = if (server == "") defaultPrefs.getString("serverName", "")!! else server
        // Extra testers add to TESTER_LIST rather than replacing it, so the built-in testers
        // always get the default.
        val currentTesterList = if (testerList.isNotEmpty())
            TESTER_LIST + testerList
        else
            TESTER_LIST

        // Until the key is recorded by userEdit, the result is only whether the lowercased server
        // name is in the tester list; the stored preference is ignored. After that, the stored
        // boolean wins, defaulting to false.
        return if (!didUserChange(key)) serverName.toLowerCase() in currentTesterList else defaultPrefs.getBoolean(key, false)
    }

    /**
     * Records that the user edited a setting.  This is used in the above
     * [apiIsEnabled] method so that we don't override a user's input.
     *
     * @param key The unique key for the preference.
     */
    fun userEdit(key: String) {
        // Once recorded, a key is never cleared here, so apiIsEnabled keeps using the user's value
        // for good.
        changesToApiPrefs.edit().putBoolean(key, true).apply()
    }
}
