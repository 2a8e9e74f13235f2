// Stand-in for net.sqlcipher.database.SQLiteException of SQLCipher for Android (native library
// can't load on the JVM). The stand-in SQLiteDatabase throws it for every SQLite failure,
// including a wrong key ("file is not a database").
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

	public SQLiteException(String message) {
		super(message);
	}

	public SQLiteException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The same failure as this package's type: constraint violations keep their own class. */
	static SQLiteException from(android.database.sqlite.SQLiteException e) {
		if (e instanceof SQLiteException) {
			return (SQLiteException) e;
		}
		if (e instanceof android.database.sqlite.SQLiteConstraintException) {
			return new SQLiteConstraintException(e.getMessage(), e);
		}
		return new SQLiteException(e.getMessage(), e);
	}
}
