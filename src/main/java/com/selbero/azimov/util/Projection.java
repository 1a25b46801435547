package com.selbero.azimov.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ordered column list of a SELECT.
 */
public class Projection {

    private final List<String> mColumns;

    public Projection(String... columns) {
        // The columns are copied into an ArrayList because Arrays.asList is fixed-size and
        // addColumn would throw.
        mColumns = new ArrayList<>(Arrays.asList(columns));
    }

    public void addColumn(String column) {
        mColumns.add(column);
    }

    /** The columns joined for a SELECT clause, e.g. "serial AS _id, title". */
    public String columnsSql() {
        return TextUtils.join(", ", mColumns);
    }

    /**
     * Order is kept, so cursor column indexes follow the order the columns were added.
     */
    public String[] columnsSqlArray() {
        return mColumns.toArray(new String[mColumns.size()]);
    }
}
