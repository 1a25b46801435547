// Stand-in for net.sqlcipher.database.SQLiteQueryBuilder (SQLCipher for Android 3.x): hands the
// query on to android.database.sqlite.SQLiteQueryBuilder on the wrapped platform database.
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        try {
            return SQLiteDatabase.wrap(mBuilder.query(db.getPlatformDatabase(), projectionIn, selection,
                    selectionArgs, groupBy, having, sortOrder));
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
