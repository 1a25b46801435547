/*
 * A foreground colour span whose drawn alpha is the colour's own alpha scaled by a settable
 * factor, so text can fade by changing the factor and redrawing.
 */
package com.selbero.azimov.view;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * Text colour span whose alpha can be changed (fading titles)
 */
public class AlphaForegroundColorSpan extends ForegroundColorSpan {

    private float mAlpha = 1f;

    public AlphaForegroundColorSpan(int color) {
        super(color);
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        final int color = getForegroundColor();
        // Only alpha is scaled. Colour 0x80FF0000 with factor 0.5 gives alpha (int)(128 * 0.5) =
        // 64, with red, green and blue unchanged.
        textPaint.setColor(Color.argb((int) (Color.alpha(color) * mAlpha), Color.red(color), Color.green(color), Color.blue(color)));
    }
}
