/*
 * Shows read-only account details. AccountActivity puts an AccountFragment in the settings layout.
 * The fragment reads the stored username and server name, then fills its summaries from an
 * AccountViewModel that loads the user and company records in the background.
 */
package com.dalledor.apps.iform.core.settings

import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.data.ZCUser
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.util.Util

class AccountActivity: IdleTimeoutActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // Runs on every creation, including recreation, and puts a new AccountFragment in place of
        // whatever the container holds.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings_content, AccountFragment())
            .commit()
        val usersToolbar = findViewById<Toolbar>(R.id.toolbar)

        Util.setToolBar(this,usersToolbar)
        Util.prepareSupportActionBar(this,getString(R.string.prefs_title_account),true)
    }

    class AccountFragment : PreferenceFragmentCompat(){
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.account_preferences, rootKey)

            val usernamePref: Preference? =
                preferenceScreen.findPreference(getString(R.string.prefs_key_username_title))
            val fullNamePref: Preference? =
                preferenceScreen.findPreference(getString(R.string.prefs_key_user_full_name_title))
            val emailPref: Preference? =
                preferenceScreen.findPreference(getString(R.string.prefs_key_user_email_title))
            val serverPref: Preference? =
                preferenceScreen.findPreference(getString(R.string.prefs_key_user_server_name_title))
            val companyPref: Preference? =
                preferenceScreen.findPreference(getString(R.string.prefs_key_user_company_title))
            val profilePref: Preference? =
                preferenceScreen.findPreference(getString(R.string.prefs_key_user_profile_title))

            // Both values come from the default shared preference file. orEmpty turns a missing
            // entry into an empty string, so the summary is blank rather than null.
            val username: String =
                RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT).getString("username").orEmpty()
            val serverName: String =
                RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT).getString("serverName").orEmpty()
            // The factory hands the username to the model. It is used only when this fragment has
            // no AccountViewModel yet, so a retained model keeps the username it was built with.
            val model: AccountViewModel = ViewModelProviders.of(this, AccountViewModelFactory(
                RepositoriesObject, username)).get(AccountViewModel::class.java)

            // Each posted ZCUser refreshes four summaries. The username shown is the stored one,
            // not a field of the loaded user.
            model.userData.observe(this, Observer<ZCUser> {
                usernamePref?.summary = username
                fullNamePref?.summary = getString(R.string.user_full_name_value, it.firstName, it.lastName)
                emailPref?.summary = it.email
                profilePref?.summary = it.profileId.toString()
            })

            // The server name also comes from preferences; only the company name is taken from the
            // loaded record.
            model.companyInfoData.observe(this, Observer<ZCCompanyInfo> {
                serverPref?.summary = serverName
                companyPref?.summary = it.name
            })
        }
    }
}
