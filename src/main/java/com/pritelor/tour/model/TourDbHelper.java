package com.pritelor.tour.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.tour.TourStatus;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;

/**
 * Helper methods to interact with the Tour database tables
 */

public class TourDbHelper {
  private static final String TAG = TourDbHelper.class.getSimpleName();

  private TourStopProgressDAO mTourStopProgressDAO;

  public TourDbHelper() {
    mTourStopProgressDAO = new TourStopProgressDAO();
  }

  /**
   * Get the progress for a {@link com.selbero.azimov.model.Venue#serial()} stop and tour serial.
   *
   * @return TourStopProgress model.
   */
  @NonNull
  public TourStopProgress getTourStopProgress(long stopSerial, long tourSerial) {
    return mTourStopProgressDAO.get(stopSerial, tourSerial);
  }

  /**
   * Save TourStopProgress to the database
   *
   * @param stopProgress TourStopProgress object to save to the database
   */
  public void saveTourStopProgress(TourStopProgress stopProgress) {
    mTourStopProgressDAO.saveToDb(stopProgress);
  }

  /**
   * Save a list of TourStopProgress objects to the database.
   * <p>
   * Recommended when save multiple progress objects
   *
   * @param stopProgressList List of tour stop progress objects to save
   */
  public void saveTourStopProgress(List<TourStopProgress> stopProgressList) {
    mTourStopProgressDAO.saveToDb(stopProgressList);
  }

  /**
   * Get the status for a {@link com.selbero.azimov.model.Venue}.
   *
   * @return TourStatus - not started, in progress, complete
   */
  @NonNull
  public TourStatus getTourStatus(@Nullable DataObject venueObject) {
    if (venueObject == null) {
      return TourStatus.NOT_STARTED;
    }

    // Get the stop serial list for the tour
    List<Long> stopList = getTourStopSerialList(venueObject);
    int progress = 0;
    int complete = 0;
    int stopsIgnored = 0;

    // Get the progress for each stop
    List<TourStopProgress> stopProgressList = mTourStopProgressDAO.getListForTour(venueObject.serial());
    for (int i = 0; i < stopProgressList.size(); i++) {
      TourStopProgress stopProgress = stopProgressList.get(i);
      // Make sure the progress is for a stop of this tour
      long serial = stopProgress.getStopSerial();
      // Progress rows for stops no longer listed under the tour are ignored, so stale rows cannot
      // raise the counts.
      if (stopList.contains(serial)) {
        // Only include stops that are enabled
        if (stopProgress.isEnabled()) {
          complete += (stopProgress.isComplete() ? 1 : 0);
          progress += stopProgress.getProgressSeconds();
        } else {
          stopsIgnored++;
        }
      }
    }

    // Disabled stops are taken out of the target count, so a tour of 5 stops with 1 disabled is
    // complete once 4 are done. A tour with no stops and no rows also lands here (0 == 0 - 0) and
    // counts as complete.
    if (complete == stopList.size() - stopsIgnored) {
      return TourStatus.COMPLETE;
    } else {
      // Any completed stop or any seconds spent on an enabled stop is enough to count the tour as
      // started.
      return (progress > 0 || complete > 0) ? TourStatus.IN_PROGRESS : TourStatus.NOT_STARTED;
    }
  }

  /**
   * Get the {@link com.selbero.azimov.model.Venue} stop serial
   * <p>
   * Based on sort order (index) and completed
   *
   * @param venueObject Tour that contains stops.
   * @return Serial for the next stop to goto or -1 if no stops for tour
   */
  public long getTourNextStop(@Nullable DataObject venueObject) {
    List<Long> stopList = getTourStopSerialList(venueObject);
    // The stop list is already empty when the venue is null or not a Venue, so the null check here
    // only guards the serial lookup below.
    if (stopList.isEmpty() || venueObject == null) {
      return -1;
    }

    long stopSerial = stopList.get(0);
    List<TourStopProgress> stopProgressList = mTourStopProgressDAO.getListForTour(venueObject.serial());
    for (int i = 0; i < stopList.size(); i++) {
      stopSerial = stopList.get(i);
      boolean validStop = true;
      for (int j = 0; j < stopProgressList.size(); j++) {
        TourStopProgress stopProgress = stopProgressList.get(j);
        // Skip stops that are disabled or already complete
        if (stopSerial == stopProgress.getStopSerial() && (!stopProgress.isEnabled() || stopProgress.isComplete())) {
          validStop = false;
          break;
        }
      }

      if (validStop) {
        return stopSerial;
      }
    }

    // When every stop is disabled or complete, this falls back to the last stop in sort order
    // rather than -1.
    return stopSerial;
  }

  /**
   * Update all {@link com.pritelor.tour.model.TourStopProgress} models to be reset
   * <p>
   * This will reset progress & completed for all stops within the tour.
   */
  public void resetTour(@Nullable DataObject venueObject) {
    if (venueObject == null) {
      return;
    }

    // Get the progress for each stop
    List<TourStopProgress> stopProgressList = mTourStopProgressDAO.getListForTour(venueObject.serial());
    // Only stops that already have a row are reset; the enabled flag is left as it was.
    for (int i = 0; i < stopProgressList.size(); i++) {
      TourStopProgress stopProgress = stopProgressList.get(i);
      stopProgress.setProgressSeconds(0);
      stopProgress.setIsComplete(false);
    }

    // All resets go through one batch save, so they are written inside a single transaction.
    mTourStopProgressDAO.saveToDb(stopProgressList);
  }

  @NonNull
  public List<Long> getTourStopSerialList(@Nullable DataObject venueObject) {
    // Get the stop serial list for the current tour
    List<Long> stopList = new ArrayList<>();
    // Only Venue objects expose their sub-venues, so any other DataObject yields an empty list.
    if (venueObject == null || !(venueObject instanceof Venue)) {
      return stopList;
    }

    Cursor cursor = null;
    try {
      cursor = ((Venue) venueObject).subVenuesSortOrder();
      if (cursor != null) {
        while (cursor.moveToNext()) {
          // Column 0 of the sort-order cursor is read as the stop serial, and the list keeps the
          // cursor's order, which getTourNextStop relies on.
          stopList.add(cursor.getLong(0));
        }
      }
    } catch (SQLException e) {
      // On a query error the stops read so far are returned, so callers may see a partial list.
      Log.d(TAG, "getTourStopSerialList: " + e.getMessage());
    } finally {
      DatabaseUtil.closeCursor(cursor);
    }

    return stopList;
  }

  @Nullable
  public Nav getDiscoverPageNav(long serial) {
    // No tour serial, nothing to look up
    if (serial == -1) {
      return null;
    }

    Nav nav = null;
    SqliteDB db = Database.getDB();
    if (db != null) {
      Cursor c = null;
      try {
        String statement = "SELECT dl.group_id FROM discover_links " +
            "dl JOIN venue tour on dl.serial_ref = tour.serial " +
            "WHERE tour.serial = ?";

        c = db.query(statement, new String[]{String.valueOf(serial)});
        if (c.moveToFirst()) {
          // A Nav is built only when a discover link row exists for the tour; otherwise null is
          // returned.
          nav = new Nav("/discover");
          nav.setGroupId(c.getString(0));
        }
      } catch (SQLException e) {
        Log.d(TAG, "getDiscoverPageNav: " + e.getMessage());
      } finally {
        DatabaseUtil.closeCursor(c);
      }
    }

    return nav;
  }
}
