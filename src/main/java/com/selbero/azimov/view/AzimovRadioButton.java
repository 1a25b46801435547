package com.selbero.azimov.view;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;

/**
 * Radio button of the app (answers of a details question)
 */
public class AzimovRadioButton extends AppCompatRadioButton {

    /**
     * Has no AttributeSet constructor, so it can only be created in code, not inflated from XML.
     */
    public AzimovRadioButton(Context context) {
        super(context);
    }
}
