package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A row of the event database (event, venue, index item, attendee...), identified by its type and
 * serial. The row is read on first access (and again after reload()), with every column kept as
 * text; REAL columns keep a double's full precision.
 */
public abstract class DataObject implements Serializable {

    private static final String TAG = "com.selbero.azimov.model.DataObject";

    /** Placeholders in links are written {:column:}, e.g. "http://site/{:serial:}". */
    private static final Pattern FIELD_PATTERN = Pattern.compile("\\{:([A-Za-z0-9_]+):\\}");

    private final String mType;
    private final String mTable;
    private final long mSerial;
    /**
     * Null until first read and again after reload(); only touched under this object's lock.
     */
    private HashMap<String, String> mValues;

    protected DataObject(String type, String table, long serial) {
        mType = type;
        mTable = table;
        mSerial = serial;
    }

    public long serial() {
        return mSerial;
    }

    /** The object type, e.g. "event", "venue", "index", "attendee". */
    public String getType() {
        return mType;
    }

    public boolean isType(String type) {
        return mType.equalsIgnoreCase(type);
    }

    public boolean exist() {
        // An empty map stands for every kind of absence: no row with this serial, no open
        // database, or a failed read. It stays cached until reload().
        return !values().isEmpty();
    }

    public String name() {
        return getValue("name");
    }

    public String picture_url() {
        return getValue("picture_url");
    }

    public String picture_big_url() {
        return getValue("picture_big_url");
    }

    /** Only objects that can be put in the agenda (events) have one. */
    public AgendaObj getAgendaObj() {
        return null;
    }

    /** The value of a column of this object's row, null when absent. */
    public String getValue(String column) {
        return values().get(column);
    }

    protected long getLongValue(String column, long def) {
        final String value = getValue(column);
        if (!TextUtils.isEmpty(value)) {
            try {
                // Parsed as a double first, so a REAL stored as "12.0" still gives 12. The
                // fraction is cut toward zero ("3.9" gives 3, "-3.9" gives -3), and values beyond
                // the long range clamp to its limits.
                return (long) Double.parseDouble(value);
            } catch (NumberFormatException e) {
                Log.d(TAG, "getLongValue " + column + ": " + value);
            }
        }
        return def;
    }

    /**
     * Replaces each {:column:} in the text with the value of that column. A trim entry for a column
     * removes the given text from the value (e.g. "@" from a twitter handle); encode URL-encodes it.
     * Unknown columns become empty.
     */
    public String formatObjectValues(Context context, String text, Map<String, String> trim, boolean encode) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        final Matcher matcher = FIELD_PATTERN.matcher(text);
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            final String column = matcher.group(1);
            // The serial comes from the field, so {:serial:} is filled even when the row does not
            // exist.
            String value = "serial".equals(column) ? String.valueOf(mSerial) : getValue(column);
            if (value == null) {
                value = "";
            }
            if (trim != null && !TextUtils.isEmpty(trim.get(column))) {
                // Every occurrence is removed, then surrounding spaces. This runs before encoding,
                // so the trim text is matched against the raw value.
                value = value.replace(trim.get(column), "").trim();
            }
            if (encode) {
                value = Uri.encode(value);
            }
            // Quoted, so a "$" or "\" in a value is copied as is and not read as a group
            // reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Synchronized so that threads reaching the first access at the same time load the row only
     * once.
     */
    private synchronized Map<String, String> values() {
        if (mValues == null) {
            mValues = load();
        }
        return mValues;
    }

    /** The row is read again at the next access (the page reloads its sections). */
    public synchronized void reload() {
        mValues = null;
    }

    private HashMap<String, String> load() {
        final HashMap<String, String> values = new HashMap<>();
        final SqliteDB db = Database.getDB();
        if (db == null) {
            return values;
        }
        Cursor cursor = null;
        try {
            // The table name comes from the subclass constructor and is joined into the SQL; only
            // the serial is a bound argument.
            cursor = db.query("SELECT * FROM " + mTable + " WHERE serial = ?", new String[]{String.valueOf(mSerial)});
            // Only the first row is read.
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    values.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT
                            ? String.valueOf(cursor.getDouble(i)) : cursor.getString(i));
                }
            }
        } catch (RuntimeException e) {
            // The map built so far (possibly empty) is returned and cached like a good read.
            Log.e(TAG, "load " + mTable + " " + mSerial, e);
        } finally {
            DatabaseUtil.closeCursor(cursor);
        }
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataObject)) {
            return false;
        }
        final DataObject other = (DataObject) o;
        // Identity is type plus serial only, never the loaded values. The type is compared with
        // case, unlike isType().
        return mSerial == other.mSerial && mType.equals(other.mType);
    }

    @Override
    public int hashCode() {
        // Matches equals(): the 64-bit serial is folded into an int the same way Long.hashCode
        // does.
        return mType.hashCode() * 31 + (int) (mSerial ^ (mSerial >>> 32));
    }

    @Override
    public String toString() {
        return mType + "/" + mSerial;
    }
}
