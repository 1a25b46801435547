/*
 * Resolves colours, sizes, flags and drawables by first looking for a value in the theme table of
 * the open event database and only then falling back to the app's resources, matched by resource
 * entry name. value() reads the table once into a static map that is kept until clearCache; while
 * no database is open every lookup misses and resources win. Picture values are URLs:
 * downloadThemeFiles saves each under files/theme named by its key, and the drawable methods
 * decode that file later, so a picture override appears only after its download. DrawableBuilder,
 * GetColor and GetDimension wrap the same lookups around a resource id.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.DatabaseUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Look and feel of the event: the event database table "theme" (name, value) overrides colours,
 * dimensions, integers, booleans and drawables named like their resources (e.g. "menudrawer_bg").
 * A value is a colour ("#RRGGBB" / "#AARRGGBB"), a number (dp, sp or plain integer), "true"/"false",
 * or the http(s) URL of a picture that downloadThemeFiles stores on the device.
 */
public class Theme {

    private static final String TAG = "com.selbero.azimov.model.Theme";

    public static final String TABLE = "theme";

    private static Map<String, String> sValues;

    /**
     * Drops the cached table so the next value() call reads it again from the current database;
     * until then lookups answer from the map read earlier.
     */
    public static synchronized void clearCache() {
        sValues = null;
    }

    @Nullable
    private static synchronized String value(String name) {
        if (name == null) {
            return null;
        }
        if (sValues == null) {
            // Nothing is cached while no database is open, so a later call retries the read
            // instead of keeping an empty map.
            if (!Database.isDBOpened()) {
                return null;
            }
            sValues = DatabaseUtil.readPairs(TABLE, "name", TAG);
        }
        String v = sValues.get(name);
        // Values are trimmed and blank ones count as missing, e.g. " #FF0000 " gives "#FF0000"
        // while "   " gives null, so a blank row never hides the resource.
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    @Nullable
    private static Integer parseColor(String value) {
        try {
            // Only text starting with # is tried; parseColor accepts #RRGGBB and #AARRGGBB and
            // throws IllegalArgumentException on anything else, which becomes null.
            return value != null && value.startsWith("#") ? Color.parseColor(value) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    private static Float parseNumber(String value) {
        try {
            // One trailing unit is stripped before parsing, e.g. "16dp" gives 16.0 and "1.5sp"
            // gives 1.5; the unit is otherwise ignored, so "16px" also reads as 16 and each caller
            // applies its own unit.
            return value == null ? null : Float.parseFloat(value.replaceAll("(dp|dip|sp|px)$", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isUrl(String value) {
        return value != null && (value.startsWith("http://") || value.startsWith("https://"));
    }

    private static File themeFile(String name) {
        // Every downloaded picture lives in files/theme with the table key as file name, the same
        // path downloadThemeFiles writes to.
        return new File(new File(Controller.getContext().getFilesDir(), "theme"), name);
    }

    /**
     * The override named so: a colour or a downloaded picture; null when there is none.
     */
    @Nullable
    private static Drawable overrideDrawable(String name) {
        String v = value(name);
        // The colour check comes first; a URL value counts only once its file has been downloaded,
        // and a file that cannot be decoded gives null rather than an exception.
        Integer color = parseColor(v);
        if (color != null) {
            return new ColorDrawable(color);
        }
        if (isUrl(v)) {
            File f = themeFile(name);
            if (f.exists()) {
                Resources res = Controller.getContext().getResources();
                android.graphics.Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                return bmp == null ? null : new BitmapDrawable(res, bmp);
            }
        }
        return null;
    }

    private static String entryName(Context context, int resId) {
        try {
            return context.getResources().getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * @param resourceFallback also look for a drawable resource of that name
     */
    @Nullable
    public static Drawable getDrawable(String name, boolean resourceFallback) {
        Drawable d = overrideDrawable(name);
        if (d == null && resourceFallback) {
            int id = Reflect.getResourceId("drawable", name);
            if (id != 0) {
                d = ContextCompat.getDrawable(Controller.getContext(), id);
            }
        }
        return d;
    }

    /**
     * The drawable, with the override "&lt;name&gt;_pressed" shown when pressed or selected.
     */
    public static Drawable getDrawableSelector(Context context, int resId) {
        Drawable normal = DrawableBuilder.with(context).res(resId).build();
        // E.g. resource menudrawer_bg looks up menudrawer_bg_pressed; without that override the
        // plain drawable is returned unchanged.
        Drawable pressed = overrideDrawable(entryName(context, resId) + "_pressed");
        if (pressed == null) {
            return normal;
        }
        StateListDrawable states = new StateListDrawable();
        // States are matched in the order added, so the empty state set goes last as the
        // catch-all; pressed and selected both show the override.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_selected}, pressed);
        states.addState(new int[]{}, normal);
        return states;
    }

    /**
     * A Uri for an avatar or icon: a themed picture, a drawable resource of that name, or the text
     * itself as a URL; null for an empty text.
     */
    @Nullable
    public static Uri getDrawableUri(String nameOrUrl) {
        if (nameOrUrl == null || nameOrUrl.isEmpty()) {
            return null;
        }
        // A URL-valued theme entry prefers the local copy and falls back to the remote URL until
        // it is downloaded; otherwise a drawable resource of that name becomes an android.resource
        // Uri, and any other text is parsed as a Uri itself.
        if (isUrl(value(nameOrUrl))) {
            File f = themeFile(nameOrUrl);
            return f.exists() ? Uri.fromFile(f) : Uri.parse(value(nameOrUrl));
        }
        int id = Reflect.getResourceId("drawable", nameOrUrl);
        if (id != 0) {
            return Uri.parse("android.resource://" + Controller.getContext().getPackageName() + "/" + id);
        }
        return Uri.parse(nameOrUrl);
    }

    public static int getColor(Context context, int colorRes) {
        // Uses GetColor without a prefix, so only the override named like colorRes and then the
        // resource itself are tried.
        return GetColor.with(context).res(colorRes).getColor();
    }

    /**
     * A text size in sp: the override, else the dimension resource.
     */
    public static float getDimensionSp(String name, int dimenRes) {
        Float v = parseNumber(value(name));
        if (v != null) {
            return v;
        }
        Resources res = Controller.getContext().getResources();
        // getDimension returns pixels, so dividing by scaledDensity turns them back into sp, e.g.
        // 28px at scaledDensity 2.0 gives 14; an override is taken as sp already.
        return res.getDimension(dimenRes) / res.getDisplayMetrics().scaledDensity;
    }

    public static int getDimensionIntRes(String name, int integerRes) {
        Float v = parseNumber(value(name));
        return v != null ? v.intValue() : Controller.getContext().getResources().getInteger(integerRes);
    }

    public static boolean getThemeBoolean(String name, boolean def) {
        String v = value(name);
        // Only "true" in any letter case or "1" count as true; any other non-blank value such as
        // "yes" gives false, not def.
        return v == null ? def : "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    /**
     * Downloads the pictures of the theme table (values that are URLs) in the background.
     */
    public static void downloadThemeFiles(@Nullable final OnFinishListener listener) {
        ThreadManager.getInstance().run(new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                Map<String, String> values;
                synchronized (Theme.class) {
                    // Called only to load sValues from the database when it is not yet cached, its
                    // result ignored; the map is then copied under the lock so the downloads run
                    // without holding it.
                    value("");
                    values = sValues == null ? new HashMap<String, String>() : new HashMap<>(sValues);
                }
                OnProgressListener noProgress = new OnProgressListener() {
                    @Override
                    public void onProgressChange(long done, long total) {
                    }
                };
                for (Map.Entry<String, String> e : values.entrySet()) {
                    if (isUrl(e.getValue())) {
                        File dest = themeFile(e.getKey());
                        dest.getParentFile().mkdirs();
                        FileDownloader downloader = new FileDownloader(dest, e.getValue().trim(), noProgress);
                        downloader.run();
                        // Success is judged only by the file existing afterwards, so one failed
                        // picture makes ok false while the others are still tried; a file left
                        // from an earlier download also counts.
                        ok &= dest.exists();
                    }
                }
                if (listener != null) {
                    listener.onFinish(ok);
                }
            }
        });
    }

    /**
     * Drawable from an override name, else from a resource (a colour resource gives a colour).
     */
    public static class DrawableBuilder {
        private final Context mContext;
        private String mName;
        private int mRes;

        private DrawableBuilder(Context context, String name) {
            mContext = context;
            mName = name;
        }

        public static DrawableBuilder with(Context context) {
            return new DrawableBuilder(context, null);
        }

        public static DrawableBuilder with(String name) {
            return new DrawableBuilder(Controller.getContext(), name);
        }

        public DrawableBuilder name(String name) {
            mName = name;
            return this;
        }

        public DrawableBuilder res(int res) {
            mRes = res;
            return this;
        }

        @Nullable
        public Drawable build() {
            // An explicit name wins over the resource's entry name; with neither, name is null and
            // overrideDrawable returns null at once.
            String name = mName != null ? mName : mRes != 0 ? entryName(mContext, mRes) : null;
            Drawable d = overrideDrawable(name);
            // With no resource id there is nothing to fall back to, so the override result,
            // possibly null, is final.
            if (d != null || mRes == 0) {
                return d;
            }
            // Colour resources are turned into a ColorDrawable of their value; any other type is
            // loaded as a drawable.
            if ("color".equals(mContext.getResources().getResourceTypeName(mRes))) {
                return new ColorDrawable(ContextCompat.getColor(mContext, mRes));
            }
            return ContextCompat.getDrawable(mContext, mRes);
        }
    }

    /**
     * Colour from the override named like the resource (or "&lt;prefix&gt;&lt;name&gt;" first), else the
     * resource ("&lt;prefix&gt;&lt;name&gt;" if it exists).
     */
    public static class GetColor {
        private final Context mContext;
        private int mRes;
        private String mPrefix;

        private GetColor(Context context) {
            mContext = context;
        }

        public static GetColor with(Context context) {
            return new GetColor(context);
        }

        public GetColor res(int res) {
            mRes = res;
            return this;
        }

        public GetColor prefix(String prefix) {
            mPrefix = prefix;
            return this;
        }

        @Nullable
        public Integer getColor() {
            String name = entryName(mContext, mRes);
            if (name == null) {
                return null;
            }
            // Prefixed names are tried first, override then resource, e.g. prefix "dark_" and
            // resource text_main try theme value dark_text_main, then R.color.dark_text_main, then
            // theme value text_main, then the resource itself.
            if (mPrefix != null && !mPrefix.isEmpty()) {
                Integer c = parseColor(value(mPrefix + name));
                if (c != null) {
                    return c;
                }
                int prefixed = Reflect.getResourceId("color", mPrefix + name);
                if (prefixed != 0) {
                    return ContextCompat.getColor(mContext, prefixed);
                }
            }
            return parseOr(name, ContextCompat.getColor(mContext, mRes));
        }

        private static Integer parseOr(String name, int def) {
            Integer c = parseColor(value(name));
            return c != null ? c : def;
        }
    }

    /**
     * Dimension (dp override, else R.dimen) or integer (R.integer) named like the resource.
     */
    public static class GetDimension {
        private final Context mContext;
        private int mRes;

        private GetDimension(Context context) {
            mContext = context;
        }

        public static GetDimension with(Context context) {
            return new GetDimension(context);
        }

        public GetDimension res(int res) {
            mRes = res;
            return this;
        }

        @Nullable
        public Integer getDimensionInt() {
            String name = entryName(mContext, mRes);
            if (name == null) {
                return null;
            }
            Float v = parseNumber(value(name));
            // An override is cut to its integer part, e.g. "3.7" gives 3; without one the resource
            // is read with getInteger, which expects an integer resource.
            return v != null ? Integer.valueOf(v.intValue()) : Integer.valueOf(mContext.getResources().getInteger(mRes));
        }

        public int getDimensionPixels() {
            Resources res = mContext.getResources();
            Float v = parseNumber(value(entryName(mContext, mRes)));
            if (v != null) {
                // An override is taken as dp and scaled by display density, e.g. "8dp" at density
                // 3.0 gives 24 pixels; without one getDimensionPixelSize rounds the resource size
                // to pixels.
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, res.getDisplayMetrics());
            }
            return res.getDimensionPixelSize(mRes);
        }
    }
}
