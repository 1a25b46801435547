package com.selbero.azimov.enums;

/**
 * Visibility of a row of the event database, as stored in the column Allowed.allowed.
 */
public enum DataObjectStatus {
    /**
     * The int stored in the column: visible is 1, invisible is 0.
     */
    visible(1), invisible(0);

    private final int mColumnValue;

    DataObjectStatus(int columnValue) {
        mColumnValue = columnValue;
    }

    public int getColumnValue() {
        return mColumnValue;
    }
}
