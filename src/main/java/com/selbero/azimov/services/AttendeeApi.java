/*
 * Login goes through a subclass's authenticate or through passwordLessAuthenticate. A server
 * answer with a token goes to onLoginSuccess, which stores the token, ids and flags in the pid's
 * Sync prefs and the permissions and profile in the external preferences, posts OnAttendeeLogin
 * and starts the attendee database download. Once the download has finished, the file is attached
 * to the event database under the alias "attendees"; logout clears each of these again. Server
 * calls use EbApiRequest with JSON bodies and report through OnFinishListener, and bus events go
 * out on the UI thread through postOnUiThread. mDbAttached follows the attach state and gates
 * isDBPresent and tableExists.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.EditText;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Profile;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The attendee session with the event server: login state (in Sync prefs), profile, opt-ins,
 * photo, badge, and the attendee database attached to the event database as "attendees".
 */
public abstract class AttendeeApi {

    private static final String TAG = "com.selbero.azimov.services.AttendeeApi";
    /**
     * Used in ATTACH and DETACH and in the file name, so the attendee tables are read as
     * attendees.<table>.
     */
    private static final String DB_ALIAS = "attendees";
    /**
     * Set from the login answer and set to true after a badge code is accepted; a missing value
     * counts as activated.
     */
    private static final String PREF_BADGE_ACTIVATED = "badge_activated";
    /**
     * Version of the file on disk; PREF_DB_VERSION_AVAILABLE holds the version the login answer
     * announced, copied here only after a successful download.
     */
    private static final String PREF_DB_VERSION = "attendee_db_version";
    private static final String PREF_DB_VERSION_AVAILABLE = "attendee_db_version_available";
    /**
     * Keys in Sync.getExtPreferences rather than in the per-pid prefs; logout removes all five.
     */
    static final String EXT_PERMISSIONS = "external_user_permissions";
    static final String EXT_FIRST_NAME = "external_user_first_name";
    static final String EXT_LAST_NAME = "external_user_last_name";
    static final String EXT_PICTURE_URL = "external_user_picture_url";
    static final String EXT_PICTURE_BIG_URL = "external_user_picture_big_url";

    /**
     * One instance for the current pid; getInstance replaces it when Model.getPid changes.
     */
    private static AttendeeApi sInstance;

    /**
     * Fixed at construction, so an instance serves only the event it was made for; the prefs, the
     * token and the file path here all use it.
     */
    protected String mPid;
    /**
     * True from a successful attachDB until detachDB; a new instance starts with false.
     */
    private boolean mDbAttached;

    // otto events
    public static class OnAttendeeLogin {}
    public static class OnAttendeeLogout {}
    public static class OnAttendeeProfileUpdated {}
    /**
     * Posted once the downloaded file has been attached.
     */
    public static class OnAttendeeDbReady {}

    public interface OnAttendeeActivatedListener {
        /**
         * profileLoadNeeded is false when the attendee was already logged in and true after a
         * fresh login.
         */
        void onAttendeeActivated(boolean profileLoadNeeded);
        void onFail();
        void onCancel();
    }

    public interface OnSocialNetworkProfileListener {
        void onSocialNetworkProfileSuccess(Map<String, String> profile);
    }

    protected AttendeeApi() {
        mPid = Model.getPid();
    }

    /**
     * The attendee api of the product (Product.getAttendeeApi()), made again when the event changes.
     */
    public static synchronized AttendeeApi getInstance() {
        // TextUtils.equals treats two null pids as equal; a change of event gets a new instance
        // from the product.
        if (sInstance == null || !TextUtils.equals(sInstance.mPid, Model.getPid())) {
            sInstance = Product.getInstance().getAttendeeApi();
        }
        return sInstance;
    }

    public static boolean needsLoginOnAppStart(Context context) {
        return context.getResources().getBoolean(R.bool.CONFIG_login_on_app_start);
    }

    public abstract void authenticate(FragmentActivity activity, OnFinishListener onFinishListener);

    /**
     * Logs in with saved credentials; returns false when there are none.
     */
    public abstract boolean autoLogin(OnFinishListener listener, boolean triggerListenerAtAutoLoginFailure);

    /**
     * Imports the profile when no social network SDK gives one.
     */
    protected abstract void importProfile(Activity activity, OnFinishListener onFinishListener);

    public void clearUsernamePassword() {
    }

    public boolean isLoggedIn() {
        // A non-empty stored token is the only login test made here.
        return !TextUtils.isEmpty(Sync.getToken(mPid));
    }

    public void login(FragmentActivity activity, OnAttendeeActivatedListener listener) {
        login(activity, listener, false);
    }

    /**
     * Logs in (dialog when needed); with activateBadge a badge that needs activation is activated next.
     */
    public void login(final FragmentActivity activity, final OnAttendeeActivatedListener listener, final boolean activateBadge) {
        // Already logged in: no dialog, no badge check, only onAttendeeActivated(false).
        if (isLoggedIn()) {
            if (listener != null) {
                listener.onAttendeeActivated(false);
            }
            return;
        }
        authenticate(activity, result -> {
            if (listener == null) {
                return;
            }
            // authenticate reports three outcomes: null for cancel, false for failure and true for
            // success.
            if (result == null) {
                listener.onCancel();
            } else if (!result) {
                listener.onFail();
            } else if (activateBadge && needsBadgeActivation()) {
                // Runs only after a fresh login when activateBadge was asked for; a cancelled
                // badge dialog (null) fails here just like a rejected code.
                activateBadge(activity, activated -> {
                    if (activated != null && activated) {
                        listener.onAttendeeActivated(true);
                    } else {
                        listener.onFail();
                    }
                });
            } else {
                listener.onAttendeeActivated(true);
            }
        });
    }

    public void passwordLessAuthenticate(String token, String refreshToken, final OnFinishListener listener) {
        Map<String, Object> values = new HashMap<>();
        values.put("token", token);
        values.put("refresh", refreshToken);
        EbApiRequest.with(EbApiEndpoint.attendee_passwordless).withValues(values).withRequestAsJSON()
                .withJsonObjectListener((success, request, result) -> {
                    // A successful HTTP answer still fails when it has no JSON or no token, since
                    // onLoginSuccess then returns false and stores nothing.
                    boolean ok = success && result != null && onLoginSuccess(result);
                    if (listener != null) {
                        listener.onFinish(ok);
                    }
                }).startRequest();
    }

    /**
     * Saves the session the server answered to a login; false if the answer has no token.
     */
    boolean onLoginSuccess(JSONObject result) {
        String token = result.optString("token", "");
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        // commit writes at once, before the login event and the download that reads the token.
        // Missing fields fall back: badge counts as activated, attendee id 0 means none, and the
        // list opt-out counts as off.
        Sync.getSharedPrefs(mPid).edit()
                .putString(Sync.PREF_TOKEN, token)
                .putString(Sync.PREF_REFRESH, result.optString("refresh", ""))
                .putInt(Sync.PREF_ATTENDEE_ID, result.optInt("attendee_id", 0))
                .putBoolean(PREF_BADGE_ACTIVATED, result.optBoolean("badge_activated", true))
                .putBoolean(Sync.PREF_ATTENDEE_LIST_OPT_OUT, result.optBoolean("attendee_list_opt_out", false))
                .putString(PREF_DB_VERSION_AVAILABLE, result.optString("attendee_db_version", ""))
                .commit();
        Preference ext = Sync.getExtPreferences();
        JSONArray permissions = result.optJSONArray("permissions");
        StringBuilder granted = new StringBuilder();
        // The permission strings are joined with commas, so ["a","b"] is stored as "a,b" and no
        // array stores "".
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            granted.append(i == 0 ? "" : ",").append(permissions.optString(i));
        }
        ext.put(EXT_PERMISSIONS, granted.toString());
        // With no profile object saveProfile returns at once, leaving the names and picture URLs
        // stored before.
        saveProfile(result.optJSONObject("profile"));
        postOnUiThread(new OnAttendeeLogin());
        // A download starts on every login, against the version just stored from this answer.
        downloadAttendeeDb();
        return true;
    }

    private void saveProfile(JSONObject profile) {
        if (profile == null) {
            return;
        }
        Preference ext = Sync.getExtPreferences();
        ext.put(EXT_FIRST_NAME, profile.optString("first_name", ""));
        ext.put(EXT_LAST_NAME, profile.optString("last_name", ""));
        ext.put(EXT_PICTURE_URL, profile.optString("picture_url", ""));
        ext.put(EXT_PICTURE_BIG_URL, profile.optString("picture_big_url", ""));
    }

    public Profile getProfile() {
        Preference ext = Sync.getExtPreferences();
        // Trimmed so that a missing part leaves no outer space: "" and "Doe" give "Doe".
        String fullName = (ext.get(EXT_FIRST_NAME, "") + " " + ext.get(EXT_LAST_NAME, "")).trim();
        return new Profile(fullName, ext.get(EXT_PICTURE_URL, ""), ext.get(EXT_PICTURE_BIG_URL, ""));
    }

    public void logout(Activity activity) {
        if (isLoggedIn()) {
            // the server forgets the token; the local session ends whatever it answers
            EbApiRequest.with(EbApiEndpoint.attendee_logout).withRequestAsJSON().startRequest();
        }
        // The local session ends in this order: the database is detached before its file is
        // deleted, and the path also goes to FileDownloader.deleteFileAndHeader.
        clearUsernamePassword();
        detachDB();
        new File(getAttendeeDbPath()).delete();
        FileDownloader.deleteFileAndHeader(getAttendeeDbPath());
        // Clears every per-pid Sync pref, token included, so isLoggedIn is false afterwards.
        Sync.getSharedPrefs(mPid).edit().clear().commit();
        Preference ext = Sync.getExtPreferences();
        for (String key : new String[]{EXT_PERMISSIONS, EXT_FIRST_NAME, EXT_LAST_NAME, EXT_PICTURE_URL, EXT_PICTURE_BIG_URL}) {
            ext.remove(key);
        }
        postOnUiThread(new OnAttendeeLogout());
    }

    public boolean hasAttendeeListOptOut() {
        return Sync.hasAttendeeListOptOut();
    }

    public boolean hasAttendeeListPermission() {
        return Restrictions.getInstance().isAllowed(Restrictions.Permission.attendee_list);
    }

    public void optInAttendeeList(OnFinishListener listener) {
        setAttendeeListOptIn(true, listener);
    }

    public void optOutAttendeeList(Context context, OnFinishListener listener) {
        setAttendeeListOptIn(false, listener);
    }

    private void setAttendeeListOptIn(final boolean optIn, final OnFinishListener listener) {
        Map<String, Object> values = new HashMap<>();
        values.put("attendee_list", optIn);
        EbApiRequest.with(EbApiEndpoint.attendee_optin).withValues(values).withRequestAsJSON()
                .withJsonObjectListener((success, request, result) -> {
                    if (success) {
                        // The local flag changes only when the server accepts; the listener is
                        // called with no null check, so it must not be null.
                        Sync.setHasAttendeeListOptOut(!optIn);
                    }
                    listener.onFinish(success);
                }).startRequest();
    }

    public boolean needsBadgeActivation() {
        // A logged-out user never needs activation, and a missing pref counts as activated.
        return isLoggedIn() && !Sync.getSharedPrefs(mPid).getBoolean(PREF_BADGE_ACTIVATED, true);
    }

    /**
     * Asks for the badge code and sends it; the listener gets null when the user cancels.
     */
    public void activateBadge(final Activity activity, final OnFinishListener listener) {
        // The dialog is built on the UI thread, so activateBadge can be called from a request
        // callback.
        Util.runOnUiThread(() -> {
            final EditText code = new EditText(activity);
            code.setHint(R.string.badge_activation_hint);
            // Both the cancel button and a dismiss by back or outside tap report null; the
            // positive button sends the trimmed code as typed, even when it is empty.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.badge_activation_title)
                    .setView(code)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> listener.onFinish(null))
                    .setOnCancelListener(dialog -> listener.onFinish(null))
                    .setPositiveButton(R.string.activate, (DialogInterface dialog, int which) ->
                            sendBadgeCode(code.getText().toString().trim(), listener))
                    .show();
        });
    }

    private void sendBadgeCode(String code, final OnFinishListener listener) {
        Map<String, Object> values = new HashMap<>();
        values.put("code", code);
        EbApiRequest.with(EbApiEndpoint.attendee_badge).withValues(values).withRequestAsJSON()
                .withJsonObjectListener((success, request, result) -> {
                    boolean ok = success && result != null;
                    if (ok) {
                        // The attendee id from the answer replaces the stored one; without one the
                        // current id is kept.
                        Sync.getSharedPrefs(mPid).edit()
                                .putBoolean(PREF_BADGE_ACTIVATED, true)
                                .putInt(Sync.PREF_ATTENDEE_ID, result.optInt("attendee_id", getCurrentAttendeeId()))
                                .commit();
                        postOnUiThread(new OnAttendeeProfileUpdated());
                    }
                    listener.onFinish(ok);
                }).startRequest();
    }

    public void importProfileFromSocialNetwork(Activity activity, SocialNetwork socialNetwork, OnFinishListener listener) {
        // Facebook is the only network with an SDK path; any other value, null included, falls
        // back to importProfile.
        if (socialNetwork == SocialNetwork.FACEBOOK) {
            FacebookApi.getInstance().requestProfile(activity, getOnSocialNetworkProfileListener(activity, listener), listener);
        } else {
            importProfile(activity, listener);
        }
    }

    /**
     * Sends the fields a social network gave to the attendee profile and keeps the profile answered.
     */
    public OnSocialNetworkProfileListener getOnSocialNetworkProfileListener(Activity activity, final OnFinishListener listener) {
        // The profile fields are sent unchanged as request values, and the answer is stored
        // through saveProfile, which reads first_name, last_name, picture_url and picture_big_url.
        return profile -> EbApiRequest.with(EbApiEndpoint.attendee_profile)
                .withValues(new HashMap<String, Object>(profile)).withRequestAsJSON()
                .withJsonObjectListener((success, request, result) -> {
                    if (success && result != null) {
                        saveProfile(result);
                        postOnUiThread(new OnAttendeeProfileUpdated());
                    }
                    if (listener != null) {
                        listener.onFinish(success);
                    }
                }).startRequest();
    }

    /**
     * Uploads the picture at path as the attendee photo.
     */
    public void importPhoto(String path, OnFinishListener listener) {
        // An unreadable file or one that is not an image gives null and fails at once, with no
        // request.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            listener.onFinish(false);
            return;
        }
        Map<String, Object> values = new HashMap<>();
        // A Bitmap value makes ApiRequest send a multipart body, which is why sendPhoto skips JSON
        // when "photo" is present.
        values.put("photo", bitmap);
        sendPhoto(values, listener);
    }

    public void importPhoto(Activity activity, SocialNetwork socialNetwork, final OnFinishListener listener) {
        // Only Facebook can supply a photo here; any other network fails at once.
        if (socialNetwork != SocialNetwork.FACEBOOK) {
            listener.onFinish(false);
            return;
        }
        FacebookApi.getInstance().requestProfile(activity, profile -> {
            String url = profile.get("picture_url");
            if (TextUtils.isEmpty(url)) {
                listener.onFinish(false);
                return;
            }
            Map<String, Object> values = new HashMap<>();
            values.put("url", url);
            sendPhoto(values, listener);
        }, listener);
    }

    private void sendPhoto(Map<String, Object> values, final OnFinishListener listener) {
        EbApiRequest request = EbApiRequest.with(EbApiEndpoint.attendee_photo);
        // JSON is used only for the URL variant; with "photo" the body stays a form so the Bitmap
        // can be written as multipart.
        if (!values.containsKey("photo")) {
            request.withRequestAsJSON();
        }
        request.withValues(values).withJsonObjectListener((success, r, result) -> {
            // Only the two picture URLs are updated, and no bus event is posted.
            if (success && result != null) {
                Preference ext = Sync.getExtPreferences();
                ext.put(EXT_PICTURE_URL, result.optString("picture_url", ""));
                ext.put(EXT_PICTURE_BIG_URL, result.optString("picture_big_url", ""));
            }
            listener.onFinish(success);
        }).startRequest();
    }

    public void removePhoto(final OnFinishListener listener) {
        // The stored picture URLs are left as they are; the listener only gets the success flag.
        EbApiRequest.with(EbApiEndpoint.attendee_photo_remove).withRequestAsJSON()
                .withJsonObjectListener((success, request, result) -> listener.onFinish(success))
                .startRequest();
    }

    /**
     * Sends the tags the attendee chose (serials); once the server keeps them, the attendee's
     * attendee_tag rows are the chosen ones.
     */
    public void saveTags(final List<String> tagSerials, final OnFinishListener listener) {
        Map<String, Object> values = new HashMap<>();
        // The serials are joined with commas, so ["t1","t2"] is sent as "t1,t2" and an empty list
        // sends "".
        values.put("tags", TextUtils.join(",", tagSerials));
        EbApiRequest.with(EbApiEndpoint.attendee_tags).withValues(values).withRequestAsJSON()
                .withJsonObjectListener((success, request, result) -> {
                    SqliteDB db = Database.getDB();
                    if (success && db != null) {
                        Object[] attendee = {getCurrentAttendeeId()};
                        // Replaces rather than merges: all of the attendee's rows are deleted
                        // first, then one row is inserted per chosen serial, with 1 in the third
                        // column.
                        db.getSQLiteDatabase().execSQL("DELETE FROM attendee_tag WHERE attendee_ref = ?", attendee);
                        for (String tag : tagSerials) {
                            db.getSQLiteDatabase().execSQL("INSERT INTO attendee_tag VALUES (?, ?, 1)", new Object[]{attendee[0], tag});
                        }
                        postOnUiThread(new OnAttendeeProfileUpdated());
                    }
                    listener.onFinish(success);
                }).startRequest();
    }

    public int getCurrentAttendeeId() {
        // 0 means no attendee is stored.
        return Sync.getSharedPrefs(mPid).getInt(Sync.PREF_ATTENDEE_ID, 0);
    }

    public Attendee getCurrentAttendee() {
        int id = getCurrentAttendeeId();
        // An Attendee is returned only for a positive id with the file attached and present;
        // otherwise null.
        return id > 0 && isDBPresent() ? new Attendee(id) : null;
    }

    // attendee database

    private String getAttendeeDbPath() {
        // One file per pid, so pid "42" gives attendees_42.sqlite in the database folder.
        return Database.getDatabaseFolder(Controller.getContext()) + File.separator + DB_ALIAS + "_" + mPid + ".sqlite";
    }

    /**
     * Downloads the attendee database of the logged in attendee, then attaches it.
     */
    private void downloadAttendeeDb() {
        final File dest = new File(getAttendeeDbPath());
        // Creates the database folder when it does not exist yet.
        dest.getParentFile().mkdirs();
        // Read before the download starts, so the version recorded is the one announced when the
        // download began.
        final String version = Sync.getSharedPrefs(mPid).getString(PREF_DB_VERSION_AVAILABLE, "");
        FileDownloader downloader = new FileDownloader(dest, EbApiEndpoint.attendee_database.getUrl(mPid), null, true, null);
        downloader.setAuthToken(Sync.getToken(mPid));
        downloader.setSendValidationHeader(false);
        downloader.setOnFinishListener(success -> {
            if (success) {
                // The version is stored only on success; detachDB runs before attachDB so an
                // earlier attachment of the old file is dropped first.
                Sync.getSharedPrefs(mPid).edit().putString(PREF_DB_VERSION, version).commit();
                detachDB();
                if (attachDB()) {
                    postOnUiThread(new OnAttendeeDbReady());
                }
            }
        });
        HttpQueue.getInstance().add(downloader);
    }

    /**
     * Attaches the attendee database to the open event database.
     */
    public synchronized boolean attachDB() {
        SqliteDB db = Database.getDB();
        File file = new File(getAttendeeDbPath());
        // Reset first, so a missing precondition or any exception returns false.
        mDbAttached = false;
        if (db != null && file.exists() && isLoggedIn()) {
            try {
                // the database open and its follow-up on the UI thread both attach: attached once is attached
                boolean attached = false;
                Cursor list = db.query("PRAGMA database_list");
                while (list.moveToNext()) {
                    attached |= DB_ALIAS.equals(list.getString(1));
                }
                list.close();
                if (!attached) {
                    // The path is bound as a parameter; the alias is a constant in the statement.
                    db.getSQLiteDatabase().execSQL("ATTACH DATABASE ? AS " + DB_ALIAS, new Object[]{file.getAbsolutePath()});
                }
                mDbAttached = true;
            } catch (Exception e) {
                Log.e(TAG, "attachDB", e);
            }
        }
        return mDbAttached;
    }

    private synchronized void detachDB() {
        SqliteDB db = Database.getDB();
        // Only detaches what this instance attached; the flag is cleared even when DETACH fails.
        if (mDbAttached && db != null) {
            try {
                db.execSQL("DETACH DATABASE " + DB_ALIAS);
            } catch (Exception e) {
                Log.e(TAG, "detachDB", e);
            }
        }
        mDbAttached = false;
    }

    public boolean isDBAttached() {
        return mDbAttached;
    }

    public boolean isDBPresent() {
        // Needs both the attach flag and the file on disk.
        return mDbAttached && new File(getAttendeeDbPath()).exists();
    }

    public long getDbSize() {
        // File.length gives 0 when the file does not exist.
        return new File(getAttendeeDbPath()).length();
    }

    public String getCurrentDBVersion(Context context) {
        String version = Sync.getSharedPrefs(mPid).getString(PREF_DB_VERSION, "");
        // With no downloaded version "0" is returned.
        return TextUtils.isEmpty(version) ? "0" : version;
    }

    /**
     * Whether table exists in the attached database db (e.g. "attendees").
     */
    public boolean tableExists(Context context, String db, String table) {
        SqliteDB sqliteDB = Database.getDB();
        if (sqliteDB == null || !mDbAttached) {
            return false;
        }
        Cursor cursor = null;
        try {
            // The db prefix selects that schema's sqlite_master, so db "attendees" checks the
            // attached file; an error such as an unknown schema returns false.
            cursor = sqliteDB.query("SELECT count(*) FROM " + db + ".sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            Log.e(TAG, "tableExists", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    static void postOnUiThread(final Object event) {
        // Bus events are always posted on the UI thread, whatever thread the request callback runs
        // on.
        Util.runOnUiThread(() -> BusProvider.post(event));
    }
}
