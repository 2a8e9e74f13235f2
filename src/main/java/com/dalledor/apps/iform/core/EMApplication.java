/*
 * Application singleton that starts the app's libraries and keeps process-wide state in static
 * fields. That state covers the instance, shared date and time formatters, lazily opened SQLCipher
 * handles, the media and attachment folders, and a short background-detection timer. onCreate must
 * run first because it sets the instance and creates the company-info helper. openDatabase must
 * run before getDatabase or getWriteableDatabase, which read the helper it creates. When the
 * prefs_is_es resource flag is true, the main database opens with the last good password.
 */
package com.dalledor.apps.iform.core;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.mapbox.mapboxsdk.Mapbox;
import com.dalledor.apps.apisdk.RetrofitClient;
import com.dalledor.apps.iform.core.database.CompanyInfoDatabaseHelper;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.server.SyncErrorLogger;
import com.dalledor.apps.iform.core.util.ZCFont;
import com.evnevia.heartbeatsdk.Heartbeat;
import com.evnevia.iform.apps.commonresources.FirebaseAnalytics;
import com.evnevia.iformdomainsdk.data.Iform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.threeten.bp.format.DateTimeFormatter;

public class EMApplication extends Application {

    /**
     * Rebuilt by refreshDateTimeFormat; these stay null until onCreate calls it.
     */
    public static DateFormat DefaultDateFormat;
    public static DateTimeFormatter sTimeFormat24Hour;
    public static DateTimeFormatter sTimeFormat12Hour;
    public static DateTimeFormatter sDateTimeFormat24Hour;
    public static DateTimeFormatter sDateTimeFormat12Hour;

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    public static EMApplication sInstance;
    protected static DatabaseHelper sDatabaseHelper;
    protected static SQLiteDatabase companyInfoWritableDatabase;
    protected static SQLiteDatabase companyInfoReadOnlyDatabase;
    protected static CompanyInfoDatabaseHelper companyInfoDatabaseHelper;
    protected static SQLiteDatabase sReadOnlyDatabase;
    protected static SQLiteDatabase sWritableDatabase;
    protected static File sMediaFolder;
    protected static File sAttachmentFolder;
    protected static String mUsername;
    /**
     * Set by openDatabase, closeDatabase and onTerminate, and read through isCloseAdapter and
     * isResetAdapter.
     */
    private boolean mCloseAdapter;
    private boolean mResetAdapter;
    private String mLastGoodPassword;
    private static boolean sIsEs;
    private Timer mActivityTransitionTimer;
    /**
     * Set to true on the timer's thread by the scheduled task and cleared by
     * stopActivityTransitionTimer.
     */
    public boolean mWasInBackground;
    private TimerTask mActivityTransitionTimerTask;

    public static File getAttachmentFolder() {
        return sAttachmentFolder;
    }

    public static SQLiteDatabase getCompanyInfoReadableDatabase() {
        // Opened once and then cached. companyInfoDatabaseHelper is set only in
        // createCompanyInfoDatabase, so a call before onCreate throws NullPointerException.
        if (companyInfoReadOnlyDatabase == null) {
            companyInfoReadOnlyDatabase = companyInfoDatabaseHelper.getReadableDatabase("");
        }

        return companyInfoReadOnlyDatabase;
    }

    public static SQLiteDatabase getCompanyInfoWritableDatabase() {
        if (companyInfoWritableDatabase == null) {
            companyInfoWritableDatabase = companyInfoDatabaseHelper.getWritableDatabase("");
        }

        return companyInfoWritableDatabase;
    }

    /**
     * Synchronized on the class, the same lock closeDatabase takes, so a handle is not opened
     * while another thread is closing and clearing them.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (sReadOnlyDatabase == null) {
            if (sIsEs) {
                // If setLastGoodPassword was never called, this is null and null is what the
                // helper receives.
                String password = getInstance().getLastGoodPassword();
                sReadOnlyDatabase = sDatabaseHelper.getReadableDatabase(password);
            } else {
                sReadOnlyDatabase = sDatabaseHelper.getReadableDatabase("");
            }
        }

        return sReadOnlyDatabase;
    }

    public static DatabaseHelper getDatabaseHelper() {
        return sDatabaseHelper;
    }

    public static EMApplication getInstance() {
        return sInstance;
    }


    public static File getMediaFolder() {
        return sMediaFolder;
    }

    public static String getUserName() {
        return mUsername;
    }

    /**
     * Same lazy, cached pattern as getDatabase, but it keeps a separate writable handle.
     */
    public static synchronized SQLiteDatabase getWriteableDatabase() {
        if (sWritableDatabase == null) {
            if (sIsEs) {
                String password = getInstance().getLastGoodPassword();
                sWritableDatabase = sDatabaseHelper.getWritableDatabase(password);
            } else {
                sWritableDatabase = sDatabaseHelper.getWritableDatabase("");
            }
        }

        return sWritableDatabase;
    }

    public static boolean isAppEs() { return sIsEs; }

    public static void refreshDateTimeFormat() {
        DefaultDateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, Locale.US);
        // Overwrites the assignment above, so the short, date-only US format is what remains.
        DefaultDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.US);
        java.text.DateFormat tf = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.US);

        // HH gives 24-hour time such as 14:05, while hh with a gives 02:05 PM.
        sTimeFormat24Hour = DateTimeFormatter.ofPattern("HH:mm");
        sTimeFormat12Hour = DateTimeFormatter.ofPattern("hh:mm a");
        sDateTimeFormat24Hour = DateTimeFormatter.ofPattern("M/d/yy HH:mm");
        sDateTimeFormat12Hour = DateTimeFormatter.ofPattern("M/d/yy hh:mm a");

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("M/d/yy");
    }

    /**
     * Tries the candidate password only when no read handle is cached, and keeps the result as the
     * shared read database that getDatabase then reuses. If a handle is already open, the password
     * is ignored and that handle is returned.
     */
    public static synchronized SQLiteDatabase testDatabasePassword(String password) {
        if (sReadOnlyDatabase == null) {
            if (sIsEs) {
                sReadOnlyDatabase = sDatabaseHelper.getReadableDatabase(password);
            } else {
                sReadOnlyDatabase = sDatabaseHelper.getReadableDatabase("");
            }
        }

        return sReadOnlyDatabase;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, before any class from a secondary
        // dex file is loaded.
        MultiDex.install(this);
    }

    /**
     * The flags are set before the lock is taken. The helper and both cached handles are closed
     * under the class lock, and clearing the handles makes the next getter open fresh ones.
     */
    public boolean closeDatabase() {
        mResetAdapter = false;
        mCloseAdapter = true;

        synchronized (EMApplication.class) {
            if (sDatabaseHelper != null) {
                sDatabaseHelper.close();
            }

            if (sReadOnlyDatabase != null) {
                sReadOnlyDatabase.close();
                sReadOnlyDatabase = null;
            }

            if (sWritableDatabase != null) {
                sWritableDatabase.close();
                sWritableDatabase = null;
            }
        }

        return true;
    }

    public void createCompanyInfoDatabase() {
        companyInfoDatabaseHelper = new CompanyInfoDatabaseHelper(this);

        // Resolves to the app's databases directory; the copy runs only when the file is absent,
        // so an existing database is never overwritten.
        File dbFile = getDatabasePath("companyinfo.db");

        // Copy the bundled database on first launch
        if (!dbFile.exists()) {
            try {
                // Creates the databases directory, which may not exist yet on a fresh install.
                new java.io.File(dbFile.getParent()).mkdirs();
                InputStream is = this.getResources().openRawResource(R.raw.exzactmobiledb);
                FileOutputStream fos = new FileOutputStream(dbFile);
                byte[] buffer = new byte[2048];

                int count;
                // Copies in 2048-byte chunks until read returns -1 at the end of the stream.
                while ((count = is.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, count);
                }

                fos.close();
                is.close();

            } catch (FileNotFoundException e) {
                // A failed copy is only printed; the method returns normally and the helper is
                // still set.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getLastGoodPassword() {
        return mLastGoodPassword;
    }

    public boolean isCloseAdapter() {
        return mCloseAdapter;
    }

    public boolean isResetAdapter() {
        return mResetAdapter;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These run before sInstance is set, so getInstance returns null while they initialize.
        Iform.INSTANCE.init(this);
        Heartbeat.INSTANCE.init(this);

        RetrofitClient.setNetworkStatus(NetworkStatusChecker.INSTANCE);
        AndroidThreeTen.init(this);
        // Loads the SQLCipher native libraries, which must be in place before any encrypted
        // database is opened.
        SQLiteDatabase.loadLibs(this);
        FirebaseAnalytics.INSTANCE.init(this);
        Mapbox.getInstance(this, "YOUR_MAPBOX_ACCESS_TOKEN");

        // Read once from resources; the main database getters and testDatabasePassword branch on
        // it.
        sIsEs = getResources().getBoolean(R.bool.prefs_is_es);
        sInstance = this;
        // Uses this instance's resources and database path, and must run before any company-info
        // getter.
        createCompanyInfoDatabase();
        refreshDateTimeFormat();
        SyncErrorLogger.INSTANCE.setContext(this);
        ZCFont.setContext(this);

    }

    @Override
    public void onTerminate() {
        mResetAdapter = false;
        mCloseAdapter = true;

        // Handles are closed only if still open and are not cleared; Android calls onTerminate
        // only in emulated processes, not on production devices.
        if (sReadOnlyDatabase != null && sReadOnlyDatabase.isOpen()) {
            sReadOnlyDatabase.close();
        }

        if (sWritableDatabase != null && sWritableDatabase.isOpen()) {
            sWritableDatabase.close();
        }

        super.onTerminate();
    }

    public void openDatabase(boolean resetAdapter) {
        // A new helper is created on each call; the folders below are created under the internal
        // files directory if missing.
        sDatabaseHelper = new DatabaseHelper(this);
        mResetAdapter = resetAdapter;
        mCloseAdapter = false;

        // The name must contain a dot because the extension is stripped, e.g. main.db becomes
        // main/media. A name without a dot makes substring throw StringIndexOutOfBoundsException.
        String dbName = DatabaseHelper.getDbName();
        int index = dbName.lastIndexOf(".");
        dbName = dbName.substring(0, index);
        dbName += "/media";

        sMediaFolder = new File(getFilesDir(), dbName);

        if (!sMediaFolder.exists()) {
            sMediaFolder.mkdirs();
        }

        // One attachments folder, whatever the database name.
        sAttachmentFolder = new File(getFilesDir(), "attachments");
        if (!sAttachmentFolder.exists()) {
            sAttachmentFolder.mkdirs();
        }
    }

    public void setLastGoodPassword(String pwd) {
        mLastGoodPassword = pwd;
    }

    /**
     * Sets mWasInBackground after 1400 ms unless stopActivityTransitionTimer cancels it first, so
     * a stop within 1400 ms of the start leaves the flag false. Each call creates a new Timer with
     * its own thread.
     */
    public void startActivityTransitionTimer() {
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                mWasInBackground = true;
            }
        };

        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                1400);
    }

    /**
     * The null checks cover a stop before any start; the flag is cleared even if the task has
     * already fired.
     */
    public void stopActivityTransitionTimer() {
        if (mActivityTransitionTimerTask != null) {
            mActivityTransitionTimerTask.cancel();
        }

        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
        }

        mWasInBackground = false;
    }
}
