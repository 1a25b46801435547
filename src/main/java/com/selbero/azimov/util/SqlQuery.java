/*
 * Carries one SQL string and its ordered "?" values together, ready to hand to a raw query. The
 * Builder collects SELECT parts and writes them out in clause order with build.
 */
package com.selbero.azimov.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text with its "?" arguments, built by appending or through {@link Builder}.
 */
public class SqlQuery {

    private final StringBuilder mSql = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();

    public SqlQuery sqlAppend(String sql) {
        mSql.append(sql);
        return this;
    }

    /**
     * The value is stored as text; String.valueOf turns null into "null". Arguments must be
     * appended in the order their "?" marks appear.
     */
    public SqlQuery sqlArgsAppend(Object arg) {
        mArgs.add(String.valueOf(arg));
        return this;
    }

    public String getSql() {
        return mSql.toString();
    }

    /**
     * Returns a fresh array on every call.
     */
    public String[] getSqlArgs() {
        return mArgs.toArray(new String[mArgs.size()]);
    }

    public static class Builder {

        private String[] mProjection;
        private String mTables;
        private boolean mDistinct;
        private final StringBuilder mWhere = new StringBuilder();
        private final List<Object> mWhereArgs = new ArrayList<>();
        private String mOrderBy;

        public Builder setProjection(String[] projection) {
            mProjection = projection;
            return this;
        }

        public Builder setTables(String tables) {
            mTables = tables;
            return this;
        }

        public Builder setDistinct(boolean distinct) {
            mDistinct = distinct;
            return this;
        }

        /** Appends raw text to the WHERE clause (no implicit AND) with the args of its "?". */
        public Builder appendWhere(String where, Object... args) {
            mWhere.append(where);
            for (Object arg : args) {
                mWhereArgs.add(arg);
            }
            return this;
        }

        public Builder orderBy(String orderBy) {
            mOrderBy = orderBy;
            return this;
        }

        public SqlQuery build() {
            SqlQuery query = new SqlQuery();
            query.sqlAppend(mDistinct ? "SELECT DISTINCT " : "SELECT ");
            // A null or empty projection selects every column.
            query.sqlAppend(mProjection == null || mProjection.length == 0 ? "*" : TextUtils.join(", ", mProjection));
            query.sqlAppend(" FROM ").sqlAppend(mTables);
            if (mWhere.length() > 0) {
                query.sqlAppend(" WHERE ").sqlAppend(mWhere.toString());
            }
            if (!TextUtils.isEmpty(mOrderBy)) {
                query.sqlAppend(" ORDER BY ").sqlAppend(mOrderBy);
            }
            // WHERE arguments are appended after the text, which works because only the WHERE
            // clause holds "?" marks. Example: projection {"a","b"}, table "t", appendWhere("x =
            // ?", 5), orderBy "a" builds "SELECT a, b FROM t WHERE x = ? ORDER BY a" with args
            // ["5"].
            for (Object arg : mWhereArgs) {
                query.sqlArgsAppend(arg);
            }
            return query;
        }
    }
}
