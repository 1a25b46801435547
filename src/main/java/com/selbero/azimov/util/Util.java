/*
 * Static helpers shared by the app's screens: build and version facts, handing work to the main
 * thread, looking up screen classes by name, and starting other apps through intents (mail,
 * dialer, store, PDF viewer, browser). Most launchers go through the private startActivity. It
 * adds FLAG_ACTIVITY_NEW_TASK for contexts that are not activities, and it turns a missing handler
 * app into a popup alert instead of an exception. OpenWebSite is a fluent builder: with(),
 * optional setters, then open(). open() fills url placeholders through the product's replacer
 * before choosing the browser or an in-app web view. The only shared state is the main-thread
 * Handler, created lazily.
 */
package com.selbero.azimov.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calbevex.animeexpo.BuildConfig;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.util.alert.AlertUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Util {

    private static final String TAG = "com.selbero.azimov.util.Util";

    /** Packages tried, in order, for a class name given without its package. */
    private static final String[] CLASS_PACKAGES = {
            "com.selbero.azimov.fragments.",
            "com.selbero.azimov.",
            "com.selbero.azimov.game.",
            "com.selbero.instagram.view.",
            "com.pritelor.core.fragment."
    };

    /**
     * Created on the first runOnUiThread call made off the main thread and reused after that.
     * Creation happens under the class lock, so two background threads cannot each build one.
     */
    private static Handler sMainHandler;

    public static boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    public static int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    /** "versionName (versionCode)" of the installed package. */
    public static String version(Context context) {
        // Reads the installed package as the system reports it. If the app's own package lookup
        // fails, it falls back to the build constants in the same "name (code)" form.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
        }
    }

    public static String getDeviceDescription(Context context) {
        // Builds one line each for package, version, device and OS. The Internet line is "wifi",
        // "mobile" or "none", and the wifi test runs only when a connection exists.
        return "Package: " + context.getPackageName() + "\n"
                + "Version: " + version(context) + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL + " (" + Build.DEVICE + ")\n"
                + "OS: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Internet: " + (NetworkUtil.isInternetConnected() ? (NetworkUtil.isWifiNetwork(context) ? "wifi" : "mobile") : "none");
    }

    public static boolean hasValue(@Nullable String value) {
        // Whitespace-only strings count as empty: "  " gives false and " a " gives true.
        return value != null && value.trim().length() > 0;
    }

    public static int dpToPixel(int dp) {
        // Uses the system display density, so no Context is needed. With density 2.0, 12 dp gives
        // 24 px. With density 1.5, 7 dp gives round(10.5) = 11 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Runs at once when called on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers detects the main thread. Running inline there keeps the caller's
        // order, while posted runnables run later in queue order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            synchronized (Util.class) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
            sMainHandler.post(runnable);
        }
    }

    /** Like {@link #runOnUiThread(Runnable)}, but only while the fragment is attached to its activity. */
    public static void runOnUiThread(final Fragment fragment, final Runnable runnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it is posted, because the fragment may
                // detach in between. Work for a detached fragment is dropped without notice.
                if (fragment.isAdded() && fragment.getActivity() != null) {
                    runnable.run();
                }
            }
        });
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing input service or a null view makes this a no-op.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Resolves a full class name, or a simple name in one of the app's screen packages; null if none. */
    @Nullable
    public static Class getClassFromString(String className) {
        // Null or empty names return null without any lookup.
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        try {
            // A fully qualified name resolves here. LinkageError is caught as well, so a class
            // that fails to load is treated like one that is not found.
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            // try the app packages below
        }
        // Only names without a dot go through the package list, and the first match wins.
        // "AboutFragment" is tried as com.selbero.azimov.fragments.AboutFragment, then
        // com.selbero.azimov.AboutFragment, and so on down the array.
        if (!className.contains(".")) {
            for (String pkg : CLASS_PACKAGES) {
                try {
                    return Class.forName(pkg + className);
                } catch (ClassNotFoundException | LinkageError e) {
                    // next package
                }
            }
        }
        Log.d(TAG, "class not found: " + className);
        return null;
    }

    public static Map<String, String> jsonObjectToMapOfStrings(@Nullable JSONObject json) {
        // Always returns a new map, empty for null input. Each value goes through optString, so
        // numbers and booleans become text: {"n":3} gives "n" -> "3".
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
        }
        return map;
    }

    /** A file in the app's folders as a content:// uri other apps may open (FileProvider "<package>.fileprovider"). */
    public static Uri getUriForAppFile(Context context, File file) {
        // The file must lie in a folder that the provider with this authority exposes; otherwise
        // FileProvider throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Opens a "mailto:" uri (a bare address gets the prefix). */
    public static void email(Context context, String mailto) {
        // ACTION_SENDTO with a mailto uri limits the chooser to mail apps.
        Uri uri = Uri.parse(mailto.startsWith("mailto:") ? mailto : "mailto:" + mailto);
        startActivity(context, new Intent(Intent.ACTION_SENDTO, uri));
    }

    public static void email(Context context, String[] to, @Nullable String[] cc, @Nullable String[] bcc,
                             @Nullable String subject, @Nullable String body) {
        // The bare "mailto:" data keeps the handlers to mail apps, while the recipients travel in
        // EXTRA_EMAIL. Optional parts left null are not added.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        if (bcc != null) {
            intent.putExtra(Intent.EXTRA_BCC, bcc);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        startActivity(context, intent);
    }

    /** Opens the dialer with the number; a non-empty extension is dialled after a pause. */
    public static void dial_intent(Activity activity, String phone, @Nullable String extension) {
        // A leading "tel:" is stripped so the number is not prefixed twice. The comma makes the
        // dialer pause before the extension. Example: phone "tel:100" with extension "7" becomes
        // "100,7", which is encoded to "tel:100%2C7".
        String number = phone.startsWith("tel:") ? phone.substring(4) : phone;
        if (!TextUtils.isEmpty(extension)) {
            number += "," + extension;
        }
        startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
    }

    public static void openInMarket(Context context, String packageName) {
        // The market: scheme needs a store app. When no activity resolves it, the same details
        // page opens over https instead. NEW_TASK is set on both intents so any context can launch
        // them.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!isIntentAvailable(context, intent)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(context, intent);
    }

    public static void openPdf(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is shared through FileProvider with a read grant, because the viewer app cannot
        // read the app's own files directly. When no viewer resolves, an alert is shown instead.
        intent.setDataAndType(getUriForAppFile(context, file), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        } else {
            AlertUtil.getPopupAlert().text(R.string.util_no_pdf_viewer).show();
        }
    }

    public static boolean isOpenGlV2Ready(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion keeps the major version in its high 16 bits, so any device reporting
        // OpenGL ES 2.0 or newer passes.
        return am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public static boolean isGoogleMapsV2Installed(Activity activity) {
        // Checks only that the maps package is installed, not its version.
        return isPackageInstalled(activity, "com.google.android.apps.maps");
    }

    public static boolean isGooglePlayStoreAvailable(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isAppInForeground() {
        // Uses Controller's application context. The result is true only if a process named
        // exactly like the package is listed at foreground importance. A null service or a null
        // process list counts as not in the foreground.
        Context context = Controller.getContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && context.getPackageName().equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Any installed version counts; flag 0 requests no extra package data.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isIntentAvailable(Context context, Intent intent) {
        // True when at least one activity can handle the intent. Callers use it to pick a fallback
        // before launching.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private static void startActivity(Context context, Intent intent) {
        // A context that is not an activity needs NEW_TASK to start an activity. An activity
        // context keeps the new screen in its current task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent, e);
            AlertUtil.getPopupAlert().text(R.string.util_no_app_for_link).show();
        }
    }

    /**
     * Opens a web page: in the browser (external), or inside the app in a web view, full screen or as
     * a dialog. Unless the login check is disabled, the signed-in user's auth values are put in the
     * url first (Product's UrlAuthReplacer).
     */
    public static class OpenWebSite {

        private final Context mContext;
        private final String mUrl;
        private String mTitle;
        private boolean mOpenExternal;
        private boolean mAsDialog;
        /**
         * On by default; only disableLoginCheck turns it off.
         */
        private boolean mLoginCheck = true;

        private OpenWebSite(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        public static OpenWebSite with(Context context, String url) {
            return new OpenWebSite(context, url);
        }

        public OpenWebSite setTitle(String title) {
            mTitle = title;
            return this;
        }

        public OpenWebSite setOpenExternal(boolean openExternal) {
            mOpenExternal = openExternal;
            return this;
        }

        public OpenWebSite openAsDialog() {
            mAsDialog = true;
            return this;
        }

        public OpenWebSite disableLoginCheck() {
            mLoginCheck = false;
            return this;
        }

        public void open() {
            // A null or empty url does nothing.
            if (TextUtils.isEmpty(mUrl)) {
                return;
            }
            String url = mUrl;
            // Placeholders are filled before the target is chosen, so the browser and the in-app
            // view get the same url. If the product has no replacer, the url stays unchanged.
            if (mLoginCheck) {
                UrlAuthReplacer replacer = Product.getInstance().getUrlAuthReplacer();
                if (replacer != null) {
                    url = replacer.replaceInUrl(mContext, url);
                }
            }
            // A context that is not an activity always goes to the browser, even when in-app
            // display was asked for.
            if (mOpenExternal || !(mContext instanceof Activity)) {
                startActivity(mContext, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }

            WebView webView = new WebView(mContext);
            webView.getSettings().setJavaScriptEnabled(true);
            // Setting a WebViewClient keeps page navigation inside this view rather than handing
            // links to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);

            // The dialog form shows the title and a close button that only dismisses. Otherwise a
            // full-screen dialog without an action bar is used, titled only when a title was set.
            if (mAsDialog) {
                new AlertDialog.Builder(mContext)
                        .setTitle(mTitle)
                        .setView(webView)
                        .setPositiveButton(R.string.close, null)
                        .show();
            } else {
                Dialog dialog = new Dialog(mContext, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
                if (mTitle != null) {
                    dialog.setTitle(mTitle);
                }
                dialog.setContentView(webView);
                dialog.show();
            }
        }
    }
}
