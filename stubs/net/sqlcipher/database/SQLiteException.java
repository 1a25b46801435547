// Stand-in for net.sqlcipher.database.SQLiteException (SQLCipher for Android 3.x); the stand-in
// SQLiteDatabase rethrows the platform's android.database.SQLException as this type.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
