/*
 * Gives scripts a per-user running number kept in memory and saved to shared preferences only on
 * request. jsConstructor loads the stored value for the user, getNextSequence advances it,
 * writeCurrent saves it, and subtract rolls back to the last saved value.
 */
package com.dalledor.apps.iform.core.ScriptableObjects;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class SequenceCounter extends ScriptableObject {
    private static final long serialVersionUID = 4962872138563975251L;
    private static final String TAG = "SequenceCounter";
    private int current;
    private String userName;

    /**
     * Rhino treats a method with this name as the script constructor; a user with no stored entry
     * starts at 0.
     */
    public void jsConstructor(String userName) {
        this.userName = userName;
        SharedPreferences preferences = EMApplication.getInstance().getSharedPreferences(Constants.PREFERENCE_FILE_NEXT_SEQUENCE,
                Context.MODE_PRIVATE);
        current = preferences.getInt(this.userName, 0);
    }

    @JSFunction
    public int getNextSequence() {
        return ++current;
    }

    @JSFunction
    public void subtract() {
        // Reloads the saved value and discards unsaved increments: after 6 and 7 from a stored 5,
        // current goes back to 5.
        SharedPreferences preferences = EMApplication.getInstance().getSharedPreferences(Constants.PREFERENCE_FILE_NEXT_SEQUENCE,
                Context.MODE_PRIVATE);
        current = preferences.getInt(userName, 0);
    }

    public void writeCurrent() {
        SharedPreferences preferences = EMApplication.getInstance().getSharedPreferences(Constants.PREFERENCE_FILE_NEXT_SEQUENCE,
                Context.MODE_PRIVATE);
        preferences.edit().putInt(userName, current).apply();
    }

    @Override
    public String getClassName() {
        return "SequenceCounter";
    }
}
