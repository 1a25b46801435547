/*
 * Loads the app font once per process and wraps text in spans that both measure and draw it in
 * that font. getInstance builds the singleton from the application context. The typeface falls
 * back to Typeface.DEFAULT when the asset name is empty or the asset fails to load. applyFont
 * derives a styled variant of that typeface for each call and spans the whole text with it.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;

import com.selbero.azimov.R;

/**
 * The app's font: the asset named by R.string.custom_font_asset (e.g. "fonts/app.ttf"), or the
 * system font when that is empty or missing.
 */
public class CustomFont {

    private static final String TAG = "com.selbero.azimov.util.CustomFont";
    private static CustomFont sInstance;

    private final Typeface mTypeface;

    private CustomFont(Context context) {
        Typeface typeface = Typeface.DEFAULT;
        String asset = context.getString(R.string.custom_font_asset);
        if (!TextUtils.isEmpty(asset)) {
            try {
                // createFromAsset throws a RuntimeException for a missing or unreadable asset.
                // Catching it keeps the default typeface rather than crashing the first caller.
                typeface = Typeface.createFromAsset(context.getAssets(), asset);
            } catch (RuntimeException e) {
                Log.w(TAG, "font asset not found: " + asset, e);
            }
        }
        mTypeface = typeface;
    }

    public static synchronized CustomFont getInstance(Context context) {
        if (sInstance == null) {
            // The application context is used so the singleton never holds on to the activity or
            // view that first asked for it.
            sInstance = new CustomFont(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The text in the app font with the Typeface style (NORMAL, BOLD, ITALIC, BOLD_ITALIC). */
    public SpannableStringBuilder applyFont(CharSequence text, int style) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // The span covers 0 to length, so the whole text takes the font; for empty text it has
        // zero length. With EXCLUSIVE_EXCLUSIVE, text inserted later at either edge does not take
        // the font.
        ssb.setSpan(new TypefaceSpan(Typeface.create(mTypeface, style)), 0, ssb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    private static class TypefaceSpan extends MetricAffectingSpan {

        private final Typeface mSpanTypeface;

        TypefaceSpan(Typeface typeface) {
            mSpanTypeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        /**
         * Measuring must use the same typeface as drawing. Otherwise line widths are computed with
         * the old font and the drawn glyphs overflow or leave gaps.
         */
        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            paint.setTypeface(mSpanTypeface);
        }
    }
}
