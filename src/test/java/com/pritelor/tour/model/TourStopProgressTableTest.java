package com.pritelor.tour.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourStopProgressTableTest {

    @Test
    public void replaceKeepsOneRowPerStopAndTour() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(TourStopProgressTable.CREATE_TABLE);
        ContentValues values = new ContentValues();
        values.put(TourStopProgressTable.Columns.stop.name(), "s1");
        values.put(TourStopProgressTable.Columns.tour.name(), "t1");
        values.put(TourStopProgressTable.Columns.progress_seconds.name(), 10);
        db.insertWithOnConflict(TourStopProgressTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values.put(TourStopProgressTable.Columns.progress_seconds.name(), 42);
        db.insertWithOnConflict(TourStopProgressTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        Cursor c = db.query(TourStopProgressTable.TABLE_NAME, TourStopProgressTable.Columns.columnNames(),
                null, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(42, c.getInt(2));
        assertEquals(1, c.getInt(4));
        c.close();
    }
}
