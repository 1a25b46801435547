/*
 * Immutable value object for one social message, filled in once through the constructors. Null
 * lists for likes, comments and hash tags are replaced by empty ArrayLists, so those getters never
 * return null, but lists that are passed in are kept as they are, not copied, so changes made
 * through a getter reach the message. The like and comment counts are stored apart from the lists
 * and are not checked against their sizes.
 */
package com.selbero.azimov.model;

import com.selbero.azimov.pojo.Picture;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A social (PSN) message: text and/or picture, with likes, comments and hash tags.
 */
public class SocialMessage {

    private final String mUUID;
    private final String mParentUUID;
    /**
     * May be null; getAuthorId and isAuthorExist both test for that before using it.
     */
    private final Attendee mAuthor;
    private final Date mDate;
    private final int mLikeCount;
    private final int mCommentCount;
    private final Picture mPicture;
    private final Picture mLargePicture;
    private final String mMessage;
    private final List<Like> mLikes;
    private final List<Comment> mComments;
    private final boolean mAnonymous;
    private final List<String> mHashTags;
    private final boolean mVisible;
    private final String mImagePath;
    /**
     * Set only through the longer constructor; every other message carries false.
     */
    private final boolean mUserUnliked;

    public SocialMessage(String uuid, String parentUUID, Attendee author, Date date, int likeCount, int commentCount,
                         Picture picture, Picture largePicture, String message, List<Like> likes, List<Comment> comments,
                         boolean anonymous, List<String> hashTags, boolean visible, String imagePath) {
        // Forwards with userUnliked false, the case of a message whose likes need no local
        // correction.
        this(uuid, parentUUID, author, date, likeCount, commentCount, picture, largePicture, message, likes, comments,
                anonymous, hashTags, visible, imagePath, false);
    }

    /**
     * @param userUnliked true when the signed-in user took back a like, so saving the message
     *                    removes that like even while the likes still hold it
     */
    public SocialMessage(String uuid, String parentUUID, Attendee author, Date date, int likeCount, int commentCount,
                         Picture picture, Picture largePicture, String message, List<Like> likes, List<Comment> comments,
                         boolean anonymous, List<String> hashTags, boolean visible, String imagePath, boolean userUnliked) {
        mUUID = uuid;
        mParentUUID = parentUUID;
        mAuthor = author;
        mDate = date;
        mLikeCount = likeCount;
        mCommentCount = commentCount;
        mPicture = picture;
        mLargePicture = largePicture;
        mMessage = message;
        mLikes = likes == null ? new ArrayList<>() : likes;
        mComments = comments == null ? new ArrayList<>() : comments;
        mAnonymous = anonymous;
        // An empty list stands for no tags; there is no separate null state for callers to test.
        mHashTags = hashTags == null ? new ArrayList<>() : hashTags;
        mVisible = visible;
        mImagePath = imagePath;
        mUserUnliked = userUnliked;
    }

    public String getUUID() {
        return mUUID;
    }

    public String getParentUUID() {
        return mParentUUID;
    }

    public String getAuthorId() {
        // Example: an author with serial 42 gives "42"; with no author the result is null, not the
        // text "null".
        return mAuthor == null ? null : String.valueOf(mAuthor.serial());
    }

    /** True when the author is an attendee of the event database. */
    public boolean isAuthorExist() {
        return mAuthor != null && mAuthor.exist();
    }

    public Date getDate() {
        return mDate;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public Picture getPicture() {
        return mPicture;
    }

    public Picture getLargePicture() {
        return mLargePicture;
    }

    public String getMessage() {
        return mMessage;
    }

    public List<Like> getLikes() {
        return mLikes;
    }

    public List<Comment> getComments() {
        return mComments;
    }

    public boolean isAnonymous() {
        return mAnonymous;
    }

    public List<String> getHashTags() {
        return mHashTags;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public String getImagePath() {
        return mImagePath;
    }

    /** True when the signed-in user took back a like that the server has not seen yet. */
    public boolean isUserUnliked() {
        return mUserUnliked;
    }

    /**
     * A like given to a message by an attendee.
     */
    public static class Like {

        /**
         * Holds just the attendee id as text, the form SocialLikesStore writes to and reads from
         * its attendee_id column.
         */
        private final String mAttendeeId;

        public Like(String attendeeId) {
            mAttendeeId = attendeeId;
        }

        public String getAttendeeId() {
            return mAttendeeId;
        }
    }
}
