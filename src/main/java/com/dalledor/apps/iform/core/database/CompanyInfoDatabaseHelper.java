/*
 * Builds and migrates the schema of the companyinfo.db store through an SQLCipher open helper.
 * Creation and upgrade share one path: onCreate hands off to onUpgrade with old version 0.
 * onUpgrade then runs numbered steps, each guarded by oldVersion being below its number, so every
 * step newer than the stored version runs in ascending order. Raising DATABASE_VERSION without
 * adding a matching guarded step advances the stored version but leaves the schema unchanged.
 */
package com.dalledor.apps.iform.core.database;

import android.content.ContentValues;
import android.content.Context;

import com.dalledor.apps.iform.core.util.ZLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * database upgrade for companyinfo
 */
public class CompanyInfoDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Must equal the highest guard number in onUpgrade, currently 4, so that a fresh install
     * passes through every step.
     */
    private static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "companyinfo.db";
	private static final String TAG = "CompanyInfoDatabaseHelper";

	public CompanyInfoDatabaseHelper(Context context)
	{
		// A null cursor factory makes the library use its default cursors.
		super(context, DATABASE_NAME, null,DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		ZLog.i(TAG, "Creating database version " + DATABASE_VERSION);
        // Passing 0 as the old version makes every guard in onUpgrade true, so a new database ends
        // with the same tables and columns as one migrated through each step.
        onUpgrade(db, 0, DATABASE_VERSION);
	}

    @Override
    public void onOpen(SQLiteDatabase db) {
        ZLog.i(TAG, "Opening database");
        super.onOpen(db);
    }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
        // The guards are independent ifs, not else-ifs. From version 2 to 4, steps 3 and 4 both
        // run, while steps 1 and 2 are skipped because their table and column already exist.
        ZLog.w(TAG, "Upgrading database from version " + oldVersion + " to version " + newVersion);
        
        if(oldVersion < 1) { 
    		String sql = "CREATE TABLE ZCCompanyInfo ("
    					+ "'ID' integer primary key, "
    					+ "'VERSION' integer, "
    					+ "'NAME' text, "
    					+ "'TITLE' text, "
    					+ "'FAQURL' text, "
    					+ "'HOMEMESSAGEURL' text, "
    					+ "'HOMEMESSAGEFILEPATH' text, "
    					+ "'BACKGROUND' blob, "
    					+ "'FAQFILEPATH' text, "
    					+ "'BACKGROUNDLANDSCAPE' blob, "
    					+ "'APPBACKGROUND' blob, "
    					+ "'APPBACKGROUND2' blob, "
    					+ "'DONEBUTTON' blob, "
    					+ "'SYNCBUTTON' blob, "
    					+ "'BASE_COLOR' text, "
    					+ "'TOP_TEXT_COLOR' text, "
    					+ "'TEXT_COLOR' text, "
    					+ "'TEXT_HL_COLOR' text, "
    					+ "'APP_IDLE_TIMEOUT' REAL, "
    					+ "'LOGIN_FAIL_COUNT' integer, "
    					+ "'RSA_PUB_KEY' text, "
    					+ "'DROPBOX_ACCESS_TOKEN' text, "
    					+ "'DROPBOX_TOKEN_SECRET' text, "
    					+ "'RECORDS_DOWNLOAD_SIZE' integer, "
    					+ "'LOCATION_UPDATE_IN_METERS' integer, "
    					+ "'BUTTON_TEXT_COLOR' text, "
    					+ "'SHOW_SUBMIT_BUTTON' integer, "
    					+ "'DROPBOX_USER_ID' text, "
    					+ "'PROFILE_ID' integer, "
    					+ "'SERVER_ID' text, "
    					+ "'OLD_SERVER_ID_LIST' text"
    					+ ")";
    		db.execSQL(sql);
    		sql = "UPDATE ZCCompanyInfo SET VERSION = 0";
    		db.execSQL(sql);
        }
        if(oldVersion < 2) {
        	// The column is added as its own step so databases created at version 1 gain it. New
        	// installs also pass this guard, with oldVersion 0.
        	String sql = "ALTER TABLE ZCCompanyInfo ADD COLUMN ENABLE_BUTTON_TEXT_COLOR INTEGER";
        	db.execSQL(sql);
        }
        if (oldVersion < 3) {
            String sql = "Alter Table ZCCompanyInfo Add Column SYNC_THRESHOLD Integer";
            db.execSQL(sql);

            // Only the row with ID 1 is set to -1. Other rows, and a just-created table with no
            // rows, keep SQLite's NULL in the new column.
            ContentValues newValues = new ContentValues(1);
            newValues.put("SYNC_THRESHOLD", -1);
            String whereClause = "ID=?";
            String[] whereArgs = new String[1];
            whereArgs[0] = "1";
            db.update("ZCCompanyInfo", newValues, whereClause, whereArgs);
        }
        if (oldVersion < 4) {
            // A second table in the same encrypted file, keyed by profile id, with one Attributes
            // text value per profile.
            String sql = "CREATE TABlE ZCCompanyAttribute ("
                    + "'Profile_Id' integer primary key, "
                    + "'Attributes' text"
                    +")";
            db.execSQL(sql);
        }
    }   
}
