package com.selbero.azimov.util.alert;

import android.view.View;

/**
 * An alert with one action button.
 */
public interface IActionableAlertBuilder extends IAlertBuilder {

    /** Why an actionable alert went away. */
    enum Reason {
        /**
         * User closed it, tapped the action, it timed out, or code dismissed it.
         */
        User,
        Action,
        Timeout,
        Manual
    }

    /**
     * One action per alert; a later call replaces the earlier one.
     */
    IActionableAlertBuilder setAction(int textRes, View.OnClickListener listener);
}
