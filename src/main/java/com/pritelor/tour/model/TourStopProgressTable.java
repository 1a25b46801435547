package com.pritelor.tour.model;

/**
 * Table that stores the {@link com.pritelor.tour.model.TourStopProgress} data
 * associated with a tour stop.
 */

public class TourStopProgressTable {

  /**
   * Enums represent the column value.
   */
  public enum Columns {
    stop,
    tour,
    progress_seconds,
    complete,
    enabled;

    /**
     * @return a String[] of the enum names
     */
    public static String[] columnNames() {
      // The order here sets the projection order used when reading rows back in get.
      return new String[] {
          stop.name(),
          tour.name(),
          progress_seconds.name(),
          complete.name(),
          enabled.name()
      };
    }
  }

  public static final String TABLE_NAME = "tour_stop_progress";

  /**
   * The primary key on (stop, tour) allows one progress row per stop per tour and lets
   * insert-with-replace upsert on it. The defaults match a new TourStopProgress object.
   */
  public static final String CREATE_TABLE =
    "CREATE TABLE " + TABLE_NAME +
            "(" + Columns.stop.name() + " TEXT NOT NULL," +
            Columns.tour.name() + " TEXT NOT NULL," +
            Columns.progress_seconds.name() + " INTEGER DEFAULT 0," +
            Columns.complete.name() + " INTEGER DEFAULT 0," +
            Columns.enabled.name() + " INTEGER DEFAULT 1, " +
            "PRIMARY KEY(" + Columns.stop.name() + "," + Columns.tour.name() + "))";
}
