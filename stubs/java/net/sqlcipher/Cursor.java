// Stand-in for net.sqlcipher.Cursor of SQLCipher for Android, whose native library can't load on
// the JVM: the cursor type that the stand-in SQLiteDatabase returns, an android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
