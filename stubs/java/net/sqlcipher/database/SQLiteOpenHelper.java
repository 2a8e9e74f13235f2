// Stand-in for net.sqlcipher.database.SQLiteOpenHelper of SQLCipher for Android, whose native
// library can't load on the JVM. Opens the named file in the app's database folder with a key
// through the stand-in SQLiteDatabase (platform SQLite), then creates or upgrades it to the
// helper's version in one transaction and calls onOpen. One handle serves reads and writes.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

	private final Context mContext;
	private final String mName;
	private final android.database.sqlite.SQLiteDatabase.CursorFactory mFactory;
	private final int mNewVersion;
	private SQLiteDatabase mDatabase;

	public SQLiteOpenHelper(Context context, String name,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
		if (version < 1) {
			throw new IllegalArgumentException("Version must be >= 1, was " + version);
		}
		mContext = context;
		mName = name;
		mFactory = factory;
		mNewVersion = version;
	}

	/** Opens the database with the key; a wrong key throws SQLiteException. */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;
		}
		File file = mContext.getDatabasePath(mName);
		File dir = file.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, password, mFactory);
		try {
			int version = db.db.getVersion();
			if (version != mNewVersion) {
				if (version > mNewVersion) {
					throw new SQLiteException("Can't downgrade database from version " + version + " to "
							+ mNewVersion);
				}
				db.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version, mNewVersion);
					}
					db.db.setVersion(mNewVersion);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			onOpen(db);
		} catch (RuntimeException e) {
			db.close();
			throw e instanceof android.database.sqlite.SQLiteException
					? SQLiteException.from((android.database.sqlite.SQLiteException) e) : e;
		}
		mDatabase = db;
		return db;
	}

	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		return getWritableDatabase(password);
	}

	public synchronized void close() {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void onOpen(SQLiteDatabase db) {
	}
}
