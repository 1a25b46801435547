package com.selbero.azimov.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The app's button, so screens get the AppCompat button look.
 */
public class AzimovButton extends AppCompatButton {

    public AzimovButton(Context context) {
        super(context);
    }

    /**
     * The (Context, AttributeSet) constructor lets layouts inflate this button from XML.
     */
    public AzimovButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
