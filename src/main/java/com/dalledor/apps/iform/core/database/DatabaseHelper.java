/*
 * Manages the app's encrypted local SQLite database. It picks a per-user file name, builds and
 * migrates the schema, and offers helpers to read versions, rekey, index and wipe data. The
 * constructor derives the file name from the stored username, and SQLiteOpenHelper then calls
 * onCreate or onUpgrade as needed. onCreate builds the base tables and replays every migration
 * through onUpgrade, so new and upgraded files reach the same schema. A ZCVersion table, created
 * by migration 5, holds per-feature versions read by getVersion and written by setVersion; several
 * helpers reach the open database through EMApplication, while others take it as a parameter.
 */
package com.dalledor.apps.iform.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Schema version passed to SQLiteOpenHelper. Raising it makes the library call onUpgrade with
	 * the stored version, so each increase needs a matching "oldVersion < n" block there.
	 */
	private static final int DATABASE_VERSION = 14;


	/**
	 * Last file name computed by dataDbName. It stays null until dataDbName first runs, which the
	 * constructor does.
	 */
	private static String sDbName;

	/**
	 * Context given to the constructor, used to read default shared preferences for the stored
	 * password.
	 */
	private final Context mContext;

	/**
	 * Returns the cached name without recomputing it, so it reflects the username at the last
	 * dataDbName call, not the current preference.
	 */
	public static String getDbName() {
		return (sDbName);
	}

	/**
	 * Builds the database file name from the username in default shared preferences, URL-encoding
	 * it so any character is valid in a file name, and caches the result in sDbName. For example
	 * "jo smith" gives "jo+smith.db" and "ann@x" gives "ann%40x.db". An empty or missing username,
	 * or an encoding failure, falls through to "emdb.db".
	 */
	public static String dataDbName() {
		Context context = EMApplication.getInstance().getApplicationContext();
		context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		SharedPreferences _defaultsp = PreferenceManager.getDefaultSharedPreferences(context);
		String u = _defaultsp.getString("username", "");
		if(u!=null && u.length() > 0 ) {
			try {
				// Latin-1 names keep their existing file name; others are encoded as UTF-8 so distinct names stay distinct.
				String enc = Charset.forName("ISO-8859-1").newEncoder().canEncode(u) ? "ISO-8859-1" : "UTF-8";
				u = URLEncoder.encode( u, enc);
				sDbName = u + ".db";
				return sDbName;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Datafile is based on username; without one the default name is used.
		sDbName = "emdb.db";
		return sDbName;
	}

	/**
	 * Checks the cached name, so callers should have run dataDbName first for the current user.
	 */
	public boolean databaseFileExists() {
		return (databaseFileExists(getDbName()));
	}

	public boolean databaseFileExists(String dbName) {
		Context context = EMApplication.getInstance().getApplicationContext();
		// getDatabasePath resolves the name inside the app's private database directory; it does
		// not open or create the file.
		File database = context.getDatabasePath(dbName);
		return database.exists();
	}

	/**
	 * Deletes only the main database file under the cached name. The helper and any open
	 * connection are not closed here, and the company info database is untouched.
	 */
	public static boolean deleteDatabase() {
		Context context = EMApplication.getInstance().getApplicationContext();
		File database = context.getDatabasePath(getDbName());
		return database.delete();
	}

	/**
	 * Recursively deletes the given file or directory.
	 */
	public static void deleteMediaFilesForUser(File file) {
		// Children are removed before the directory itself because File.delete fails on a
		// non-empty directory; the result of each delete is ignored.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteMediaFilesForUser(child);
				}
			}
		}
		file.delete();
	}

	public static void rekeyEncryptedDatabase(String password) {
		// Quotes are doubled so the password stays inside the SQL string literal
		String escaped = password == null ? null : password.replace("'", "''");
		EMApplication.getWriteableDatabase().execSQL("PRAGMA rekey='" + escaped + "'");
		EMApplication.getInstance().setLastGoodPassword(password);
	}

	/**
	 * Collects non-lookup child records whose parent is known only locally: PARENT_ID above 0 and
	 * PARENT_SERVER_ID equal to 0. Rows where PARENT_SERVER_ID is NULL do not match "=0" in SQL
	 * and are not returned. Each record gets its position in the result as its internal index,
	 * starting at 0.
	 */
	public static List<ZCDataRecord> getOrphanedRecordUsingParentId(SQLiteDatabase db) {
		List<ZCDataRecord> list = new ArrayList<ZCDataRecord>();

		String sql = "PARENT_ID>? AND PARENT_SERVER_ID=? AND IS_LOOKUP=?";

		String where = String.format(Locale.US, "%s", sql);

		// The single projection string is placed as-is into the SELECT list, so it yields three
		// columns that the getColumnIndex calls below find by name.
		Cursor cursor = db.query("ZCDataRecord", new String[]{"ID, PAGE_ID, PARENT_ID"},
				where, new String[]{"0", "0", "0"}, null, null, null);

		int idIdx = cursor.getColumnIndex("ID");
		int pageIdIndx = cursor.getColumnIndex("PAGE_ID");
		int parentIdIdx = cursor.getColumnIndex("PARENT_ID");

		int index = 0;
		while (cursor.moveToNext()) {
			ZCDataRecord record = new ZCDataRecord(cursor.getLong(idIdx));
			Long pageId = cursor.getLong(pageIdIndx);
			Long parentId = cursor.getLong(parentIdIdx);

			record.setPageId(pageId);
			record.setParentId(parentId);
			record.setmInternalIndex(index);
			list.add(record);
			index++;
		}

		cursor.close();

		return list;
	}

	/**
	 * Fills each record's parent server id from the SERVER_ID of the row whose ID is its
	 * PARENT_ID. Only the in-memory objects change and nothing is written back. A record whose
	 * parent row is missing keeps its previous value.
	 */
	public static void setParentServerId(SQLiteDatabase db, List<ZCDataRecord> orphaneList) {
		for (ZCDataRecord orCol : orphaneList) {
			Cursor cursor = db.query("ZCDataRecord", new String[]{"SERVER_ID"},
					"ID=?", new String[]{String.valueOf(orCol.getParentId())}, null, null, null);
			int parentServerIdIdx = cursor.getColumnIndex("SERVER_ID");
			while (cursor.moveToNext()) {
				Long parentServerId = cursor.getLong(parentServerIdIdx);
				orCol.setParentServerId(parentServerId);
			}
			cursor.close();
		}
	}

	/**
	 * Reads the company row with ID 1 into ContentValues keyed by column name, using positional
	 * reads that must match the order of proj. Migration 7 uses it before the table is dropped.
	 * Returns empty values when the row is absent or NAME is NULL. Any exception is printed, and
	 * whatever was put before it is returned.
	 */
	public ContentValues loadCompanyInfo(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		String[] proj = new String[]{
				"VERSION",
				"NAME",
				"TITLE",
				"FAQURL",
				"FAQFILEPATH",
				"HOMEMESSAGEURL",
				"HOMEMESSAGEFILEPATH",
				"BACKGROUND",
				"BACKGROUNDLANDSCAPE",
				"APPBACKGROUND",
				"APPBACKGROUND2",
				"DONEBUTTON",
				"SYNCBUTTON",
				"BASE_COLOR",
				"TOP_TEXT_COLOR",
				"TEXT_COLOR",
				"TEXT_HL_COLOR",
				"APP_IDLE_TIMEOUT",
				"RSA_PUB_KEY",
				"LOGIN_FAIL_COUNT",
				"DROPBOX_ACCESS_TOKEN",
				"DROPBOX_TOKEN_SECRET",
				"RECORDS_DOWNLOAD_SIZE",
				"LOCATION_UPDATE_IN_METERS",
				"PROFILE_ID",
				"SERVER_ID",
				"OLD_SERVER_ID_LIST"
		};
		Cursor c = null;
		try {
			c = db.query("ZCCompanyInfo", proj, "ID=?", new String[]{Long.toString(1L)}, null, null, null);
			if (c != null) {
				if ((c.getCount() > 0) && (c.moveToFirst())) {
					// NAME marks a filled row; a row without it is returned as empty values.
					String name = c.getString(1);
					if (name == null)
						return (values);

					values.put("VERSION", c.getInt(0));
					values.put("NAME", c.getString(1));
					values.put("TITLE", c.getString(2));
					values.put("FAQURL", c.getString(3));
					values.put("FAQFILEPATH", c.getString(4));
					values.put("HOMEMESSAGEURL", c.getString(5));
					values.put("HOMEMESSAGEFILEPATH", c.getString(6));
					values.put("BACKGROUND", c.getBlob(7));
					values.put("BACKGROUNDLANDSCAPE", c.getBlob(8));
					values.put("APPBACKGROUND", c.getBlob(9));
					values.put("APPBACKGROUND2", c.getBlob(10));
					// Positions follow proj, where DONEBUTTON is 11 and SYNCBUTTON 12, so the
					// order of these puts does not matter.
					values.put("SYNCBUTTON", c.getBlob(12));
					values.put("DONEBUTTON", c.getBlob(11));
					values.put("BASE_COLOR", c.getString(13));
					values.put("TOP_TEXT_COLOR", c.getString(14));
					values.put("TEXT_COLOR", c.getString(15));
					values.put("TEXT_HL_COLOR", c.getString(16));
					values.put("APP_IDLE_TIMEOUT", c.getInt(17));
					values.put("RSA_PUB_KEY", c.getString(18));
					values.put("LOGIN_FAIL_COUNT", c.getInt(19));
					values.put("DROPBOX_ACCESS_TOKEN", c.getString(20));
					values.put("DROPBOX_TOKEN_SECRET", c.getString(21));
					values.put("RECORDS_DOWNLOAD_SIZE", c.getInt(22));
					values.put("LOCATION_UPDATE_IN_METERS", c.getInt(23));
					values.put("PROFILE_ID", c.getLong(24));
					values.put("SERVER_ID", c.getString(25));
					values.put("OLD_SERVER_ID_LIST", c.getString(26));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return (values);
	}

	/**
	 * dataDbName runs inside the super call, so the file this helper opens is fixed from the
	 * username at construction time.
	 */
	public DatabaseHelper(Context context) {
		super(context, dataDbName(), null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Returns the stored version for a type, or 0 when ZCVersion has no row for it. The table
	 * exists only from migration 5 on, so on an older schema the query throws.
	 */
	public int getVersion(SQLiteDatabase db, String type) {
		int version = 0;
		Cursor cursor = db.rawQuery("SELECT VERSION FROM ZCVersion WHERE TYPE=? LIMIT 1", new String[]{type});
		try {
			if (cursor.moveToFirst()) {
				version = cursor.getInt(0);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		ZLog.i("em2.DatabaseHelper", "Get version for " + type + " = " + version);
		return (version);
	}

	/**
	 * TYPE is the primary key, so CONFLICT_REPLACE makes this an insert-or-overwrite. The number
	 * is passed as text and stored through the column's INTEGER affinity.
	 */
	public void setVersion(SQLiteDatabase db, String type, int version) {
		ContentValues values = new ContentValues();

		values.put("TYPE", type);
		values.put("VERSION", Integer.toString(version));

		db.insertWithOnConflict("ZCVersion", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		ZLog.i("em2.DatabaseHelper", "Set version " + version + " for " + type);
	}

	public void indexDatabase() {
		indexDatabase(EMApplication.getWriteableDatabase());
	}

	/**
	 * Applies index version 1 when the recorded version is below 1, then records version 1. IF NOT
	 * EXISTS keeps a repeat run harmless when the indexes exist but the version row does not.
	 */
	public void indexDatabase(SQLiteDatabase db) {
		int version = getVersion(db, "DATABASE_INDEX_VERSION");

		if (version < 1) {
			ZLog.i("em2.DatabaseHelper", "Running version 1 SQL indexing statements");
			// Supports lookups of child records by parent, page and parent element.
			db.execSQL("CREATE INDEX IF NOT EXISTS ZCDataRecord_idx1 ON ZCDataRecord " +
					"(PARENT_ID, PAGE_ID, PARENT_ELEMENT_ID)");
			// Usable for filters on PAGE_ID alone or on PAGE_ID with SERVER_ID.
			db.execSQL("CREATE INDEX IF NOT EXISTS ZCDataRecord_idx2 ON ZCDataRecord " +
					"(PAGE_ID, SERVER_ID)");
			// Field indexes follow the same pattern: one by record and element, one by page and
			// element.
			db.execSQL("CREATE INDEX IF NOT EXISTS ZCDataField_idx1 ON ZCDataField " +
					"(RECORD_ID, ELEMENT_ID)");
			db.execSQL("CREATE INDEX IF NOT EXISTS ZCDataField_idx2 ON ZCDataField " +
					"(PAGE_ID, ELEMENT_ID)");
		}

		setVersion(db, "DATABASE_INDEX_VERSION", 1);
	}

	/**
	 * Reads through EMApplication's database rather than a passed handle. It is true once
	 * indexDatabase has recorded version 1 or higher.
	 */
	public boolean isDatabaseIndexUpdated() {
		int version = getVersion(EMApplication.getDatabase(), "DATABASE_INDEX_VERSION");
		return (version >= 1);
	}

	/**
	 * Reopens the database for the current user with the password stored in default preferences,
	 * without changing the key. Returns true in all paths, including when no writable database is
	 * available.
	 */
	public boolean initializeDatabase() {
		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String lastPassword = sharedPref.getString("password", "");

		if (db == null)
			return true;

		// dataDbName must run before databaseFileExists so the existence check uses the current
		// user's file name.
		String dbName = dataDbName();
		// For a file that does not exist yet, the stored password is recorded as the last good one
		// before the reopen.
		if (databaseFileExists() == false) {
			EMApplication.getInstance().setLastGoodPassword(lastPassword);
		}
		if (lastPassword != null) {
			initializeDatabaseWithName(dbName, lastPassword, null);
		}
		return true;
	}

	/**
	 * Closes and reopens the application database, then rekeys it when a new password is given.
	 * Always returns true; errors from the close, open or rekey propagate as exceptions because
	 * nothing here catches them.
	 */
	public boolean initializeDatabaseWithName(String dbName, String oldPassword, String newPassword) {
		EMApplication.getInstance().closeDatabase();
		EMApplication.getInstance().openDatabase(true);
		// The reopened database still has the old key; only the encrypted build keys it.
		if (newPassword != null && EMApplication.isAppEs()) {
			rekeyEncryptedDatabase(newPassword);
		}
		return (true);
	}

	/**
	 * Clears the user's data tables, the company info database, media and attachment files, and
	 * the timer preferences. It keeps going after a failure and returns false if any table delete
	 * hits a constraint or any file delete fails. ZCVersion is not in the list, so recorded
	 * versions such as the index version survive.
	 */
	public static boolean emptyDatabase() {
		// Order matters while foreign keys are on: ZCRecordPostProcessing references ZCDataRecord,
		// so it must be emptied before ZCDataRecord.
		String[] tables = new String[]{
				"ZCDataField",
				"ZCDataFieldBlob",
				"ZCRecordPostProcessing",
				"ZCDataRecord",
				"ZCElementDependency",
				"ZCOptions",
				"ZCOptionList",
				"ZCElement",
				"ZCPage",
				"ZCUser",
				"ZCUserPage",
				"ZCPageLabel",
				"ZCElementLabel",
				"ZCOptionsLabel",
				"ZCUserGroup",
				"ZCPageGroup",
				"ZCElementAttribute",
				"ZCPageAttribute",
				"ZCServerConfig"
		};
		SQLiteDatabase db = EMApplication.getWriteableDatabase();

		boolean success = true;
		for (String table : tables) {
			try {
				db.delete(table, null, null);
			} catch (SQLiteConstraintException ce) {
				success = false;
			}
		}


		// Company info lives in its own database since migration 7, so it is cleared through that
		// handle.
		EMApplication.getCompanyInfoWritableDatabase().delete("ZCCompanyInfo", null, null);
        /* Need to delete all files */
		File mediaFolder = EMApplication.getMediaFolder();
		// Only direct children are deleted, so a subfolder that still holds files fails to delete
		// and sets success to false. listFiles returns null when the folder is missing or
		// unreadable, and the loop is then skipped.
		File[] fileList = mediaFolder.listFiles();
		if (fileList != null) {
			for (File f : fileList) {
				if (f.delete() == false)
					success = false;
			}
		}

		File attFolder = EMApplication.getAttachmentFolder();
		fileList = attFolder.listFiles();
		if (fileList != null && fileList.length > 0) {
			for (File f : fileList) {
				if (f.delete() == false)
					success = false;
			}
		}
		Context context = EMApplication.getInstance().getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(Constants.PREFERENCE_FILE_TIMERS, 0);
		SharedPreferences.Editor timeEditor = settings.edit();
		// apply writes the cleared timers asynchronously, so the method can return before the
		// preference file is updated.
		timeEditor.clear().apply();

		return success;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ZLog.d("DatabaseHelper", "Creating database for: " + getDbName());
		ZLog.i("em2.DatabaseHelper", "Creating database version " + DATABASE_VERSION);

		// Create the base tables; later columns and tables are added by onUpgrade
		db.execSQL("CREATE TABLE ZCDataField ( ID INTEGER PRIMARY KEY NOT NULL , PAGE_ID INTEGER, ELEMENT_ID INTEGER, RECORD_ID INTEGER, FIELD_TYPE INTEGER, VALUE_TXT TEXT, VALUE_NUM REAL )");
		db.execSQL("CREATE TABLE ZCDataFieldBlob (DATA_FIELD_ID INTEGER PRIMARY KEY NOT NULL ,VALUE_BLOB BLOB)");


		db.execSQL("CREATE TABLE ZCDataRecord (ID INTEGER PRIMARY KEY NOT NULL ,PAGE_ID INTEGER,CREATED_DATE real,MODIFIED_DATE real,NAME TEXT, UPLOADSTATUS INTEGER, IS_DRAFT INTEGER)");

		db.execSQL("CREATE TABLE ZCElement (ID integer PRIMARY KEY ,PAGE_ID integer,NAME " +
				"text,DESCRIPTION text,VERSION integer,CREATED_DATE real,CREATED_BY text," +
				"MODIFIED_DATE real,MODIFIED_BY text,COLUMN_NAME text,DATA_TYPE integer," +
				"DATA_SIZE integer,WIDGET_TYPE text,LABEL text,UNIT_OF_MEASUREMENT text," +
				"SORT_ORDER integer,OPTION_LIST_ID integer,DEFAULT_VALUE text,LOW_VALUE " +
				"text,HIGH_VALUE text,IS_NOTABLE integer,IS_REQUIRED integer," +
				"IS_CONDITIONAL integer,CONDITIONAL_ELEMENT_ID integer," +
				"CONDITION_VALUE text,IS_SERVER_VALIDATE integer," +
				"CLIENT_VALIDATION text,IS_DISABLED integer," +
				"REFERENCE_ID_1 text,REFERENCE_ID_2 text," +
				"REFERENCE_ID_3 text,REFERENCE_ID_4 text,REFERENCE_ID_5 text)");

		// LABEL is integer here; migration 1 rebuilds ZCOptions with LABEL as text.
		db.execSQL("CREATE TABLE ZCOptionList ( 'OPTION_LIST_ID' integer primary key, `NAME` " +
				"text, `VERSION` integer, 'IS_LOCKED' integer, `CREATED_DATE` real, " +
				"`CREATED_BY` text, `MODIFIED_DATE` real, `MODIFIED_BY` text, 'IS_DOWNLOADABLE' " +
				"integer )");


		db.execSQL("CREATE TABLE ZCOptions ( 'OPTION_ID' integer primary key, 'OPTION_LIST_ID' " +
				"integer, `KEY_VALUE` text, `LABEL` integer, 'SORT_ORDER' integer, 'IS_DISABLED' " +
				"integer )");


		db.execSQL("CREATE TABLE ZCPage (ID integer PRIMARY KEY ,NAME text,DESCRIPTION text,VERSION " +
				"integer,CREATED_DATE real,CREATED_BY text,MODIFIED_DATE real,MODIFIED_BY text," +
				"IS_DISABLED integer,REFERENCE_ID_1 text,REFERENCE_ID_2 text,REFERENCE_ID_3 text," +
				"REFERENCE_ID_4 text,REFERENCE_ID_5 text,IS_LOCKED integer,ICON BLOB)");


		// Passing 0 runs every block in onUpgrade, including the final indexing, so a new file
		// ends at the same schema as a fully upgraded one.
		onUpgrade(db, 0, DATABASE_VERSION);

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		ZLog.i("em2.DatabaseHelper", "Opening database");
		super.onOpen(db);
		db.execSQL("PRAGMA foreign_keys=ON");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ZLog.d("em2.DatabaseHelper", "Upgrading database from version " + oldVersion + " to version " + newVersion);

		if (oldVersion < 1) {
			ZLog.i("em2.DatabaseHelper", "Running version 1 SQL statements");

			db.execSQL("ALTER TABLE ZCPage ADD COLUMN SORT_ORDER INTEGER");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN DYNAMIC_VALUE TEXT");
			db.execSQL("CREATE TABLE ZCElementDependency (PARENT_ELEMENT_ID INTEGER NOT NULL , NOTIFY_ELEMENT_ID INTEGER NOT NULL )");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN ATTACHMENT_LINK TEXT");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN CREATED_LOCATION TEXT");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN MODIFIED_LOCATION TEXT");
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN LABEL TEXT");
			db.execSQL("UPDATE ZCPage SET LABEL=NAME");

			// SQLite's ALTER TABLE cannot change a column type, so ZCOptions is copied to a
			// temporary table, dropped, recreated with LABEL as text and refilled. SELECT * relies
			// on both tables having the same six columns in the same order.
			db.execSQL("CREATE TEMPORARY TABLE TMPTABLE ('OPTION_ID' integer primary key, 'OPTION_LIST_ID' integer, 'KEY_VALUE' text, 'LABEL' text, 'SORT_ORDER' integer, 'IS_DISABLED' integer)");
			db.execSQL("INSERT INTO TMPTABLE SELECT * FROM ZCOptions");
			db.execSQL("DROP TABLE ZCOptions");
			db.execSQL("CREATE TABLE ZCOptions ('OPTION_ID' integer primary key, 'OPTION_LIST_ID' integer, 'KEY_VALUE' text, 'LABEL' text, 'SORT_ORDER' integer, 'IS_DISABLED' integer)");
			db.execSQL("INSERT INTO ZCOptions SELECT * FROM TMPTABLE");
			db.execSQL("DROP TABLE TMPTABLE");

			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PARENT_ID INTEGER");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PARENT_SERVER_ID INTEGER");
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN IS_SUB INTEGER");
			// Created here and dropped again in migration 7, so a new file holds this table only
			// briefly during onCreate.
			db.execSQL("CREATE TABLE ZCCompanyInfo ('ID' integer primary key, 'VERSION' integer, 'NAME' text, 'TITLE' text, 'FAQURL' text, 'HOMEMESSAGEURL' text, 'HOMEMESSAGEFILEPATH' text, 'BACKGROUND' blob)");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PARENT_ELEMENT_ID INTEGER");
			db.execSQL("ALTER TABLE ZCOptions ADD COLUMN CONDITION_VALUE text");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN SERVER_ID INTEGER");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN IS_FROM_SERVER INTEGER");
			db.execSQL("ALTER TABLE ZCOptionList ADD COLUMN REFERENCE_ID text");
			db.execSQL("ALTER TABLE ZCOptions ADD COLUMN JUMP_OPTION_LIST_ID INTEGER");
			db.execSQL("ALTER TABLE ZCOptions ADD COLUMN JUMP_OPTION_LIST_INDEX INTEGER");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_READONLY INTEGER");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN FAQFILEPATH text");
			db.execSQL("CREATE TABLE ZCRecordPostProcessing (RECORD_ID INTEGER NOT NULL , ACTION TEXT NOT NULL )");
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN LAST_RECORD_DATE REAL");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN VALIDATION_MESSAGE TEXT");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN BACKGROUNDLANDSCAPE BLOB");
			db.execSQL("CREATE TABLE ZCUser ('ID' integer primary key, 'USERNAME' text NOT NULL, 'PROFILE_ID' integer NOT NULL, 'IS_ACTIVE' integer NOT NULL )");
			db.execSQL("CREATE TABLE ZCUserPage ('ID' integer primary key, 'USERID' integer NOT NULL, 'PAGEID' integer NOT NULL, 'IS_COLLECT' integer NOT NULL, 'IS_VIEW' integer NOT NULL)");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN APPBACKGROUND BLOB");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN APPBACKGROUND2 BLOB");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DONEBUTTON BLOB");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN SYNCBUTTON BLOB");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN BASE_COLOR text");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN TOP_TEXT_COLOR text");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN TEXT_COLOR text");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN TEXT_HL_COLOR text");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN IS_LOOKUP INTEGER");
			// SQLite table names are case-insensitive, so this alters ZCPage.
			db.execSQL("ALTER TABLE ZCPAGE ADD COLUMN IS_LOOKUP INTEGER");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN SMART_TBL_SEARCH text");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN SMART_TBL_SEARCH_COL text");
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN PAGE_JAVASCRIPT text");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PAGE_JAVASCRIPT text");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN APP_IDLE_TIMEOUT REAL");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN LOGIN_FAIL_COUNT INTEGER");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN RSA_PUB_KEY text");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_ENCRYPT text");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_HIDE_TYPING text");
			db.execSQL("ALTER TABLE ZCUser ADD COLUMN HEARTBEAT text");
			db.execSQL("ALTER TABLE ZCOptionList ADD COLUMN OPTION_ICONS_URL text");
			db.execSQL("ALTER TABLE ZCOptions ADD COLUMN ICON BLOB");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN LABEL_ICON BLOB");
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN LABEL_ICONS_URL text");
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN PAGE_TYPE integer");
			db.execSQL("ALTER TABLE ZCUserPage ADD COLUMN IS_CREATE_TICKET integer");
			db.execSQL("ALTER TABLE ZCUserPage ADD COLUMN IS_SERVICE_TICKET integer");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DROPBOX_ACCESS_TOKEN text");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DROPBOX_TOKEN_SECRET text");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN ON_CHANGE text");
			db.execSQL("CREATE TABLE ZCUserGroup ('ID' integer NOT NULL, 'GROUP_ID' integer NOT NULL, 'USER_ID' integer NOT NULL, PRIMARY KEY (ID) )");
			db.execSQL("CREATE TABLE ZCPageGroup ('ID' integer NOT NULL, 'GROUP_ID' integer NOT NULL, 'PAGE_ID' integer NOT NULL, PRIMARY KEY (ID) )");
			db.execSQL("ALTER TABLE ZCUser ADD COLUMN IS_GROUP INTEGER");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN RECORDS_DOWNLOAD_SIZE INTEGER");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN LOCATION_UPDATE_IN_METERS INTEGER");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_ACTION integer");

			db.execSQL("ALTER TABLE ZCElement ADD COLUMN KEYBOARD_TYPE integer");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN DYNAMIC_LABEL text");
			db.execSQL("CREATE TABLE ZCPageLabel ('PAGE_ID' integer NOT NULL, 'LANG_CODE' text NOT NULL, 'LABEL' text, PRIMARY KEY (PAGE_ID, LANG_CODE) )");
			db.execSQL("CREATE TABLE ZCElementLabel ('PAGE_ID' integer NOT NULL, 'ELEMENT_ID' integer NOT NULL, 'LANG_CODE' text NOT NULL, 'LABEL' text, 'CONDITION' text, PRIMARY KEY(PAGE_ID, ELEMENT_ID, LANG_CODE))");
			db.execSQL("CREATE TABLE ZCOptionsLabel ('OPTION_ID' integer NOT NULL, 'OPTION_LIST_ID' integer NOT NULL, 'LANG_CODE' text NOT NULL, 'LABEL' text, PRIMARY KEY(OPTION_LIST_ID, OPTION_ID, LANG_CODE) )");

		}

		if (oldVersion < 2) {
			ZLog.d("em2.DatabaseHelper", "Running version 2 SQL statements");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN JAVASCRIPT_STATE TEXT");
		}

		if (oldVersion < 3) {
			ZLog.d("em2.DatabaseHelper", "Running version 3 SQL statements");
			db.execSQL("ALTER TABLE ZCUser ADD COLUMN FIRSTNAME TEXT");
			db.execSQL("ALTER TABLE ZCUser ADD COLUMN LASTNAME TEXT");
			db.execSQL("ALTER TABLE ZCUser ADD COLUMN EMAIL TEXT");
		}

		if (oldVersion < 4) {
			ZLog.d("em2.DatabaseHelper", "Running version 4 SQL statements");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN BUTTON_TEXT_COLOR TEXT");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN SHOW_SUBMIT_BUTTON INTEGER");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN ENABLE_BUTTON_TEXT_COLOR INTEGER");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DROPBOX_USER_ID TEXT");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN PROFILE_ID INTEGER");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN SERVER_ID TEXT");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN OLD_SERVER_ID_LIST TEXT");

			// Force an update of company info
			db.execSQL("UPDATE ZCCompanyInfo SET VERSION = 0");
		}

		if (oldVersion < 5) {
			ZLog.d("em2.DatabaseHelper", "Running version 5 SQL statements");
			// Dropping first recreates the table empty, with TYPE as primary key, which
			// setVersion's replace depends on.
			db.execSQL("DROP TABLE IF EXISTS ZCVersion");
			db.execSQL("CREATE TABLE ZCVersion ('TYPE' TEXT PRIMARY KEY NOT NULL, 'VERSION' INTEGER NOT NULL)");
		}

		if (oldVersion < 6) {
			ZLog.d("em2.DatabaseHelper", "Running version 6 SQL statements");
			ZLog.d("DatabaseHelper", "Update DB with STRUCTURE_STATUS status");

			// First add the columns
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN STRUCTURE_STATUS INTEGER");
			// Existing pages start at status 0 and existing option lists at 1.
			db.execSQL(String.format(Locale.US, "UPDATE ZCPage SET STRUCTURE_STATUS = 0"));

			db.execSQL("ALTER TABLE ZCOptionList ADD COLUMN STRUCTURE_STATUS INTEGER");
			db.execSQL(String.format(Locale.US, "UPDATE ZCOptionList SET STRUCTURE_STATUS = 1"));
		}

		if (oldVersion < 7) {
			ZLog.d("em2.DatabaseHelper", "Running version 7 SQL statements");

			ZLog.d("DatabaseHelper", "Update existing DB to remove company info table");

            /* Company info is no longer stored in the main database; it is moved
			 * to the separate company info database before the table is dropped.
			 */
			ContentValues values = loadCompanyInfo(db);
			// Receives empty values when the old table had no named row, as on a new file built
			// through onCreate.
			ZCCompanyInfo.update(values);

			db.execSQL("DROP TABLE ZCCompanyInfo");
		}

		if (oldVersion < 8) {
			ZLog.d("em2.DatabaseHelper", "Running version 8 SQL statements");

			ZLog.d("DatabaseHelper", "Update existing DB to remove and alter ZCDataRecordProcessing table to add foreign key");

			// SQLite cannot add a foreign key to an existing table, so the table is dropped and
			// recreated, and any rows already in it are discarded.
			db.execSQL("DROP TABLE ZCRecordPostProcessing");
			db.execSQL("CREATE TABLE ZCRecordPostProcessing (RECORD_ID INTEGER NOT NULL, ACTION TEXT NOT NULL,  " +
					"FOREIGN KEY(RECORD_ID) REFERENCES ZCDataRecord(ID))");
		}

		if (oldVersion < 9) {
			ZLog.d("em2.Databasehelper", "Running version 9 SQL statements");

			ZLog.d("DatabaseHelper", "Updating existing DB to add tables for ZCElementAttributes and ZCPageAttributes");
			db.execSQL("CREATE TABLE ZCElementAttribute (" +
					"PAGE_ID INTEGER," +
					"ELEMENT_ID INTEGER," +
					"ATTRIBUTES TEXT," +
					"PRIMARY KEY (PAGE_ID, ELEMENT_ID))");

			db.execSQL("CREATE TABLE ZCPageAttribute (" +
					"PAGE_ID INTEGER," +
					"ATTRIBUTES TEXT," +
					"PRIMARY KEY (PAGE_ID))");
		}

		if (oldVersion < 10) {
			db.execSQL("ALTER TABLE ZCDataFieldBlob ADD COLUMN DOWNLOAD_URL TEXT");
		}

		if (oldVersion < 11) {
			// Existing users receive -1 through the column default.
			db.execSQL("ALTER TABLE ZCUser ADD COLUMN VERSION INTEGER Default -1");
		}

		if (oldVersion < 12) {
			ContentValues cv = new ContentValues(1);
			cv.putNull("LABEL");

			// Empty labels become NULL in all three label tables; rows with NULL or non-empty
			// labels are left as they are.
			db.update("ZCPageLabel", cv, "LABEL = ''", null);
			db.update("ZCOptionsLabel", cv, "LABEL = ''", null);
			db.update("ZCElementLabel", cv, "LABEL = ''", null);
		}

		if (oldVersion < 13) {
			// NAME is UNIQUE, so inserting a second entry with the same name fails unless a
			// conflict strategy is given.
			db.execSQL("CREATE TABLE ZCServerConfig (" +
					"ID INTEGER ," +
					"NAME text UNIQUE NOT NULL," +
					"VALUE text NOT NULL" +
					")");
		}

		if (oldVersion < 14) {
			// Rebuilds ZCDataFieldBlob without the primary key on DATA_FIELD_ID and adds
			// MEDIA_FILE, which is NULL for copied rows. The old table must be dropped before the
			// rename because its name is taken until then.
			db.execSQL("CREATE TABLE ZCDataFieldBlob1 (DATA_FIELD_ID INTEGER NOT NULL," +
					"VALUE_BLOB BLOB," +
					"DOWNLOAD_URL TEXT," +
					"MEDIA_FILE TEXT)");

			db.execSQL("INSERT INTO ZCDataFieldBlob1(DATA_FIELD_ID, VALUE_BLOB, DOWNLOAD_URL) SELECT DATA_FIELD_ID, VALUE_BLOB, DOWNLOAD_URL FROM ZCDataFieldBlob");
			db.execSQL("DROP TABLE ZCDataFieldBlob");
			db.execSQL("ALTER TABLE ZCDataFieldBlob1 RENAME TO ZCDataFieldBlob");
		}

		// Indexing comes last because indexDatabase reads and writes ZCVersion, which block 5
		// creates. Only new files and files from version 0 are indexed here; other files are
		// indexed only when indexDatabase is called directly.
		if (oldVersion < 1) {
			// Index the database
			indexDatabase(db);
		}
	}

	/**
	 * Reads the password now stored in preferences, then reopens the database. It rekeys with that
	 * password only in builds where EMApplication.isAppEs is true, then stores the password as the
	 * last good one. Returns true in all paths.
	 */
	public boolean rekeyDatabase() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String newPassword = sharedPref.getString("password", "");
		String dbName = dataDbName();
		boolean ret = true;

		if (newPassword != null) {
			initializeDatabaseWithName(dbName, EMApplication.getInstance().getLastGoodPassword(), newPassword);
		}
		EMApplication.getInstance().setLastGoodPassword(newPassword);
		return (ret);
	}


}
