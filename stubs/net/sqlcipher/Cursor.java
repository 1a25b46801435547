// Stand-in for net.sqlcipher.Cursor (SQLCipher for Android 3.x): the cursor type its SQLiteDatabase
// returns. Here it is an android.database.Cursor from the platform SQLite.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
