/*
 * Supplies the free-text description that the HockeyApp crash manager attaches to a crash report,
 * by overriding the listener's getDescription hook. Each call builds the text afresh. It draws on
 * device build fields, the package version, the current network type, the state of the attendee
 * database, a device description, and the log text held by the tracker passed in at construction.
 * Nothing is cached, so a report reflects the state at the moment it is built.
 */
package com.pritelor.core.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.util.Date;
import java.util.UUID;

import net.hockeyapp.android.CrashManagerListener;

public class HockeyAppCrashListener extends CrashManagerListener {

    /**
     * Used for the package manager, the files directory, the connectivity service and the device
     * description, and held for the listener's lifetime.
     */
    private Context mContext;
    private HockeyAppCrashTracker mTracker;

    public HockeyAppCrashListener(Context context, HockeyAppCrashTracker tracker) {
        mContext = context;
        mTracker = tracker;
    }

    @Override
    public String getDescription() {
        String ANDROID_VERSION  = Build.VERSION.RELEASE;
        String PHONE_MODEL      = Build.MODEL;
        String PHONE_MANUFACTURER = Build.MANUFACTURER;
        PackageManager packageManager = mContext.getPackageManager();

        // Retrieve app version
        String APP_VERSION = "";
        String APP_PACKAGE = "";
        try {
            // Flags 0 asks for no extra package data. If the lookup fails, the version and package
            // lines are written with empty values and the rest of the report is still built.
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            APP_VERSION = String.valueOf(packageInfo.versionCode);
            APP_PACKAGE = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Get the files directory
        String FILES_PATH = mContext.getFilesDir().getAbsolutePath();

        // Are we online?
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNW = cm.getActiveNetworkInfo();

        boolean isWiFi = false;
        boolean isMobileData = false;
        // With no active network both flags stay false, so an offline device reports "WiFi: false"
        // and "MobileData: false". Any other network type also gives false for both.
        if (activeNW != null) {
            isWiFi = activeNW.getType() == ConnectivityManager.TYPE_WIFI;
            isMobileData = activeNW.getType() == ConnectivityManager.TYPE_MOBILE;
        }

        // Create a string to mimic the unhandled exception handler
        // Path of the file
        String filename = UUID.randomUUID().toString();
        // Each call draws a new random name, so successive calls give different paths, such as
        // "<files dir>/<uuid>.stacktrace".
        String path = FILES_PATH + "/" + filename + ".stacktrace";
        Log.d(this, "Writing unhandled exception to: " + path);

        AttendeeApi attendeeApi = AttendeeApi.getInstance();

        // Construct the description string
        String description = "Package: " + APP_PACKAGE + "\n";
        description += "Version: " + APP_VERSION + "\n";
        description += "Android: " + ANDROID_VERSION + "\n";
        description += "Manufacturer: " + PHONE_MANUFACTURER + "\n";
        description += "Model: " + PHONE_MODEL + "\n";
        description += "Date: " + (new Date()) + "\n";
        description += "WiFi: " + isWiFi + "\n";
        description += "MobileData: " + isMobileData + "\n";
        description += "AttendeeDbAttached: " + attendeeApi.isDBAttached() + "\n";
        // Checks for an "attendee" table in the "attendees" database through the same singleton
        // used above.
        description += "AttendeeTableExist: " + AttendeeApi.getInstance().tableExists(mContext, "attendees", "attendee") + "\n";
        description += "AttendeeDbSize: " + AttendeeApi.getInstance().getDbSize() + "\n";
        description += "Silent: Yes\n";
        description += "\n";
        description += Util.getDeviceDescription(mContext);
        description += "\n\n";
        description += "EB Log:\n";
        // The tracker's log text comes last, after a blank line, so the fixed key-value header
        // always comes first.
        description += mTracker.getLogs();
        description += "\n";

        // Return the string
        return description;
    }

}
