// Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android, whose native library
// can't load on the JVM. Hands on to android.database.sqlite.SQLiteDatabase (real SQLite under
// Robolectric). The data is NOT encrypted; the key is kept in force by a check row in the file:
// a keyed file holds a salted PBKDF2 hash of its key in table KEY_TABLE, and opening it with
// another key (or none) fails with SQLiteException "file is not a database", as does opening a
// plain file that already has content (besides the platform's android_metadata) with a key. PRAGMA rekey (through execSQL) and rekey()
// replace the check row. Only the members the app calls are here.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SQLiteDatabase {

	public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
	public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

	static final String KEY_TABLE = "stand_in_key_check";
	private static final Pattern REKEY = Pattern.compile(
			"\\s*PRAGMA\\s+rekey\\s*=\\s*'((?:[^']|'')*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

	final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native library here; the stand-in uses the platform SQLite. */
	public static void loadLibs(Context context) {
	}

	/** Opens (creating if needed) the file with the given key; a wrong key throws SQLiteException. */
	static SQLiteDatabase openOrCreateDatabase(File file, String key,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
		android.database.sqlite.SQLiteDatabase db;
		try {
			db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory);
		} catch (android.database.sqlite.SQLiteException e) {
			throw SQLiteException.from(e);
		}
		try {
			checkKey(db, key == null ? "" : key);
		} catch (RuntimeException e) {
			db.close();
			throw e;
		}
		return new SQLiteDatabase(db);
	}

	private static void checkKey(android.database.sqlite.SQLiteDatabase db, String key) {
		try {
			boolean keyed = DatabaseUtils.longForQuery(db,
					"SELECT count(*) FROM sqlite_master WHERE name = ?", new String[]{KEY_TABLE}) > 0;
			if (keyed) {
				if (key.isEmpty() || !matches(db, key)) {
					throw new SQLiteException("file is not a database");
				}
			} else if (!key.isEmpty()) {
				boolean empty = DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE name != 'android_metadata'", null) == 0
						&& db.getVersion() == 0;
				if (!empty) {
					throw new SQLiteException("file is not a database");
				}
				writeKey(db, key);
			}
		} catch (android.database.sqlite.SQLiteException e) {
			throw SQLiteException.from(e);
		}
	}

	private static boolean matches(android.database.sqlite.SQLiteDatabase db, String key) {
		try (android.database.Cursor c = db.rawQuery("SELECT SALT, HASH FROM " + KEY_TABLE, null)) {
			return c.moveToFirst() && MessageDigest.isEqual(c.getBlob(1), hash(key, c.getBlob(0)));
		}
	}

	private static void writeKey(android.database.sqlite.SQLiteDatabase db, String key) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (SALT BLOB, HASH BLOB)");
		db.execSQL("DELETE FROM " + KEY_TABLE);
		db.execSQL("INSERT INTO " + KEY_TABLE + " (SALT, HASH) VALUES (?, ?)", new Object[]{salt, hash(key, salt)});
	}

	private static byte[] hash(String key, byte[] salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, 4000, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Changes the key of this open database; an empty key leaves the file unkeyed. */
	public void rekey(String key) {
		run(() -> {
			db.beginTransaction();
			try {
				db.execSQL("DROP TABLE IF EXISTS " + KEY_TABLE);
				if (key != null && !key.isEmpty()) {
					writeKey(db, key);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return null;
		});
	}

	private static <T> T run(Supplier<T> op) {
		try {
			return op.get();
		} catch (android.database.sqlite.SQLiteException e) {
			throw SQLiteException.from(e);
		}
	}

	public void execSQL(String sql) {
		Matcher rekey = REKEY.matcher(sql);
		if (rekey.matches()) {
			rekey(rekey.group(1).replace("''", "'"));
			return;
		}
		run(() -> {
			db.execSQL(sql);
			return null;
		});
	}

	public void execSQL(String sql, Object[] bindArgs) {
		run(() -> {
			db.execSQL(sql, bindArgs);
			return null;
		});
	}

	public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
		return run(() -> new CipherCursor(db.rawQuery(sql, selectionArgs)));
	}

	/** Binds each argument with its own type (integer, real, text, blob, null). */
	public net.sqlcipher.Cursor rawQuery(String sql, Object[] args) {
		android.database.sqlite.SQLiteDatabase.CursorFactory binder = (database, driver, editTable, query) -> {
			for (int i = 0; args != null && i < args.length; i++) {
				Object a = args[i];
				if (a == null) {
					query.bindNull(i + 1);
				} else if (a instanceof Long || a instanceof Integer || a instanceof Short || a instanceof Byte) {
					query.bindLong(i + 1, ((Number) a).longValue());
				} else if (a instanceof Number) {
					query.bindDouble(i + 1, ((Number) a).doubleValue());
				} else if (a instanceof byte[]) {
					query.bindBlob(i + 1, (byte[]) a);
				} else {
					query.bindString(i + 1, a.toString());
				}
			}
			return new SQLiteCursor(driver, editTable, query);
		};
		return run(() -> new CipherCursor(db.rawQueryWithFactory(binder, sql, null, null)));
	}

	public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return run(() -> new CipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)));
	}

	public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return run(() -> new CipherCursor(
				db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)));
	}

	public net.sqlcipher.Cursor query(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return run(() -> new CipherCursor(
				db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)));
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return run(() -> db.insert(table, nullColumnHack, values));
	}

	public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
		return run(() -> db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm));
	}

	public long replace(String table, String nullColumnHack, ContentValues values) {
		return run(() -> db.replace(table, nullColumnHack, values));
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return run(() -> db.update(table, values, whereClause, whereArgs));
	}

	public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
			int conflictAlgorithm) {
		return run(() -> db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm));
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return run(() -> db.delete(table, whereClause, whereArgs));
	}

	public void beginTransaction() {
		run(() -> {
			db.beginTransaction();
			return null;
		});
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		run(() -> {
			db.endTransaction();
			return null;
		});
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	/** Closing an already closed database does nothing. */
	public void close() {
		if (db.isOpen()) {
			db.close();
		}
	}

	private static final class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
		CipherCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
