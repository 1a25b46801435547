package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.util.SqliteDB;

import java.util.Locale;

/**
 * Details section listing the data-extension rows (table data_extension) of the page's object
 * for one display style, the section type (e.g. "action_email", "documents"), through a
 * DataExtensionAdapter. The rows are read when the section is made, off the main thread, and again
 * when the page reloads its sections. In edit mode save() writes the edited text back to its row.
 */
public class DataExtensionSection extends DetailsSectionImpl {

    /** Laid out for the adapter: 1 value, 2 title, 3 subtitle, 4 link, 5 picture, 6 short table, 7 serial. */
    private static final String QUERY = "SELECT serial AS _id, value, title, subtitle, link, picture, tbl, object_ref"
            + " FROM data_extension WHERE tbl = ? AND object_ref = ? AND style = ? ORDER BY sort_order, serial";

    private DataExtensionAdapter mAdapter;
    /** The query's arguments: short table, object serial, style. */
    private String[] mArgs;

    public DataExtensionSection(Cursor sectionInfo, DetailsView detailsView, DataObject dataObject) {
        super(sectionInfo, detailsView, dataObject);
        // The type must name an EStyle constant once upper-cased. Otherwise valueOf throws and no
        // section is made.
        final String type = sectionInfo.getString(COL_TYPE);
        // The constant itself, as the adapter tells clickable styles apart by identity.
        final DetailsDisplay.EStyle style = DetailsDisplay.EStyle.valueOf(type.toUpperCase(Locale.US));
        final FragmentActivity activity = getActivity();
        final String table = shortTable(dataObject);
        final SqliteDB db = Database.getDB();
        // Without an activity, a known object type or an open database, mArgs and mAdapter stay
        // null. The section is then NOT_ATTACHED, and onRefresh and save do nothing.
        if (activity != null && table != null && db != null) {
            // The style column is matched against the style's name, not the raw section type.
            mArgs = new String[]{table, String.valueOf(dataObject.serial()), style.getName()};
            final Cursor rows = db.query(QUERY, mArgs);
            if (rows != null) {
                mAdapter = new DataExtensionAdapter(activity, rows, getTitle(), style, false,
                        mNav.getAnalytics(), type, getStyleOptions(), dataObject);
                // Edit mode is read from the page's Nav only once, here.
                if (mNav.isEditing()) {
                    mAdapter.switchToEditMode();
                }
            }
        }
    }

    /**
     * @return the short table name of the object's rows (e, et, v, a), null for other objects
     */
    private static String shortTable(DataObject dataObject) {
        switch (dataObject == null ? "" : dataObject.getType()) {
            case "event":
                return "e";
            case "index":
                return "et";
            case "venue":
                return "v";
            case "attendee":
                return "a";
            default:
                return null;
        }
    }

    @Override
    public Status getStatus() {
        // Not attached without rows (the adapter may still show the "no document" row).
        return mAdapter != null && mAdapter.getCount() > 0 ? Status.VISIBLE : Status.NOT_ATTACHED;
    }

    @Override
    protected View initView(ViewGroup parent) {
        final LinearLayout list = new LinearLayout(parent.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // One view is built per adapter row, all at once, with no recycling.
        for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
            list.addView(mAdapter.getView(i, null, list));
        }
        return list;
    }

    @Override
    public void onRefresh() {
        final SqliteDB db = Database.getDB();
        if (mAdapter != null && db != null) {
            // The same query runs again, so rows added or removed since creation show up.
            mAdapter.changeCursor(db.query(QUERY, mArgs));
            // Before createView there is no view yet, and only the adapter gets the new rows.
            if (mView != null) {
                ((ViewGroup) mView).removeAllViews();
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    ((ViewGroup) mView).addView(mAdapter.getView(i, null, (ViewGroup) mView));
                }
            }
        }
        super.onRefresh();
    }

    /**
     * Edit mode: writes what the adapter's edit view holds (the text field, or the chosen answer of
     * a question) to the row it shows: its title when the field shows the row's title, else its
     * value.
     */
    public void save() {
        final SqliteDB db = Database.getDB();
        final Cursor rows = mAdapter == null ? null : mAdapter.getCursor();
        // Writes only to the cursor's last row. With no rows nothing is saved.
        if (db == null || rows == null || !rows.moveToLast()) {
            return;
        }
        String value = null;
        final RadioGroup answers = mAdapter.getRadioGroup();
        if (answers != null) {
            final View checked = answers.findViewById(answers.getCheckedRadioButtonId());
            value = checked == null ? null : ((RadioButton) checked).getText().toString();
        } else if (mAdapter.getTitleTV() != null) {
            value = mAdapter.getTitleTV().getText().toString();
        }
        // Example: a row titled "Phone" in style "action_email" gets its title updated. A
        // question, an untitled row or DESCRIPTION_SHOW_MORE updates the value.
        final boolean title = answers == null && !TextUtils.isEmpty(rows.getString(2))
                && !DetailsDisplay.EStyle.DESCRIPTION_SHOW_MORE.getName().equals(mArgs[2]);
        // With no answer checked and no text field, nothing is written.
        if (value != null) {
            db.getSQLiteDatabase().execSQL("UPDATE data_extension SET " + (title ? "title" : "value") + " = ? WHERE serial = ?",
                    new Object[]{value, rows.getLong(0)});
        }
    }
}
