/*
 * Loads one user row from the ZCUser table of the SQLCipher database, looked up either by user
 * name regardless of case or by numeric ID. Both lookups return a ZCUser even when no row matches.
 * The other fields then keep their defaults, and callers can spot a miss by a primary key of -1 or
 * the name "no name". Although they are written against a suspending interface, both methods
 * return their value directly and never suspend.
 */
package com.dalledor.apps.iform.core.repositories.user;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.data.ZCUser;

import kotlin.coroutines.Continuation;

import net.sqlcipher.database.SQLiteDatabase;

public final class SqlUserDao implements UserDao{

    @Override
    public Object getUser(String userName, Continuation<? super ZCUser> continuation) {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.query(
                "ZCUser",
                null,
                "USERNAME = ? COLLATE NOCASE",
                new String[]{userName},
                null,
                null,
                null);
        // The user starts as a placeholder with key -1. Only the first matching row overwrites it,
        // so if one name matches several rows in different case, the result is whichever row the
        // cursor returns first.
        ZCUser user = new ZCUser(-1, userName);
        try {
            if (cursor.moveToFirst()) {
                user.setPrimaryKey(cursor.getLong(cursor.getColumnIndex("ID")));
                user.setProfileId(cursor.getLong(cursor.getColumnIndex("PROFILE_ID")));
                // Flag columns are stored as integers, and only the value 1 maps to true, so 0, 2
                // or any other number reads as false.
                user.setActive(cursor.getInt(cursor.getColumnIndex("IS_ACTIVE")) == 1);
                user.setGroup(cursor.getInt(cursor.getColumnIndex("IS_GROUP")) == 1);
                user.setFirstName(cursor.getString(cursor.getColumnIndex("FIRSTNAME")));
                user.setLastName(cursor.getString(cursor.getColumnIndex("LASTNAME")));
                user.setEmail(cursor.getString(cursor.getColumnIndex("EMAIL")));
                user.setVersion(cursor.getInt(cursor.getColumnIndex("VERSION")));
            }
        } finally {
            cursor.close();
        }

        return user;
    }

    @Override
    public Object getUser(long userId, Continuation<? super ZCUser> continuation) {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.query(
                "ZCUser",
                null,
                "ID = ?",
                new String[]{String.valueOf(userId)},
                null,
                null,
                null);
        // On a miss the caller gets back the requested ID, the name "no name" and default values
        // for every other field.
        ZCUser user = new ZCUser(userId, "no name");
        try {
            if (cursor.moveToFirst()) {
                user.setUserName(cursor.getString(cursor.getColumnIndex("USERNAME")));
                user.setProfileId(cursor.getLong(cursor.getColumnIndex("PROFILE_ID")));
                user.setActive(cursor.getInt(cursor.getColumnIndex("IS_ACTIVE")) == 1);
                user.setGroup(cursor.getInt(cursor.getColumnIndex("IS_GROUP")) == 1);
                user.setFirstName(cursor.getString(cursor.getColumnIndex("FIRSTNAME")));
                user.setLastName(cursor.getString(cursor.getColumnIndex("LASTNAME")));
                user.setEmail(cursor.getString(cursor.getColumnIndex("EMAIL")));
                user.setVersion(cursor.getInt(cursor.getColumnIndex("VERSION")));
            }
        } finally {
            cursor.close();
        }

        return user;
    }
}
