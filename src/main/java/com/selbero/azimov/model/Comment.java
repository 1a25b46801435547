/*
 * Holds a comment's id, author, date and text, all fixed at construction. The author is kept as an
 * Attendee but is read back only as its serial in text.
 */
package com.selbero.azimov.model;

import java.util.Date;

/**
 * A comment on a social (PSN) message.
 */
public class Comment {

    private final String mUUID;
    private final Attendee mAuthor;
    private final Date mDate;
    private final String mMessage;

    public Comment(String uuid, Attendee author, Date date, String message) {
        mUUID = uuid;
        mAuthor = author;
        mDate = date;
        mMessage = message;
    }

    public String getUUID() {
        return mUUID;
    }

    public String getAuthorId() {
        // A null author gives a null id; an author with serial 42 gives "42".
        return mAuthor == null ? null : String.valueOf(mAuthor.serial());
    }

    public Date getDate() {
        return mDate;
    }

    public String getMessage() {
        return mMessage;
    }
}
