/*
 * Turns a downloaded catalog JSON string into Pid objects and category rows, and writes them to
 * the CachePidTable and CachePidCategoryTable caches. refreshPidListCache accepts either a bare
 * array of pids or an object holding "featured" and "events" arrays. Each array goes through
 * getPidsFromJsonArray, which hands every element to PidBuilder.buildPid and keeps only those that
 * build. refreshCategoryListCache replaces the stored categories with the object's "categories"
 * array. The methods are static and keep no state of their own between calls.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.Controller;
import com.selbero.azimov.model.baseDb.CachePidCategoryTable;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility for parsing catalog data for multi-event. This class will parse
 * the JSON for PID's and Categories and save them to the PID list and Category list caches.
 */
public class MultiEventCatalogUtil implements Serializable {

    private static final String TAG = MultiEventCatalogUtil.class.getName();

    /**
     * Parse the pid list from json and save it to the database
     */
    public static void refreshPidListCache(Context context, String result) {
        // Parse the json list of pids and save to cache
        if (context != null && !TextUtils.isEmpty(result)) {
            // pids stays null when the text does not parse as an array, and the null check below
            // then sends it to the object branch instead of failing.
            JSONArray pids = null;
            try {
                // For example, "[{...}]" parses here, while "{\"featured\":[...]}" throws and is
                // only logged as a warning.
                pids = new JSONArray(result);
            } catch (JSONException e) {
                Log.w(TAG, "JSON feed was not an array, checking if feed is a JsonObject...");
            }
            if (pids != null) {
                // Only pids are listed here. This list is added as active
                ArrayList<Pid> pidList = getPidsFromJsonArray(pids);
                // Every entry of a plain array is saved with 0, the same value used for the
                // "events" list below.
                CachePidTable.getInstance(context).refreshPids(pidList, 0);
            }
            else {
                // This was perhaps a json object of featured and event pids. Attempt to get pid list types
                JSONObject pidsObj;
                try {
                    // If the text is neither an array nor an object, the method returns without
                    // writing anything.
                    pidsObj = new JSONObject(result);
                }
                catch (JSONException e) {
                    Log.e(TAG, "refreshPidListCache 2", e);
                    return;
                }
                // The two keys are checked separately, so an object with both writes two lists,
                // and an object with neither writes nothing.
                if (pidsObj.has("featured")) {
                    // Save featured list
                    JSONArray featured = null;
                    try {
                        // If "featured" is not an array, featured stays null and
                        // getPidsFromJsonArray returns an empty list, which is still passed to
                        // refreshPids with 1.
                        featured = pidsObj.getJSONArray("featured");
                    } catch (JSONException e) {
                        Log.e(TAG, "refreshPidListCache 3", e);
                    }
                    ArrayList<Pid> pidList = getPidsFromJsonArray(featured);
                    CachePidTable.getInstance(context).refreshPids(pidList, 1);
                }
                if (pidsObj.has("events")) {
                    // Save event list
                    JSONArray events = null;
                    try {
                        // As with "featured", a non-array value still leads to refreshPids being
                        // called with an empty list and 0.
                        events = pidsObj.getJSONArray("events");
                    } catch (JSONException e) {
                        Log.e(TAG, "refreshPidListCache 4", e);
                    }
                    ArrayList<Pid> pidList = getPidsFromJsonArray(events);
                    CachePidTable.getInstance(context).refreshPids(pidList, 0);
                }
            }
        }
    }

    /**
     * Parse the category list from json and save it to the db
     */
    public static void refreshCategoryListCache(Context context, String result) {
        // A null context or a null or empty result is ignored without touching the cache.
        if (context != null && !TextUtils.isEmpty(result)) {
            // Parse and save categories
            JSONObject pidsObj;
            try {
                // Text that is not a JSON object returns here, and an object without a
                // "categories" key leaves the stored categories as they are.
                pidsObj = new JSONObject(result);
            }
            catch (JSONException e) {
                Log.e(TAG, "refreshCategoryListCache 1", e);
                return;
            }

            // Build categories
            if (pidsObj.has("categories")) {
                // Get category list
                JSONArray categories = null;
                // A non-array "categories" value leaves categories null: the old categories are
                // deleted below and none are added.
                try {
                    categories = pidsObj.getJSONArray("categories");
                } catch (JSONException e) {
                    Log.e(TAG, "refreshCategoryListCache 2", e);
                }
                // Delete categories, new set of categories downloaded
                CachePidCategoryTable.getInstance(context).deleteCategories();
                // Save categories
                CachePidCategoryTable.getInstance(context).addCategories(categories);
            }
        }
    }

    /**
     * A convenience method to get the PIDs from a json array
     */
    private static ArrayList<Pid> getPidsFromJsonArray(JSONArray pidJsonArray) {
        // The result is never null: a null array yields an empty list.
        ArrayList<Pid> pids = new ArrayList<>();
        if (pidJsonArray != null) {
            // Parse each pid json
            for (int i = 0; i < pidJsonArray.length(); ++i) {
                try {
                    // An element that is not an object, or that buildPid rejects, is skipped while
                    // the rest still parse. For example, three elements with a string in the
                    // middle yield two pids.
                    JSONObject pidJson = pidJsonArray.getJSONObject(i);
                    Pid pid = PidBuilder.buildPid(pidJson);
                    if (pid != null) {
                        pids.add(pid);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "getPidsFromJsonArray", e);
                }
            }
        }
        return pids;
    }

    /**
     * Holds the static factory that maps one catalog JSON object onto Pid setters.
     */
    public static class PidBuilder {

        /**
         * Build a Pid Object from Json
         *
         * @return Pid pid. Null if on exceptions
         */
        public static Pid buildPid(JSONObject jso) {
            if (jso == null) {
                return null;
            }

            Pid pid = new Pid();

            try {
                // A missing key leaves that field at the Pid's default. A present value of the
                // wrong type, such as "active":"yes" for getInt, throws and makes the whole result
                // null.
                if (jso.has("id")) {
                    pid.setId(jso.getString("id"));
                }

                if (jso.has("title")) {
                    pid.setTitle(jso.getString("title"));
                }

                if (jso.has("active")) {
                    pid.setActive(jso.getInt("active"));
                }

                if (jso.has("start_date")) {
                    pid.setStart_date(jso.getString("start_date"));
                }

                if (jso.has("end_date")) {
                    pid.setEnd_date(jso.getString("end_date"));
                }

                if (jso.has("city")) {
                    pid.setCity(jso.getString("city"));
                }

                if (jso.has("country")) {
                    pid.setCountry(jso.getString("country"));
                }

                if (jso.has("gps_lat")) {
                    pid.setGps_lat(jso.getString("gps_lat"));
                }

                if (jso.has("gps_lng")) {
                    pid.setGps_lng(jso.getString("gps_lng"));
                }

                if (jso.has("image_url")) {
                    pid.setImage(jso.getString("image_url"));
                }

                // These might be null
                if (jso.has("description") && !jso.isNull("description")) {
                    pid.setDescription(jso.getString("description"));
                }

                if (jso.has("website") && !jso.isNull("website")) {
                    pid.setWebsite(jso.getString("website"));
                }

                if (jso.has("thumb_image") && !jso.isNull("thumb_image")) {
                    pid.setThumbImage(jso.getString("thumb_image"));
                }

                if (jso.has("background_image_url") && !jso.isNull("background_image_url")) {
                    pid.setBackgroundImage(jso.getString("background_image_url"));
                }

                if (jso.has("venue") && !jso.isNull("venue")) {
                    pid.setVenue(jso.getString("venue"));
                }

                if (jso.has("original_code") && !jso.isNull("original_code")) {
                    pid.setOriginal_code(jso.getString("original_code"));
                }

                if (jso.has("original_id")) {
                    pid.setOriginal_id(jso.getString("original_id"));
                }

                // Registration link
                if (jso.has("registration_url") && !jso.isNull("registration_url")) {
                    pid.setRegistration_link(jso.getString("registration_url"));
                }

                if (jso.has("store_links") && !jso.isNull("store_links")) {
                    // Get the store links (if any)
                    JSONObject links = jso.getJSONObject("store_links");

                    if (links.has("android") && !links.isNull("android")) {
                        JSONObject link = links.getJSONObject("android");

                        if (link.has("launch") && !link.isNull("launch")) {
                            pid.setStore_link(link.getString("launch"));
                        }
                    }
                }

                // A missing or null category is stored as -1.
                if (jso.has("category") && !jso.isNull("category")) {
                    pid.setCategory(jso.getInt("category"));
                } else {
                    pid.setCategory(-1);
                }

                // This might be null
                if (jso.has("password_reset_page_url") && !jso.isNull("password_reset_page_url")) {
                    pid.setPassword_reset_page_url(jso.getString("password_reset_page_url"));
                }

                // Extra blob
                if (jso.has("extra") && !jso.isNull("extra")) {
                    // getJSONObject throws unless "extra" is an object, so extraJson is non-null
                    // for the reads below.
                    JSONObject extraJson = jso.getJSONObject("extra");
                    boolean setExtra = false;
                    if (extraJson != null) {

                        String extra = extraJson.toString();
                        if (!TextUtils.isEmpty(extra)) {
                            pid.setExtra(extra);
                            setExtra = true;
                        }
                    }
                    // The warning is logged only when CONFIG.multiDbPicker() is on and the extra
                    // blob serialized to an empty string.
                    if (CONFIG.multiDbPicker() && !setExtra) {
                        Log.w(TAG, "WARNING - This is a Multi-Event app but the Extra JSON blob was either not set or parsed properly!");
                    }

                    // Retrieve auth settings from the extra blob
                    if (extraJson.has("url") && !extraJson.isNull("url")) {
                        pid.setAuth_url(extraJson.getString("url"));
                    }
                    // Both token spellings are read, and "api_token" is read last, so its value
                    // wins when both keys are present.
                    if (extraJson.has("apiToken") && !extraJson.isNull("apiToken")) {
                        pid.setAuth_token(extraJson.getString("apiToken"));
                    }
                    // legacy json blob token support
                    if (extraJson.has("api_token") && !extraJson.isNull("api_token")) {
                        pid.setAuth_token(extraJson.getString("api_token"));
                    }
                }

                // Required login
                if (jso.has("login_required") && !jso.isNull("login_required")) {
                    // A value of 1 or more means login is required, and 0 or less means it is not.
                    // If the key is absent or null, the answer comes from
                    // AttendeeApi.needsLoginOnAppStart with the application context.
                    pid.setLoginRequired(jso.getInt("login_required") > 0);
                }
                else {
                    pid.setLoginRequired(AttendeeApi.needsLoginOnAppStart(Controller.getContext()));
                }
            } catch (JSONException e) {
                // Any JSONException discards the partly filled Pid, and callers treat the null as
                // a skipped entry.
                Log.e(TAG, "buildPid", e);
                return null;
            }

            return pid;
        }

    }
}
