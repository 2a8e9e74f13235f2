/*
 * Inflates the settings hierarchy from a preference XML resource and then tailors it: boolean
 * resource flags decide whether each optional entry is wired with a click handler or removed from
 * its category. Most clickable entries forward a fixed integer code to the
 * SettingsMenuClickListener given through setListener. Those handlers read that field when
 * clicked, so it must be set before the user can tap them. Edits to username, password or server
 * name clear the stored access token through ServerProxyApi, and username and server name also
 * refresh their shown summaries. Attaching stores the host as the title listener that onCreateView
 * uses, and onPreferenceTreeClick makes the home button of nested screen dialogs dismiss them.
 */
package com.dalledor.apps.iform.core.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.SettingsActivity;
import com.dalledor.apps.iform.core.interfaces.FragmentTitleListener;
import com.dalledor.apps.iform.core.server.ServerProxyApi;
import com.dalledor.apps.iform.core.util.BlueThermHelper;
import com.dalledor.apps.iform.core.util.SettingsMenuClickListener;

/**
 * This fragment shows the app settings and forwards menu clicks to a {@link SettingsMenuClickListener}.
 */
public class SettingsFragment extends PreferenceFragment
{

    /**
     * Filled in by either onAttach overload by casting the host, so the host must be a
     * SettingsActivity or the cast throws ClassCastException; onCreateView reads it to set the
     * screen title.
     */
    private FragmentTitleListener mFragmentTitleListener;

    /**
     * Parent category of the sso, disconnect and password entries, which are removed from it when
     * their flags or app mode say so.
     */
    private PreferenceCategory preferenceCategory;
    /**
     * Holds the report and download database entries; removed from userSettingsScreen as a whole
     * when database reporting is turned off.
     */
    private PreferenceCategory reportCategory;
    private PreferenceScreen userSettingsScreen;

    /**
     * Codes sent: 1 sso, 3 empty database, 4 about, 5 faq, 6 support, 7 contact, 8 report, 9
     * download database, 10 advanced, 11 logout, 12 bluetooth devices.
     */
    private SettingsMenuClickListener listener = null;

    /**
     * Attach overload for newer API levels; it and the Activity overload both store the host, so
     * the title listener is set whichever one the framework calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mFragmentTitleListener = (SettingsActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before every findPreference below, since lookups only search the hierarchy
        // inflated here.
        addPreferencesFromResource(R.xml.preferences);

        preferenceCategory = (PreferenceCategory) findPreference("preference_category");
        reportCategory = (PreferenceCategory) findPreference("report_category");
        userSettingsScreen = (PreferenceScreen) findPreference("userSettings");

        // With the SSO flag on, the entry stays and forwards code 1; with it off, the entry is
        // removed so it is never shown.
        if(getResources().getBoolean(R.bool.prefs_sso_flag)) {
            Preference ssoPreference = findPreference("sso");
            if (ssoPreference != null) {
                ssoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        listener.clickMenu(1);
                        return true;
                    }
                });
            }
        } else {
            Preference ssoPreference = findPreference("sso");
            if (ssoPreference != null) {
                preferenceCategory.removePreference(ssoPreference);
            }
        }

        // Temperature
        if (getResources().getBoolean(R.bool.prefs_temperature_flag)) {
            // The helper is shared through getInstance; the disconnect entry is enabled only if a
            // connection exists when the fragment is created and is not re-enabled later from
            // here.
            final BlueThermHelper thermHelper =BlueThermHelper.getInstance();
            final Preference  disconnectButton= (Preference) findPreference("disconnect");
            if (disconnectButton != null) {
                disconnectButton.setEnabled(thermHelper.isConnected());
                disconnectButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Steps run in order: close the connection, unbind the service, clear the
                        // connected flag, then disable the entry so it cannot be pressed again;
                        // returning false leaves the click to default handling.
                        thermHelper.disConnect();
                        thermHelper.doUnbindService();
                        thermHelper.setIsConnected(false);
                        disconnectButton.setEnabled(false);
                        return false;
                    }
                });
            }
        } else {
            Preference disconnectButton = (Preference) findPreference("disconnect");
            if (disconnectButton != null) {
                preferenceCategory.removePreference(disconnectButton);
            }
        }


        // Read from the launching intent, defaulting to false when absent; it only controls
        // whether emptyDatabase is enabled.
        boolean loginFlag = getActivity().getIntent().getBooleanExtra("LoginFlag", false);
        String appVersionName = "";
        try {
            // If the package lookup fails the name stays empty, so the version title becomes the
            // label followed by a single space.
            appVersionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Username Summary
        Preference usernamePref = (Preference) findPreference("username");
        if (usernamePref != null) {
            // Shows the stored username, or an empty summary when none is saved.
            String username = getPreferenceManager().getSharedPreferences().getString("username", "");
            usernamePref.setSummary(username);
            usernamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets the new value be saved; the summary is updated by hand
                    // because it is not refreshed automatically, and the access token is cleared
                    // on every username change.
                    usernamePref.setSummary(newValue.toString());
                    new ServerProxyApi().clearAccessToken();
                    return true;
                }
            });
        }

        Preference passwordPref = (Preference) findPreference("password");
        // On isAppEs builds the password entry is removed and the username is disabled, so neither
        // credential can be edited here; both entries must have been found for this to apply.
        if (EMApplication.isAppEs() && passwordPref != null && usernamePref != null) {
            preferenceCategory.removePreference(passwordPref);
            usernamePref.setEnabled(false);
        }

        if (passwordPref != null) {
            passwordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The password has no summary to refresh; a change only clears the access
                    // token before returning true to save it.
                    new ServerProxyApi().clearAccessToken();
                    return true;
                }
            });
        }

        // Project Version Summary
        Preference appVersion = (Preference) findPreference("version");
        if (appVersion != null) {
            // The title joins the version label and name with a space, for example the label then
            // "2.1" when versionName is "2.1".
            appVersion.setTitle(getString(R.string.prefs_version) + " " + appVersionName);
        }

        // Server Summary
        Preference serverNamePref = (Preference) findPreference("serverName");
        if (serverNamePref != null) {
            String serverName = getPreferenceManager().getSharedPreferences().getString("serverName", "");
            serverNamePref.setSummary(serverName);
            serverNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Uses the callback's preference argument, which is the server name entry
                    // itself, to refresh the summary.
                    preference.setSummary(newValue.toString());
                    new ServerProxyApi().clearAccessToken();
                    return true;
                }
            });
        }

        Preference emptyDatabase = (Preference) findPreference("emptyDatabase");
        if (emptyDatabase != null) {
            emptyDatabase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.clickMenu(3);
                    return true;
                }
            });
            // Emptying the database is clickable only when LoginFlag was passed as true.
            emptyDatabase.setEnabled(loginFlag);
        }

        /**
         * Add About the App using flags.
         */
        PreferenceCategory aboutCategory = (PreferenceCategory) findPreference(getString(R.string.prefs_key_about_category));
        Preference aboutPrefs = (Preference) findPreference("about");
        // About, FAQ and support each follow the same rule: flag on keeps the entry with its
        // handler, flag off removes it from the about category.
        if (getResources().getBoolean(R.bool.prefs_show_about)) {
            if (aboutPrefs != null) {
                aboutPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        listener.clickMenu(4);
                        return true;
                    }
                });
            }
        } else {
            aboutCategory.removePreference(aboutPrefs);
        }

        Preference faqPref = (Preference) findPreference("faq");
        if (getResources().getBoolean(R.bool.prefs_show_faq)) {
            if (faqPref != null) {
                faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        listener.clickMenu(5);
                        return true;
                    }
                });
            }
        } else {
            aboutCategory.removePreference(faqPref);
        }

        Preference supportPref = (Preference) findPreference("support");
        if (getResources().getBoolean(R.bool.prefs_show_community_support)) {
            if (supportPref != null) {
                supportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        listener.clickMenu(6);
                        return true;
                    }
                });
            }
        } else {
            aboutCategory.removePreference(supportPref);
        }

        // Contact, advanced, logout and bluetooth entries have no flag and are wired whenever
        // found.
        Preference contactPref = (Preference) findPreference("contact");
        if (contactPref != null) {
            contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.clickMenu(7);
                    return true;
                }
            });
        }

        // Advanced Settings
        Preference advancedPrefs = (Preference) findPreference("advanced");
        if (advancedPrefs != null) {
            advancedPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.clickMenu(10);
                    return true;
                }
            });
        }

        // Logout
        Preference logoutPref = (Preference) findPreference("logout");
        if (logoutPref != null) {
            logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.clickMenu(11);
                    return true;
                }
            });
        }

        /**
         * Add Database Report and Download using flags.
         */
        if (getResources().getBoolean(R.bool.prefs_database_reporting)) {
            // Only checked when database reporting is on; each sub-flag then keeps or removes its
            // own entry inside reportCategory.
            if (getResources().getBoolean(R.bool.prefs_report_database)) {
                Preference databaseReport = (Preference) findPreference("report");
                if (databaseReport != null) {
                    databaseReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            listener.clickMenu(8);
                            return true;
                        }
                    });
                }
            } else {
                Preference databaseReport = (Preference) findPreference("report");
                if (databaseReport != null) {
                    reportCategory.removePreference(databaseReport);
                }
            }

            if (getResources().getBoolean(R.bool.prefs_download_database)) {
                Preference downloadDatabase = (Preference) findPreference("downloadDatabase");
                if (downloadDatabase != null) {
                    downloadDatabase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            listener.clickMenu(9);
                            return true;
                        }
                    });
                }
            } else {
                Preference downloadDatabase = (Preference) findPreference("downloadDatabase");
                if (downloadDatabase != null) {
                    reportCategory.removePreference(downloadDatabase);
                }
            }
        } else {
            // With database reporting off, the whole report category is dropped from the user
            // settings screen in one step instead of entry by entry.
            if (userSettingsScreen != null && reportCategory != null) {
                userSettingsScreen.removePreference(reportCategory);
            }
        }

        // The key comes from a string resource rather than a literal, so it must match the key
        // used in the preference XML.
        Preference blueToothDeviceList = findPreference(this.getString(R.string.prefs_key_bluetooth_devices));
        if (blueToothDeviceList != null) {
            blueToothDeviceList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.clickMenu(12);
                    return true;
                }
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the title each time the view is created, relying on onAttach having stored the
        // listener first.
        mFragmentTitleListener.setFragmentTitle(this.getActivity().getString(R.string.description_setting));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // A nested PreferenceScreen is shown in its own Dialog; only those clicks get the home
        // button wiring.
        if (preference instanceof PreferenceScreen) {
            final Dialog preferenceDialog = ((PreferenceScreen)preference).getDialog();
            // Looked up in the dialog, not the activity; when the dialog has no home view, no
            // dismiss listener is added.
            View homeBtn = preferenceDialog.findViewById(android.R.id.home);

            if (homeBtn != null) {
                View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preferenceDialog.dismiss();
                    }
                };

                // Walks up from the home view: if its parent is a FrameLayout whose parent is a
                // LinearLayout, the listener goes on that LinearLayout so the title area also
                // dismisses; otherwise on the FrameLayout; otherwise on the home view itself.
                ViewParent homeBtnContainer = homeBtn.getParent();

                // The home button is an ImageView inside a FrameLayout
                if (homeBtnContainer instanceof FrameLayout) {
                    ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();

                    if (containerParent instanceof LinearLayout) {
                        // This view contains the title text, set a click listener to dismiss.
                        containerParent.setOnClickListener(dismissDialogClickListener);
                    } else {
                        // Just set it on the home button
                        ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
                    }
                } else {
                    // The 'If all else fails' default case
                    homeBtn.setOnClickListener(dismissDialogClickListener);
                }
            }
        }

        // The superclass is always called so default handling still runs after the home button
        // wiring.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    /**
     * Replaces any earlier listener; the click handlers read this field when clicked, not when
     * they are created.
     */
    public void setListener(SettingsMenuClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attach overload for older API levels; stores the host the same way as the Context
        // overload.
        mFragmentTitleListener = (SettingsActivity)activity;
    }
}
