package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pritelor.config.API;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.EnumSet;
import java.util.Locale;

import net.sqlcipher.database.SQLiteException;

public class ActionLink {
    /**
     * Column names below must match the action_links table; _id is the alias for serial created by
     * the projection.
     */
    private static final String TAG = ActionLink.class.toString();
    private static final String ID = "_id";
    private static final String ACTION_VALUE = "action_value";
    private static final String ACTION_TYPE = "action_type";
    private static final String TITLE = "title";
    private static final String SERIAL = "serial";
    private static final String PICTURE_URL = "picture_url_android";
    private static final String PICTURE_RATIO = "picture_size";
    private static final String ACCESS_RESTRICTION = "access_restriction";
    private static final String ACCESS_EFFECT = "access_effect";

    public String pictureRatio;
    public String actionValue;
    public ActionType actionType;
    public String title;
    public String serial;
    public String pictureUrl;
    public String accessRestriction;
    public String accessEffect;

    public ActionLink(Cursor c) {
        // Reads _id, not serial, because the projection renames serial; a cursor without that
        // alias gives index -1.
        this.serial = c.getString(c.getColumnIndex(ID));
        this.title = c.getString(c.getColumnIndex(TITLE));
        this.pictureUrl = c.getString(c.getColumnIndex(PICTURE_URL));
        // Values are stored in lower case and upper-cased here; a type not in ActionType throws
        // IllegalArgumentException, which is why queries filter on the allowed types.
        this.actionType = ActionType.valueOf(c.getString(c.getColumnIndex(ACTION_TYPE)).toUpperCase(Locale.US));
        this.actionValue = c.getString(c.getColumnIndex(ACTION_VALUE));
        this.pictureRatio = c.getString(c.getColumnIndex(PICTURE_RATIO));

        // Both access columns are optional in older databases; they are read only when both exist,
        // otherwise the fields stay null.
        if((c.getColumnIndex(ACCESS_RESTRICTION) != -1) && (c.getColumnIndex(ACCESS_EFFECT) != -1)){
            this.accessRestriction = c.getString(c.getColumnIndex(ACCESS_RESTRICTION));
            this.accessEffect = c.getString(c.getColumnIndex(ACCESS_EFFECT));

        }
    }

    /*
 * Supported action types, matched in lower case against the action_type column
 */
    public enum ActionType {
        /**
         * Adding a constant makes it selectable at once, because getAllowedActionTypes builds the
         * SQL filter from this enum.
         */
        RSS, YOUTUBE, WEBSITE, HTML, PDF, ABOUTUS, BANNER, LXPGALLERY, LXPPOSTPHOTO,
        GALLERYPREVIEW, SUBGROUP, SLIDESHOW, EMAIL, INSTAGRAM_PHOTO_GALLERY,
        FLICKR_PHOTO_GALLERY, FLICKR_SET_PHOTO_GALLERY, FLICKR_POST_PHOTO,
        PHOTOCREATION, UAINBOX, AURASMA, GROUPME, ROW, COLUMN, BLANK, APP_PREFERENCES, RATE_THIS_APP,
        TELL_A_FRIEND, SEND_FEEDBACK, DISABLE_GOOGLE_ANALYTICS, HTMLTILE
    }

    /**
     * Return the distinct section refs for action links for a particular parent
     * and navigation page.
     *
     * @param context           The context used for processing the query
     * @param parentRef         The parent ref to filter the action links on
     * @param navigationPageRef The navigation page ref to filter the action link on ("-1" means all)
     * @return The cursor that includes the section details from the action link.
     */
    public static Cursor getSectionsCursor(Context context, String parentRef, String navigationPageRef, boolean isTablet, boolean isLandscape ) {

        SqlQuery sqlQuery = new SqlQuery();

        sqlQuery.sqlAppend("SELECT DISTINCT action_sections_ref, name");
        sqlQuery.sqlAppend(" FROM action_links a");
        sqlQuery.sqlAppend(" LEFT JOIN action_sections s ON s.serial = a.action_sections_ref");

        sqlQuery.sqlAppend(" WHERE parent_ref = ? ");
        sqlQuery.sqlArgsAppend(parentRef);

        // "-1" turns off the navigation page filter, so sections of every page under the parent
        // are returned.
        if (!TextUtils.equals(navigationPageRef, "-1")) {
            sqlQuery.sqlAppend(" AND navigation_page_ref = ?");
            sqlQuery.sqlArgsAppend(navigationPageRef);
        }

        // Links without a section are excluded here; getLinksQuery includes them in every section
        // instead.
        sqlQuery.sqlAppend(" AND action_sections_ref IS NOT NULL");

        // append the filtering on action type
        String allowedActionTypes = getAllowedActionTypes();
        String whereString = getWhereQuery( allowedActionTypes, isTablet, isLandscape );

        sqlQuery.sqlAppend(whereString);

        // Sections follow their sort order, with serial as tie-breaker to keep the order stable.
        sqlQuery.sqlAppend(" ORDER BY s.sort_order, s.serial");

        SqliteDB db = Database.getDB( );
        return db.query( sqlQuery );
    }

    /**
     * @param context    to perform the query
     * @param parentId   to perform the query
     * @return Cursor for ActionLinks which are supported and require option menu support
     */
    public static Cursor getChildrenCursor(Context context, String parentId, boolean isTablet, boolean isLandscape) {
        String allowedActionTypes = getAllowedActionTypes();
        Projection projection = getProjection(context);

        // Projection depends on which optional columns exist, so it is computed per call.
        String query = "SELECT " + projection.columnsSql() + " FROM action_links WHERE parent_ref = ?" + getWhereQuery( allowedActionTypes, isTablet, isLandscape ) + " ORDER BY sort_order, serial";
        SqliteDB db = Database.getDB( );
        return db.query(query, new String[]{parentId});

    }

    /**
     * Get a projection for the action link query. This will include the access_restriction
     * and access_effect columns if these are present in the DB.
     *
     * @param context The context used to query the DB
     * @return The projection for the action link listing.
     */
    private static Projection getProjection( Context context ) {
        // The default projection without the access columns; used when the table lacks them or the
        // probe query fails.
        Projection projection = new Projection("serial as _id", "title", "picture_url_android", "action_type", "action_value", "picture_size");
        Cursor cursor = null;
        try {
            SqliteDB db = Database.getDB();
            if (db != null) {
                // Probes the table's column set; only the column names are used and the cursor is
                // always closed.
                cursor = db.query("SELECT * FROM action_links");
                if (cursor != null) {
                    if((cursor.getColumnIndex(ACCESS_RESTRICTION) != -1) && (cursor.getColumnIndex(ACCESS_EFFECT) != -1)){
                        projection = new Projection("serial as _id", "title", "picture_url_android", "action_type", "action_value", "picture_size", ACCESS_RESTRICTION, ACCESS_EFFECT);
                    }
                }
            }
        }catch(SQLiteException e){
            // A failed probe is logged and the default projection is returned, so callers never
            // get an exception here.
            Log.d(TAG,"getProjection" + e.getMessage());
        }finally {
            DatabaseUtil.closeCursor( cursor );
        }


        return projection;
    }
    /**
     * Get a cursor loader for the action links.
     *
     * @param context           The context used to run the cursor.
     * @param sectionRef        The section ref to use in the query.
     * @param parentRef         The parent ref to use in the query.
     * @param navigationPageRef The navigation page ref to use in the query.
     * @return The cursor loader to use with the query.
     */
    public static SqlCursorLoader getLinksCursorLoader( Context context, String sectionRef, String parentRef, String navigationPageRef, boolean isTablet, boolean isLandscape ) {
        SqlQuery linksQuery = getLinksQuery( context, sectionRef, parentRef, navigationPageRef, isTablet, isLandscape );

        return new SqlCursorLoader( context, linksQuery );
    }

    private static SqlQuery getLinksQuery( Context context, String sectionRef, String parentRef, String navigationPageRef, boolean isTablet, boolean isLandscape ) {

        SqlQuery linksQuery = new SqlQuery( );

        linksQuery.sqlAppend("SELECT ");
        linksQuery.sqlAppend(getProjection(context).columnsSql());
        // NULL section, parent or page means the link applies everywhere; navigation_page_ref 0 is
        // treated the same as NULL.
        linksQuery.sqlAppend(" FROM action_links WHERE (action_sections_ref IS NULL OR action_sections_ref = ?)");
        linksQuery.sqlArgsAppend(sectionRef);
        linksQuery.sqlAppend(" AND (parent_ref IS NULL OR parent_ref = ?)");
        linksQuery.sqlArgsAppend(parentRef);
        linksQuery.sqlAppend(" AND (navigation_page_ref IS NULL OR navigation_page_ref = 0 OR navigation_page_ref = ?)");
        linksQuery.sqlArgsAppend(navigationPageRef);

        String allowedActionTypes = getAllowedActionTypes();
        String whereString = getWhereQuery( allowedActionTypes, isTablet, isLandscape );
        linksQuery.sqlAppend( whereString );
        linksQuery.sqlAppend(" ORDER BY sort_order, serial");

        return linksQuery;
    }

    /**
     * A where clause to append to an ActionLinks query.
     *
     * @param allowedActionTypes String of the allowed action types to filter on.
     * @return String value of the additional where clause for action type, platform, tablet and landscape.
     */
    private static String getWhereQuery( String allowedActionTypes, boolean isTablet, boolean isLandscape ) {
        // Allowed types are inlined as quoted literals, not bound arguments. Blank or NULL
        // platform, tablet or landscape values match any device, for example a phone in portrait
        // gets tablet = '0' and landscape = '0'.
        return " AND action_type IN (" + allowedActionTypes + ")" +
                " AND (platform = 'android' OR platform = 'all' OR platform IS NULL OR platform = '')" +
                " AND (tablet = '" + (isTablet ? "1" : "0") + "' OR tablet IS NULL OR tablet = '')" +
                " AND (landscape = '" + (isLandscape ? "1" : "0") + "' OR landscape IS NULL OR landscape = '')";
    }

    /**
     * @return String of ActionType enum names - these are the ones we support in the native app.
     */
    private static String getAllowedActionTypes( ) {
        // Builds a quoted, comma-separated list such as 'rss','youtube','website'; the comma is
        // added before every item except the first.
        String actionsString = "";
        for (ActionType at : EnumSet.allOf(ActionType.class)) {
            if (!actionsString.equals("")) {
                actionsString += ",";
            }
            actionsString += "'" + at.name().toLowerCase(Locale.US) + "'";
        }
        return actionsString;
    }

    /**
     * @return The Instagram gallery preview type when an Instagram hashtag is configured, null otherwise.
     */
    public static GalleryPreviewType getGalleryPreviewType() {
        GalleryPreviewType type = null;

        // Instagram preview is offered only when a hashtag is configured; otherwise callers get
        // null and must handle it.
        if ( !TextUtils.isEmpty( API.instagramHashtag() ) ) {
            type = GalleryPreviewType.INSTAGRAM_PHOTO_GALLERY;
        }

        return type;
    }

    /**
     * See if we have a gallery that requires preview support being shown for a specific page (passed navigation page ref) and parent.
     *
     * @param context The context we are using to perform the query
     * @param parentRef The parent we are looking from the DB for a gallery preview
     * @param navigationPageRef The navigation page for this parent
     *
     * @return True if a gallery is present, false otherwise.
     */
    public static boolean hasGalleryPreview( Context context, String parentRef, String navigationPageRef ) {

        // Matches on the lower-case name, as stored; the same NULL and 0 wildcards as
        // getLinksQuery apply.
        String query = "SELECT serial FROM action_links WHERE action_type = 'gallerypreview' AND (parent_ref IS NULL OR parent_ref = ?)" +
                " AND (navigation_page_ref IS NULL OR navigation_page_ref = 0 OR navigation_page_ref = ?)";

        SqliteDB db = Database.getDB();
        Cursor c = db.query( query, new String[]{parentRef, navigationPageRef} );

        boolean hasPreview = false;
        // Only whether any row exists matters, so one row is enough.
        if ( c.moveToFirst() ) {
            hasPreview = true;
        }

        c.close();
        return hasPreview;
    }

    public enum GalleryPreviewType {
        INSTAGRAM_PHOTO_GALLERY,
    }
}
