/*
 * Reads and writes rows of the tour stop progress table in the user-data database, turning each
 * row into a TourStopProgress through getFromCursor and each model back into ContentValues for
 * insert-or-replace. Every public method first asks getDB for the database, which yields null when
 * the lookup throws, and then quietly returns an empty or default result. get never returns null,
 * because any missing or unreadable row becomes a fresh default record. The single-item save wraps
 * its argument in a list, so every write goes through the one transactional loop.
 */
package com.pritelor.tour.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Access the database and either get TourStopProgress or save
 * TourStopProgress to the UserData DB.
 */

public class TourStopProgressDAO {
  private static final String TAG = TourStopProgressDAO.class.getSimpleName();

  /**
   * Get existing TourStopProgress or create a new instance if
   * one doesn't exist.
   *
   * @param stopSerial the serial of the stop object to get
   * @return the object stored in the db or a new stop object
   */
  @NonNull
  public TourStopProgress get(long stopSerial, long tourSerial) {
    TourStopProgress progress = null;
    SQLiteDatabase db = getDB();

    if (db != null) {
      Cursor c = null;
      try {
        // Both serials are bound as strings, matching how saveToDb writes them into the TEXT stop
        // and tour columns.
        String selection = TourStopProgressTable.Columns.stop.name() + " = ? AND " +
            TourStopProgressTable.Columns.tour.name() + " = ?";
        c = db.query(TourStopProgressTable.TABLE_NAME,
                TourStopProgressTable.Columns.columnNames(),
                selection,
                new String[]{String.valueOf(stopSerial), String.valueOf(tourSerial)},
                null, null, null);

        // Only the first row is read; the primary key on stop and tour allows at most one match.
        if (c.moveToNext()) {
          progress = getFromCursor(c);
        }
      } catch (SQLException e) {
        Log.d(TAG, "get: " + e.getMessage());
      } finally {
        DatabaseUtil.closeCursor(c);
      }
    }

    // Reached when the database is null, no row matched, the query threw or the row could not be
    // parsed; the caller then gets defaults of 0 seconds, not complete and enabled.
    if (progress == null) {
      progress = new TourStopProgress(stopSerial, tourSerial);
    }

    return progress;
  }

  @NonNull
  public List<TourStopProgress> getListForTour(long tourSerial) {
    List<TourStopProgress> stopProgressList = new ArrayList<>();
    SQLiteDatabase db = getDB();
    // A tour serial of -1 means no tour, so no query is run and an empty list comes back.
    if (tourSerial == -1 || db == null) {
      return stopProgressList;
    }

    Cursor cursor = null;
    try {
      String query = "SELECT * FROM "
          + TourStopProgressTable.TABLE_NAME + " WHERE "
          + TourStopProgressTable.Columns.tour.name() + " = ?";
      cursor = db.rawQuery(query, new String[] { String.valueOf(tourSerial) });
      while (cursor.moveToNext()) {
        TourStopProgress progress = getFromCursor(cursor);
        // Rows that getFromCursor rejects are skipped, so one malformed row does not hide the rest
        // of the tour.
        if (progress != null) {
          stopProgressList.add(progress);
        }
      }
    } catch (SQLException e) {
      Log.d(TAG, "getListForTour: " + e.getMessage());
    } finally {
      DatabaseUtil.closeCursor(cursor);
    }

    return stopProgressList;
  }

  /**
   * Save this object to the database using insert or replace.
   *
   * @param progress object to save to the db
   */
  public void saveToDb(@Nullable TourStopProgress progress) {
    if (progress != null) {
      List<TourStopProgress> stopProgressList = new ArrayList<>();
      stopProgressList.add(progress);
      saveToDb(stopProgressList);
    }

  }

  /**
   * Save this object to the database using insert or replace.
   *
   * @param stopProgressList object list to save to the db
   */
  public void saveToDb(@Nullable List<TourStopProgress> stopProgressList) {
    SQLiteDatabase db = getDB();
    if (stopProgressList == null || stopProgressList.isEmpty() || db == null) {
      return;
    }

    try {
      db.beginTransaction();
      for (int i = 0; i < stopProgressList.size(); i++) {
        TourStopProgress stopProgress = stopProgressList.get(i);
        if (stopProgress != null) {
          ContentValues cv = new ContentValues();
          // With CONFLICT_REPLACE and the primary key on stop and tour, saving stop 12 of tour 3
          // twice leaves a single row holding the latest values.
          cv.put(TourStopProgressTable.Columns.stop.name(), String.valueOf(stopProgress.getStopSerial()));
          cv.put(TourStopProgressTable.Columns.tour.name(), String.valueOf(stopProgress.getTourSerial()));
          cv.put(TourStopProgressTable.Columns.progress_seconds.name(), stopProgress.getProgressSeconds());
          cv.put(TourStopProgressTable.Columns.complete.name(), (stopProgress.isComplete() ? 1 : 0));
          cv.put(TourStopProgressTable.Columns.enabled.name(), (stopProgress.isEnabled() ? 1 : 0));

          // Each insert has its own catch, so a failing row is logged and the loop still reaches
          // setTransactionSuccessful, committing the rows that did succeed.
          try {
            db.insertWithOnConflict(TourStopProgressTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
          } catch (SQLException e) {
            Log.d(TAG, "saveToDb: " + e.getMessage());
          }
        }
      }

      db.setTransactionSuccessful();
    } catch (SQLException e) {
      Log.d(TAG, "saveToDb: " + e.getMessage());
    } finally {
      // endTransaction runs in finally so the transaction is always closed; it commits only if
      // setTransactionSuccessful was reached and otherwise rolls back.
      db.endTransaction();
    }
  }

  /**
   * Get a TourStopProgress object from the cursor.
   *
   * @param cursor containing the data for the model
   * @return the new object or null if it couldn't be parsed correctly.
   */
  @Nullable
  private TourStopProgress getFromCursor(@NonNull Cursor cursor) {
    TourStopProgress stopProgress = null;

    int stopIndex = cursor.getColumnIndex(TourStopProgressTable.Columns.stop.name());
    int tourIndex = cursor.getColumnIndex(TourStopProgressTable.Columns.tour.name());
    int progressIndex = cursor.getColumnIndex(TourStopProgressTable.Columns.progress_seconds.name());
    int completeIndex = cursor.getColumnIndex(TourStopProgressTable.Columns.complete.name());
    int enabledIndex = cursor.getColumnIndex(TourStopProgressTable.Columns.enabled.name());
    // getColumnIndex returns -1 for a column missing from the cursor, and such a row cannot be
    // mapped.
    if (stopIndex == -1 || tourIndex == -1 || progressIndex == -1 || completeIndex == -1 || enabledIndex == -1) {
      return null;
    }

    // A null from parsing either text serial rejects the whole row instead of building a model
    // with a made-up key.
    Long stopSerial = MathUtil.parseLong(cursor.getString(stopIndex), null);
    Long tourSerial = MathUtil.parseLong(cursor.getString(tourIndex), null);
    if (stopSerial == null || tourSerial == null) {
      return null;
    }

    stopProgress = new TourStopProgress(stopSerial, tourSerial);
    stopProgress.setProgressSeconds(cursor.getLong(progressIndex));
    // saveToDb writes these flags as 1 or 0, so any other stored value reads as false.
    stopProgress.setIsComplete(cursor.getInt(completeIndex) == 1);
    stopProgress.setEnabled(cursor.getInt(enabledIndex) == 1);

    return stopProgress;
  }

  @Nullable
  private SQLiteDatabase getDB() {
    SQLiteDatabase db = null;
    try {
      // A failure opening the user-data database is logged and reported to callers as a null
      // database.
      db = UserData.getInstance().getdb();
    } catch (SQLException e) {
      Log.d(TAG, "getDB: " + e.getMessage());
    }

    return db;
  }
}
