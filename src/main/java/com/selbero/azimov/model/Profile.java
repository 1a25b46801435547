/*
 * Immutable holder of three strings set by the constructor: the full name and a normal and a big
 * picture URL; none is checked, so any may be null.
 */
package com.selbero.azimov.model;

/**
 * The signed-in user's profile as given by the attendee API.
 */
public class Profile {

    private final String mFullName;
    private final String mPictureUrl;
    private final String mPictureBigUrl;

    public Profile(String fullName, String pictureUrl, String pictureBigUrl) {
        mFullName = fullName;
        mPictureUrl = pictureUrl;
        mPictureBigUrl = pictureBigUrl;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public String getPictureBigUrl() {
        return mPictureBigUrl;
    }
}
