/*
 * Builds the file-provider authority and shared-preference file names by adding fixed suffixes to
 * the running app's package name; for example, package a.b gives a.b.fileprovider.
 */
package com.dalledor.apps.iform.core;

public class Constants {
    /**
     * Read during class initialization, so Constants must first be used after
     * EMApplication.onCreate sets the instance; before that, initialization fails with a
     * NullPointerException.
     */
    public final static String PACKAGE_NAME = EMApplication.getInstance().getApplicationContext().getPackageName();
    public final static String PROVIDER_AUTHORITY = PACKAGE_NAME + ".fileprovider";
    /**
     * Same name that PreferenceManager.getDefaultSharedPreferences uses for its file.
     */
    public final static String PREFERENCE_FILE_DEFAULT = PACKAGE_NAME + "_preferences";
    public final static String PREFERENCE_FILE_TIMERS = PACKAGE_NAME + ".preference_file_timers";
    public final static String PREFERENCE_FILE_NEXT_SEQUENCE = PACKAGE_NAME + ".preference_next_sequence";
    public final static String PREFERENCE_FILE_SAVED_PAGED_ATTRIBUTES = PACKAGE_NAME + ".preference_saved_page_attributes";
    public final static String PREFERENCE_FILE_DEFAULT_PRINTERS = PACKAGE_NAME + ".preference_default_printers";
    public final static String PREFERENCE_FILE_LAST_SYNC_TIME = PACKAGE_NAME + ".preference_last_sync_time";
}
