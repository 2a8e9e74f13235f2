// Stand-in for net.sqlcipher.database.SQLiteConstraintException of SQLCipher for Android (native
// library can't load on the JVM): a constraint violation (foreign key, unique, not null).
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {

	public SQLiteConstraintException(String message, Throwable cause) {
		super(message, cause);
	}
}
