/*
 * Converts between in-app navigation strings and a normalized form: a path plus ordered string
 * arguments. Text or a URI is parsed into mPath and mArgs, and typed getters read those arguments
 * with defaults. getClassName resolves the path through the static registry that initialize and
 * reg fill, and toString writes the same data back as a scheme URI, which toUri and
 * toPendingIntent reuse. The registry and sScheme are shared static state, so initialize should
 * run before any Nav is parsed or printed; until then the scheme compared and written is the
 * default.
 */
package com.selbero.azimov.pojo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app navigation target: a path plus query arguments, written as an app URI
 * ("animeexpo://details?type=event&serial=12"). A static registry maps each path to the fragment or
 * activity class that shows it; a path that is a class name ("/com.x.Foo_Fragment") names it
 * directly.
 */
public class Nav implements Serializable {

    /**
     * mObj is transient, so a deserialized Nav has no cached object and obj() rebuilds it from the
     * "type" and "serial" args.
     */
    private static final long serialVersionUID = 1L;

    public static final String ARG_SERIAL = "serial";
    public static final String ARG_TYPE = "type";
    public static final String ARG_TITLE = "title";
    public static final String ARG_TAB = "tab";
    public static final String ARG_EDITING = "editing";
    public static final String ARG_ID = "id";
    public static final String ARG_GROUP_ID = "group_id";
    public static final String ARG_CATEGORY = "category";
    public static final String ARG_TOP_FILTER = "top_filter";
    public static final String ARG_LOGOUT = "logout";
    public static final String ARG_DEFAULT_SELECTION = "default_selection";
    public static final String ARG_MENU_ID = "menu_id";
    public static final String ARG_PREFS = "prefs";
    public static final String ARG_ANALYTICS = "analytics";
    public static final String ARG_TOKEN = "token";
    public static final String ARG_REFRESH = "refresh";
    public static final String ARG_REDIRECT = "redirect";
    public static final String ARG_FORCE_LOGIN = "force_login";
    public static final String ARG_ALERT_NAV = "alert_nav";
    public static final String ARG_ALERT_MESSAGE = "alert_message";
    public static final String ARG_ALERT_BACKGROUND = "alert_background";
    public static final String ARG_ALERT_PICTURE = "alert_picture";

    public static final String PATH_DETAILS = "/details";

    /**
     * Keys are normalized paths, and registering a path again replaces its class. Two paths may
     * share a class, as "/tags" and "/tags_selection" do, and ConcurrentHashMap iteration has no
     * fixed order.
     */
    private static final Map<String, String> sRegistry = new ConcurrentHashMap<>();
    // Default until initialize reads R.string.app_url_scheme.
    private static String sScheme = "app";

    /**
     * Stays "/" when parse is given null.
     */
    private String mPath = "/";
    /**
     * Insertion order is the order toString writes the query in. A repeated key keeps its first
     * position but takes the last value.
     */
    private final LinkedHashMap<String, String> mArgs = new LinkedHashMap<>();
    // Only set when the target is not an app URI (e.g. an http link from the navigation table).
    private String mExternalUrl;
    private transient DataObject mObj;

    /**
     * Runs first in Controller.onCreate, before Product and Settings exist: no app logging here.
     */
    public static void initialize(Context context) {
        // Set before anything else, because parse and toString compare against and write sScheme.
        sScheme = context.getString(R.string.app_url_scheme);
        reg("/debug", "com.pritelor.core.fragment.Debug_Fragment");
        reg("/internal_map_detail", "com.selbero.azimov.fragments.DetailMapFragment");
        reg("/settings", "com.selbero.azimov.fragments.Settings_Fragment");
        reg("/login", "com.pritelor.screen.login.Login_Fragment");
        reg("/tags", "com.selbero.azimov.fragments.AttendeeTags_Fragment");
        reg("/tags_selection", "com.selbero.azimov.fragments.AttendeeTags_Fragment");
        reg("/discover", "com.selbero.azimov.fragments.Discover_Fragment");
        reg(PATH_DETAILS, "com.selbero.azimov.fragments.DetailsView_Fragment");
        reg("/lead", "com.selbero.azimov.fragments.DetailsView_Fragment");
        reg("/beacon_debug", "com.pritelor.core.fragment.BeaconDebug_Fragment");
        reg("/beacon_debug_status", "com.pritelor.core.fragment.BeaconDebug_Fragment");
        reg("/intro", "com.pritelor.screen.intro.Intro_Fragment");
    }

    public static void reg(String path, String className) {
        // Normalizing here lets "tags/", "/tags" and "tags" all land on the key "/tags".
        sRegistry.put(normalizePath(path), className);
    }

    /**
     * A Nav for the class: its registered path, else the class name itself as the path.
     */
    public static Nav byClassName(String className) {
        // Linear scan by value; with several paths for one class, whichever the map yields first
        // wins.
        for (Map.Entry<String, String> e : sRegistry.entrySet()) {
            if (e.getValue().equals(className)) {
                return new Nav(e.getKey());
            }
        }
        // The dotted class name makes getClassName return it again, e.g. "/com.x.Foo_Fragment".
        return new Nav("/" + className);
    }

    public Nav(String nav) {
        parse(nav);
    }

    public Nav(URI uri) {
        parse(uri.toString());
    }

    public Nav(Uri uri) {
        parse(uri.toString());
    }

    /**
     * The details page of a DB object.
     */
    public Nav(DataObject obj) {
        mPath = PATH_DETAILS;
        mArgs.put(ARG_TYPE, obj.getType());
        mArgs.put(ARG_SERIAL, String.valueOf(obj.serial()));
        String name = obj.name();
        if (name != null && !name.isEmpty()) {
            mArgs.put(ARG_TITLE, name);
        }
        // Caching the given object lets obj() return this same instance instead of building a new
        // one from type and serial.
        mObj = obj;
    }

    private void parse(String nav) {
        if (nav == null) {
            return;
        }
        nav = nav.trim();
        // A leading "/" is read as a bare path, not a URI, and the path part is not URL-decoded.
        // For example, "/details?type=event&serial=12" gives the path "/details" with args
        // type=event and serial=12.
        if (nav.startsWith("/")) {
            int q = nav.indexOf('?');
            mPath = normalizePath(q < 0 ? nav : nav.substring(0, q));
            if (q >= 0) {
                parseQuery(nav.substring(q + 1));
            }
            return;
        }

        // URI.create throws IllegalArgumentException for text that is not a valid URI (e.g. one
        // with a space), and parse does not catch it, so the constructor throws.
        URI uri = URI.create(nav);
        String scheme = uri.getScheme();
        // No scheme, as in "details?x=1", parses as a relative URI with the path "details". The
        // scheme comparison ignores case.
        if (scheme == null || scheme.equalsIgnoreCase(sScheme)) {
            // "scheme://debug/x" and "scheme:///debug/x" both give the path "/debug/x".
            String authority = uri.getRawAuthority();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            mPath = normalizePath(decode((authority == null ? "" : "/" + authority) + path));
            parseQuery(uri.getRawQuery());
        } else {
            // For other schemes, the whole text is kept for link_url and the query is not copied
            // into mArgs. An opaque URI such as "mailto:x" has a null path, which normalizes to
            // "/".
            mExternalUrl = nav;
            mPath = normalizePath(uri.getPath());
        }
    }

    private void parseQuery(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        // Empty pairs, as in "a=1&&b=2", are skipped. A key without "=" is stored with the value
        // "", which boolArg reads as false.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            mArgs.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /**
     * Adds a leading slash and strips one trailing slash, leaving "/" as is. For example, "//"
     * becomes "/" and "/a//" becomes "/a/".
     */
    private static String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Also turns "+" into a space. A malformed escape such as "%zz" throws
     * IllegalArgumentException, and the text is then returned undecoded.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * URLEncoder writes a space as "+", and this swaps it for "%20"; a literal plus was already
     * encoded as "%2B", so the two do not collide.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private String arg(String key) {
        return mArgs.get(key);
    }

    /**
     * Only "true" in any case, or "1", is true; a missing value, "" or "yes" is false.
     */
    private boolean boolArg(String key) {
        String v = mArgs.get(key);
        return v != null && ("true".equalsIgnoreCase(v) || "1".equals(v));
    }

    /**
     * Long.parseLong(null) also throws NumberFormatException, so a missing arg returns def.
     * Callers cast the result to int, so values outside the int range wrap.
     */
    private long longArg(String key, long def) {
        try {
            return Long.parseLong(mArgs.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A null value removes the key, so it is not written as an empty arg by toString. Returns this
     * for chaining.
     */
    private Nav putArg(String key, @Nullable String value) {
        if (value == null) {
            mArgs.remove(key);
        } else {
            mArgs.put(key, value);
        }
        return this;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * The class registered for the path, or the path itself when it names a class; "" if none.
     */
    public String getClassName() {
        // The registry is checked first. Otherwise the leading slash is dropped and a dotted name
        // counts as a class, e.g. "/com.x.Foo_Fragment" gives "com.x.Foo_Fragment", while
        // "/settings2" gives "".
        String cls = sRegistry.get(mPath);
        if (cls != null) {
            return cls;
        }
        String name = mPath.substring(1);
        return name.contains(".") ? name : "";
    }

    public boolean isActivity() {
        try {
            // An empty class name throws ClassNotFoundException and so gives false. LinkageError
            // covers classes that fail to link or initialize.
            return Activity.class.isAssignableFrom(Class.forName(getClassName()));
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Copies each option of a navigation row into the args; nested objects such as "prefs" are
     * kept as JSON text.
     */
    public Nav addArgsFromJson(JSONObject json) {
        // Existing args with the same key are overwritten. Values become text through toString,
        // e.g. 3 becomes "3" and a nested object becomes its JSON text; JSON null values are
        // skipped.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value != null && value != JSONObject.NULL) {
                mArgs.put(key, value.toString());
            }
        }
        return this;
    }

    public CharSequence getTitle() {
        String title = arg(ARG_TITLE);
        return title == null ? "" : title;
    }

    @Nullable
    public String rawTitle() {
        return arg(ARG_TITLE);
    }

    public Nav setTitle(String title) {
        return putArg(ARG_TITLE, title);
    }

    public Nav setMenuId(int menuId) {
        return putArg(ARG_MENU_ID, String.valueOf(menuId));
    }

    public int getMenuId() {
        // Returns -1 when the arg is absent or not a number.
        return (int) longArg(ARG_MENU_ID, -1);
    }

    public String getSerial() {
        String serial = arg(ARG_SERIAL);
        return serial == null ? "" : serial;
    }

    public int getIntSerial() {
        return (int) longArg(ARG_SERIAL, -1);
    }

    public Nav setSerial(String serial) {
        // Drops the cached object so obj() rebuilds it with the new serial and the current type.
        mObj = null;
        return putArg(ARG_SERIAL, serial);
    }

    public long getId() {
        return longArg(ARG_ID, -1);
    }

    public String getTab() {
        return arg(ARG_TAB);
    }

    public boolean isEditing() {
        return boolArg(ARG_EDITING);
    }

    public String getCategory() {
        return arg(ARG_CATEGORY);
    }

    /**
     * Top filter serial, or -1 when the nav has none.
     */
    public int getTopFilter() {
        return (int) longArg(ARG_TOP_FILTER, -1);
    }

    public boolean isLogout() {
        return boolArg(ARG_LOGOUT);
    }

    public boolean isDefaultSelection() {
        return boolArg(ARG_DEFAULT_SELECTION);
    }

    public Nav setGroupId(String groupId) {
        return putArg(ARG_GROUP_ID, groupId);
    }

    public String getGroupId() {
        return arg(ARG_GROUP_ID);
    }

    /**
     * The DB object this nav shows (args "type" and "serial"), or null.
     */
    @Nullable
    public DataObject obj() {
        // A missing type, a missing serial, or a serial that is not a number returns null. An
        // unknown type leaves mObj null, so each later call tries again. The type is lowercased
        // with the default locale.
        if (mObj == null) {
            String type = arg(ARG_TYPE);
            long serial = longArg(ARG_SERIAL, -1);
            if (type == null || serial < 0) {
                return null;
            }
            switch (type.toLowerCase()) {
                case "event":
                    mObj = new Event(serial);
                    break;
                case "venue":
                    mObj = new Venue(serial);
                    break;
                case "index":
                    mObj = new Index(serial);
                    break;
                case "attendee":
                    mObj = new Attendee(serial);
                    break;
            }
        }
        return mObj;
    }

    @Nullable
    public JSONObject getPrefs() {
        String prefs = arg(ARG_PREFS);
        if (prefs == null) {
            return null;
        }
        try {
            // Parsed anew on each call, so changes to the returned object are not kept; invalid
            // JSON gives null.
            return new JSONObject(prefs);
        } catch (JSONException e) {
            return null;
        }
    }

    public Nav setPrefs(@Nullable JSONObject prefs) {
        return putArg(ARG_PREFS, prefs == null ? null : prefs.toString());
    }

    /**
     * Page name for analytics: the "analytics" arg, else the path.
     */
    public String getAnalytics() {
        String analytics = arg(ARG_ANALYTICS);
        return analytics == null ? mPath : analytics;
    }

    public boolean isPasswordlessLogin() {
        // Any non-empty token counts; the token's content is not checked.
        String token = arg(ARG_TOKEN);
        return token != null && !token.isEmpty();
    }

    public String getToken() {
        return arg(ARG_TOKEN);
    }

    public String getRefresh() {
        return arg(ARG_REFRESH);
    }

    public String getRedirect() {
        return arg(ARG_REDIRECT);
    }

    public boolean isForceLogin() {
        return boolArg(ARG_FORCE_LOGIN);
    }

    public Nav setForceLogin(boolean forceLogin) {
        return putArg(ARG_FORCE_LOGIN, String.valueOf(forceLogin));
    }

    public Nav setAlertNav(String alertNav) {
        return putArg(ARG_ALERT_NAV, alertNav);
    }

    public String getAlertNav() {
        return arg(ARG_ALERT_NAV);
    }

    public Nav setAlertMessage(String message) {
        return putArg(ARG_ALERT_MESSAGE, message);
    }

    public String getAlertMessage() {
        return arg(ARG_ALERT_MESSAGE);
    }

    public Nav setAlertBackgroundEnabled(boolean enabled) {
        return putArg(ARG_ALERT_BACKGROUND, String.valueOf(enabled));
    }

    public boolean isAlertBackgroundEnabled() {
        return boolArg(ARG_ALERT_BACKGROUND);
    }

    /**
     * @param drawableEntryName resource entry name of the drawable shown in the alert
     */
    public Nav setAlertPicture(String drawableEntryName) {
        return putArg(ARG_ALERT_PICTURE, drawableEntryName);
    }

    public String getAlertPicture() {
        return arg(ARG_ALERT_PICTURE);
    }

    /**
     * The URL this nav was made from (a navigation row's link_url), or its app URI.
     */
    public String link_url() {
        // Only a Nav parsed from a URI of another scheme has mExternalUrl.
        return mExternalUrl != null ? mExternalUrl : toString();
    }

    public Uri toUri() {
        return Uri.parse(toString());
    }

    /**
     * Opens the nav in the app (the Loader gets it as the intent data), e.g. from a notification.
     */
    public PendingIntent toPendingIntent(int requestCode) {
        Context context = Controller.getContext();
        Intent intent = new Intent(context, Loader.getLoaderClass())
                .setAction(Intent.ACTION_VIEW)
                .setData(toUri())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Intents that differ only in their data URI are still distinct PendingIntents.
        // FLAG_UPDATE_CURRENT updates a matching one in place.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The app URI, e.g. "animeexpo://details?type=event&serial=12"; new Nav(toString()) gives an
     * equal nav.
     */
    @Override
    public String toString() {
        // The root path is written "scheme:///", as "scheme://" has no valid authority.
        StringBuilder sb = new StringBuilder(sScheme).append(mPath.equals("/") ? ":///" : "://");
        for (String segment : mPath.substring(1).split("/", -1)) {
            if (sb.charAt(sb.length() - 1) != '/') {
                sb.append('/');
            }
            sb.append(encode(segment));
        }
        char sep = '?';
        // The first arg is preceded by '?' and each later one by '&'. With no args, no '?' is
        // written at all.
        for (Map.Entry<String, String> e : mArgs.entrySet()) {
            sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            sep = '&';
        }
        return sb.toString();
    }
}
