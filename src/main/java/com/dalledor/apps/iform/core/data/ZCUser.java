/*
 * Models one ZCUser row, identified by _primaryKey, and holds static queries over the user tables.
 * ZCUser(long) reads only USERNAME, and load() then fills the other stored columns from the same
 * row. ZCUser(long, String) makes no query. The setters change only in-memory fields; no code here
 * writes them back. The static helpers delete rows outside a kept id list, list the users linked
 * to a page, find an id by name, and test whether a row exists.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import java.util.ArrayList;
import java.util.Objects;

import net.sqlcipher.database.SQLiteDatabase;

public class ZCUser {

    private long mProfileId;

    private String mUserName = "";

    /**
     * Row ID of this user in ZCUser; load() uses it to choose which row to read.
     */
    private long _primaryKey;

    // True if this user is included in the selected users list.
    private boolean mIsSelected;

    private boolean mIsActive;
    private boolean mIsGroup;

    private String mFirstName = "";
    private String mLastName = "";
    private String mEmail = "";

    /**
     * Stays -1 until setVersion is called, because load() does not read a version column.
     */
    private int mVersion=-1;

    /**
     * Only USERNAME is read here. Profile id, flags and names keep their defaults until load()
     * runs, and if no row matches, the user name stays "".
     */
    public ZCUser(long id) {
        this._primaryKey = id;

        SQLiteDatabase db = EMApplication.getDatabase();

        Cursor c = db.rawQuery("SELECT USERNAME" +
                " FROM ZCUser" +
                " WHERE ID=?", new String[] {Long.toString(id)});
        try {
            if (c.moveToFirst()) {
                mUserName = c.getString(0);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Makes no database access, and username is stored as given, even when it is null.
     */
    public ZCUser(long id, String username) {
        this._primaryKey = id;
        mUserName = username;
    }

    /**
     * A null or empty array deletes every ZCUser row. Otherwise each element's string form is
     * joined with commas into the SQL text, so {3, 7} becomes "ID NOT IN (3,7)" and deletes all
     * other rows.
     */
    public static void deleteUsersNotAssigned(Object[] reachableIds){
        SQLiteDatabase db = EMApplication.getWriteableDatabase();

        if (reachableIds == null || reachableIds.length == 0) {
            db.delete("ZCUser", null, null);
        } else {
            StringBuilder ids = new StringBuilder();
            for (Object reachableId : reachableIds) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(reachableId);
            }
            db.delete("ZCUser", "ID NOT IN (" + ids + ")", null);
        }
    }

    public static ZCUser[] getAllUsersForUser(String username, long pageId) {

        ArrayList<ZCUser> ret = new ArrayList<>();

        // The result is a union of four sets, all limited to active users by the outer filter. The
        // first holds users assigned directly to the page with IS_COLLECT=1. The second holds
        // members of groups assigned to the page. The third holds users assigned to a page group
        // that contains the page, where up.PAGEID holds that group's id. The fourth holds members
        // of groups assigned to such a page group.
        String QUERYCONFIG = "SELECT distinct ID" +
                " FROM ZCUser" +

                " WHERE IS_ACTIVE=1" +

                " AND (ID IN" +
                " (SELECT distinct USERID FROM ZCUserPage up, ZCUser u1" +
                    " WHERE up.PAGEID = ?" +
                    " AND up.IS_COLLECT = 1" +
                    " AND up.USERID = u1.ID" +
                    " AND u1.IS_ACTIVE = 1" +
                    " AND u1.IS_GROUP = 0)" +


                " OR ID IN" +
                "(SELECT distinct u1.ID FROM ZCUserPage up, ZCUser u1, ZCUserGroup ug" +
                " WHERE up.PAGEID = ?" +
                " AND up.IS_COLLECT = 1" +
                " AND up.USERID = ug.GROUP_ID" +
                " AND ug.USER_ID = u1.ID" +
                " AND u1.IS_ACTIVE = 1" +
                " AND u1.IS_GROUP =0)" +


                " OR ID IN" +
                " (SELECT distinct up.USERID FROM " +
                "ZCUserPage up, ZCUser u, ZCPageGroup pg, ZCPage p" +
                " WHERE p.ID = ?" +
                " AND pg.PAGE_ID = p.ID" +
                " AND pg.GROUP_ID = up.PAGEID" +
                " AND up.USERID = u.ID" +
                " AND up.IS_COLLECT = 1" +
                " AND u.IS_ACTIVE = 1" +
                " AND u.IS_GROUP = 0)" +

                " OR ID IN" +
                " (SELECT distinct ug.USER_ID FROM ZCUserPage up, ZCUserGroup ug, ZCPageGroup pg, ZCPage p" +
                " WHERE p.ID = ?" +
                " AND pg.PAGE_ID = p.ID" +
                " AND pg.GROUP_ID = up.PAGEID" +
                " AND up.USERID = ug.GROUP_ID" +
                " AND up.IS_COLLECT = 1)" +
                " ) ORDER BY ZCUser" +
                ".USERNAME";

        SQLiteDatabase db = EMApplication.getDatabase();
        String id = Long.toString(pageId);
        // The same page id fills all four placeholders, one for each branch of the query.
        Cursor c = db.rawQuery(QUERYCONFIG, new String[] {id, id, id, id});

        try {
            if(c.moveToFirst()){
                do{
                    long userId = c.getLong(0);

                    // Each row runs one more query to read the user name. Only the name is filled,
                    // so callers that need the other fields must call load().
                    ZCUser user = new ZCUser(userId);
                    ret.add(user);
                } while(c.moveToNext());
            }
        } finally {
            if (c != null) c.close();
        }
        // Returns an empty array, not null, when no user matches.
        return ret.toArray(new ZCUser[ret.size()]);
    }


    /**
     * Selection is kept only in memory and plays no part in equals, hashCode or toString.
     */
    public boolean getSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }


    public static long getUserIdByUserName(String userName)
    {
        SQLiteDatabase db = EMApplication.getDatabase();

        Cursor cursor = db.rawQuery("SELECT ID" +
                " FROM ZCUser" +
                " WHERE USERNAME=? COLLATE NOCASE", new String[] {userName});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            } else {
                // 0 stands for "not found", so callers can't tell it apart from a real row with ID
                // 0.
                return 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Determines whether the current user record should be downloaded from the server,
     * based on whether our database already has that record.
     *
     * @param userId unique record id for the user record in question
     *
     * @return true if the userId is not already in the local database, false otherwise
     */
    public static boolean shouldDownloadUser(long userId) {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.rawQuery("SELECT ID" +
                " FROM ZCUser where ID=?", new String[] {Long.toString(userId)});
        try {
            // An empty cursor makes moveToFirst return false, so a missing row means the user
            // should be downloaded.
            boolean shouldDownload = !c.moveToFirst();
            return shouldDownload;
        } finally {
            if (c != null) c.close();
        }
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public long getPrimaryKey() {
        return _primaryKey;
    }

    public long getProfileId() {
        return mProfileId;
    }

    public String getUserName() {
        return mUserName;
    }

    public int getVersion() { return mVersion; }

    public void load() {
        SQLiteDatabase db = EMApplication.getDatabase();

        Cursor c = db.rawQuery("SELECT " +
                "USERNAME, " +
                "PROFILE_ID, " +
                "IS_ACTIVE, " +
                "IS_GROUP, " +
                "FIRSTNAME, " +
                "LASTNAME, " +
                "EMAIL" +
                " FROM ZCUser" +
                " WHERE ID=?", new String[] {Long.toString(_primaryKey)});
        try {
            // If the row is missing, every field keeps its previous value.
            if (c.moveToFirst()) {
                mUserName = c.getString(0);
                mProfileId = c.getLong(1);
                // A flag is true only when the stored integer is exactly 1; any other value, such
                // as 2, reads as false.
                mIsActive = c.getInt(2) == 1;
                mIsGroup = c.getInt(3) == 1;
                // NULL text columns become "", so getFirstName, getLastName and getEmail never
                // return null after load(). USERNAME is not changed this way and may be null.
                mFirstName = c.getString(4) == null? "" : c.getString(4);
                mLastName = c.getString(5) == null? "" : c.getString(5);
                mEmail = c.getString(6) == null? "" : c.getString(6);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    public void setGroup(boolean isGroup) {
        mIsGroup = isGroup;
    }

    public void setActive(boolean isActive) {
        if (mIsActive == isActive) return;
        mIsActive = isActive;    }

    public void setEmail(String email) {
        // Null is stored as "", keeping mEmail non-null so the equals check below can't throw.
        if (email == null) {
            email = "";
        }
        if (mEmail.equals(email)) return;
        mEmail = email;
    }

    public void setFirstName(String firstName) {
        if (firstName == null){
            firstName = "";
        }
        if (mFirstName.equals(firstName)) return;
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        if (lastName == null) {
            lastName = "";
        }
        if (mLastName.equals(lastName)) return;
        mLastName = lastName;
    }

    /**
     * Changes which row a later load() reads, but does not reload any field.
     */
    public void setPrimaryKey(long primaryKey) {
        this._primaryKey = primaryKey;
    }

    public void setProfileId(long profileId) {
        if (mProfileId == profileId) return;
        mProfileId = profileId;
    }

    /**
     * Unlike the other string setters, this one accepts and stores null. The null checks keep the
     * equality test from throwing on a null current name.
     */
    public void setUserName(String userName) {
        if (mUserName == null && userName == null) return;
        if (mUserName != null && mUserName.equals(userName)) return;
        mUserName = userName;
    }

    public void setVersion(int version) { this.mVersion = version; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a subclass instance is never equal to a ZCUser.
        if (o == null || ZCUser.class != o.getClass()) return false;
        ZCUser zcUser = (ZCUser) o;
        // Compares every field except mIsSelected, so two copies of the same row with different
        // selection states are equal.
        return _primaryKey == zcUser._primaryKey &&
                mProfileId == zcUser.mProfileId &&
                mIsActive == zcUser.mIsActive &&
                mIsGroup == zcUser.mIsGroup &&
                mVersion == zcUser.mVersion &&
                Objects.equals(mUserName, zcUser.mUserName) &&
                Objects.equals(mFirstName, zcUser.mFirstName) &&
                Objects.equals(mLastName, zcUser.mLastName) &&
                Objects.equals(mEmail, zcUser.mEmail);
    }

    @Override
    public int hashCode() {

        // Hashes the same fields that equals compares, so equal users always produce equal hash
        // codes.
        return Objects.hash(_primaryKey, mUserName, mProfileId, mIsActive, mIsGroup, mFirstName, mLastName, mEmail, mVersion);
    }

    @Override
    public String toString() {
        return "ZCUser{" +
                "_primaryKey=" + _primaryKey +
                ", mUserName='" + mUserName + '\'' +
                ", mProfileId=" + mProfileId +
                ", mIsActive=" + mIsActive +
                ", mIsGroup=" + mIsGroup +
                ", mFirstName='" + mFirstName + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mVersion=" + mVersion +
                '}';
    }
}
