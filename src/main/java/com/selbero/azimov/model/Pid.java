/*
 * Holds one catalog entry as plain fields, each with a getter and setter and no other logic. It
 * implements Serializable, so a whole entry, every field included, can be written and read back
 * with Java serialization.
 */
package com.selbero.azimov.model;

import java.io.Serializable;

/**
 * An event (pid) of the multi-event catalog, as parsed from the catalog feed.
 */
public class Pid implements Serializable {

    /**
     * Every field stays null, 0 or false until its setter is called; the getters return these
     * defaults for any value the feed did not give.
     */
    private String mId;
    private String mTitle;
    /**
     * Kept as the raw int that was set; no meaning is given to its values in this class.
     */
    private int mActive;
    /**
     * The start and end dates are kept as text exactly as set; nothing here parses them or checks
     * their format.
     */
    private String mStartdate;
    private String mEnddate;
    private String mCity;
    private String mCountry;
    /**
     * The coordinates are strings, and nothing here checks whether they are numeric; a null or
     * malformed value is stored as is.
     */
    private String mGpslat;
    private String mGpslng;
    private String mImage;
    private String mDescription;
    private String mWebsite;
    private String mThumbImage;
    private String mBackgroundImage;
    private String mVenue;
    private String mOriginalcode;
    private String mOriginalid;
    private String mRegistrationlink;
    private String mStorelink;
    /**
     * A raw int like mActive, with no range check.
     */
    private int mCategory;
    private String mPasswordresetpageurl;
    private String mExtra;
    private String mAuthurl;
    /**
     * Not marked transient, so the token is written along with everything else when the object is
     * serialized.
     */
    private String mAuthtoken;
    /**
     * Defaults to false when the setter is never called.
     */
    private boolean mLoginRequired;

    public String getId() {
        return mId;
    }

    /**
     * Setters store the value as given, null included, with no trimming or validation.
     */
    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getActive() {
        return mActive;
    }

    public void setActive(int active) {
        mActive = active;
    }

    /**
     * The accessors use the feed spelling with underscores (start_date) while the field is
     * mStartdate; search for both names when renaming.
     */
    public String getStart_date() {
        return mStartdate;
    }

    public void setStart_date(String start_date) {
        mStartdate = start_date;
    }

    public String getEnd_date() {
        return mEnddate;
    }

    public void setEnd_date(String end_date) {
        mEnddate = end_date;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    /**
     * The pair for mGpslat is named gps_lat, in the same underscore style as the other accessors.
     */
    public String getGps_lat() {
        return mGpslat;
    }

    public void setGps_lat(String gps_lat) {
        mGpslat = gps_lat;
    }

    public String getGps_lng() {
        return mGpslng;
    }

    public void setGps_lng(String gps_lng) {
        mGpslng = gps_lng;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    public String getThumbImage() {
        return mThumbImage;
    }

    public void setThumbImage(String thumbImage) {
        mThumbImage = thumbImage;
    }

    public String getBackgroundImage() {
        return mBackgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        mBackgroundImage = backgroundImage;
    }

    public String getVenue() {
        return mVenue;
    }

    public void setVenue(String venue) {
        mVenue = venue;
    }

    public String getOriginal_code() {
        return mOriginalcode;
    }

    public void setOriginal_code(String original_code) {
        mOriginalcode = original_code;
    }

    public String getOriginal_id() {
        return mOriginalid;
    }

    public void setOriginal_id(String original_id) {
        mOriginalid = original_id;
    }

    public String getRegistration_link() {
        return mRegistrationlink;
    }

    public void setRegistration_link(String registration_link) {
        mRegistrationlink = registration_link;
    }

    public String getStore_link() {
        return mStorelink;
    }

    public void setStore_link(String store_link) {
        mStorelink = store_link;
    }

    public int getCategory() {
        return mCategory;
    }

    public void setCategory(int category) {
        mCategory = category;
    }

    public String getPassword_reset_page_url() {
        return mPasswordresetpageurl;
    }

    public void setPassword_reset_page_url(String password_reset_page_url) {
        mPasswordresetpageurl = password_reset_page_url;
    }

    public String getExtra() {
        return mExtra;
    }

    public void setExtra(String extra) {
        mExtra = extra;
    }

    public String getAuth_url() {
        return mAuthurl;
    }

    public void setAuth_url(String auth_url) {
        mAuthurl = auth_url;
    }

    public String getAuth_token() {
        return mAuthtoken;
    }

    public void setAuth_token(String auth_token) {
        mAuthtoken = auth_token;
    }

    /**
     * The only boolean property, so its accessors use the is/set pattern instead of get/set.
     */
    public boolean isLoginRequired() {
        return mLoginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        mLoginRequired = loginRequired;
    }
}
