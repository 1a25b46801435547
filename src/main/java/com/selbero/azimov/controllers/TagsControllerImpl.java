/*
 * Loads every tag of the event left-joined to the given attendee's attendee_tag rows, ordered by
 * sort_order and then name, so a tag with no row for this attendee is still listed. Tags whose
 * joined active value is exactly 1 also go to mActiveTags. Both lists are filled only in the
 * constructor, and the getters return them as they are.
 */
package com.selbero.azimov.controllers;

import android.database.Cursor;

import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.interfaces.TagsController;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The event's tags (table tag) for one attendee, read once; attendee_tag rows with active = 1 mark
 * the tags the attendee shows.
 */
public class TagsControllerImpl implements TagsController {

    private final List<Tag> mTags = new ArrayList<>();
    private final List<Tag> mActiveTags = new ArrayList<>();

    public TagsControllerImpl(String attendeeSerial) {
        final SqliteDB db = Database.getDB();
        // With no database both lists stay empty, so hasTags reports false.
        if (db == null) {
            return;
        }
        final Cursor cursor = db.query("SELECT t.serial, t.name, at.active FROM tag t LEFT JOIN attendee_tag at"
                + " ON at.tag_ref = t.serial AND at.attendee_ref = ? ORDER BY t.sort_order, t.name",
                new String[]{attendeeSerial});
        try {
            while (cursor != null && cursor.moveToNext()) {
                final Tag tag = new TagImpl(cursor.getString(0), cursor.getString(1));
                mTags.add(tag);
                // A tag with no matching attendee_tag row has a NULL active column, so only an
                // explicit 1 makes it active.
                if (cursor.getInt(2) == 1) {
                    mActiveTags.add(tag);
                }
            }
        } finally {
            // The finally closes the cursor even if reading a row throws.
            DatabaseUtil.closeCursor(cursor);
        }
    }

    @Override
    public boolean hasTags() {
        // True only when the attendee has an active tag, not merely when the event has tags.
        return !mActiveTags.isEmpty();
    }

    @Override
    public Collection<Tag> getActiveTags() {
        return mActiveTags;
    }

    @Override
    public Collection<Tag> getTags() {
        return mTags;
    }

    private static class TagImpl implements Tag {
        private final String mSerial;
        private final String mName;

        TagImpl(String serial, String name) {
            mSerial = serial;
            mName = name;
        }

        @Override
        public String getSerial() {
            return mSerial;
        }

        @Override
        public String getName() {
            return mName;
        }
    }
}
