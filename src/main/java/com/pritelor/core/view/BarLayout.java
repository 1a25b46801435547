package com.pritelor.core.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A horizontal bar whose children share the width equally.
 */
public class BarLayout extends LinearLayout {

    public BarLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get width 0 and weight 1, so three of them share 300px as
        // 100 each.
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
    }
}
