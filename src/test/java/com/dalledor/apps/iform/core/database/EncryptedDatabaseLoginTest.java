/*
 * Checks the encrypted build's handling of the database key. EMApplication's private static sIsEs
 * flag is turned on through reflection before each test and off again after it. One test shows
 * that usernames outside Latin-1 map to distinct database names. The other opens a database under
 * an old password, writes a marker, then drives LoginActivity through a new password accepted by
 * the server, the old-password dialog and the rekey. Afterwards the old password is refused and
 * the new one opens the same marked data.
 */
package com.dalledor.apps.iform.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.preference.PreferenceManager;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.data.ZCLoginResponse;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The encrypted build's database key at login: a password changed on the server no longer opens
 * the user's database, LoginActivity asks for the old one and rekeys to the new one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EMApplication.class)
public class EncryptedDatabaseLoginTest {

    private EMApplication app;

    /** The encrypted build (R.bool.prefs_is_es true) keys the database with the password. */
    private static void setEncryptedBuild(boolean encrypted) throws Exception {
        // sIsEs is static, so setBoolean takes a null target and the change reaches every
        // EMApplication caller in this sandbox.
        Field es = EMApplication.class.getDeclaredField("sIsEs");
        es.setAccessible(true);
        es.setBoolean(null, encrypted);
    }

    @Before
    public void encryptedBuild() throws Exception {
        app = (EMApplication) RuntimeEnvironment.getApplication();
        setEncryptedBuild(true);
    }

    /** EMApplication keeps its handles and the flag in statics, shared with later tests. */
    @After
    public void plainBuild() throws Exception {
        // The database is closed before the flag is reset, so later tests do not reuse a handle
        // keyed for the encrypted build.
        app.closeDatabase();
        setEncryptedBuild(false);
    }

    @Test
    public void usersWhoseNamesAreNotLatin1GetDatabasesOfTheirOwn() {
        // Both names use only characters outside Latin-1 and have the same length. A step that
        // replaced such characters would make the two database names equal, and they must still
        // differ.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "иван").commit();
        String first = DatabaseHelper.dataDbName();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "пётр").commit();
        assertNotEquals(first, DatabaseHelper.dataDbName());
    }

    @Test
    public void changedPasswordIsRefusedThenTheOldOneRekeysTheDatabase() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "alice").commit();
        // The database is created and keyed with the old password.
        app.setLastGoodPassword("old-pass");
        app.openDatabase(true);
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        // A MARK version of 7 lets the test show later that the rekeyed file still holds this data
        // and is not a fresh database.
        EMApplication.getDatabaseHelper().setVersion(db, "MARK", 7);
        app.closeDatabase();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ZCLoginResponse response = new ZCLoginResponse();
        response.setUsername("alice");
        response.setPassword("new-pass");
        response.setResponseMessage("Login Successful");
        // The server accepts the new password, but it no longer opens the local database, so the
        // login screen asks for the old one.
        login.onCredentialsChecked(response);
        // The dialog fragment is committed through the main looper, so the looper is idled before
        // the fragment is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("old_password_dialog_fragment"));

        // Entering the old password opens the database and rekeys it, after which login moves on
        // to FormsActivity.
        login.onOldPasswordEntered("old-pass");
        assertEquals(FormsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the handle closed, the old password now throws. The new password opens the file,
        // and MARK still reads 7.
        app.closeDatabase();
        assertThrows(SQLiteException.class, () -> EMApplication.testDatabasePassword("old-pass"));
        SQLiteDatabase rekeyed = EMApplication.testDatabasePassword("new-pass");
        assertEquals(7, EMApplication.getDatabaseHelper().getVersion(rekeyed, "MARK"));
    }
}
