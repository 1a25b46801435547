package com.selbero.azimov.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.selbero.azimov.model.NavigationTabs;

public class DualScreenUtils {

    /** Pops the last screen off the back stack, or shows the first drawer screen when there is none. */
    public static void goToPreviousScreen(Activity activity) {
        if (activity == null) {
            return;
        }
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
                return;
            }
        }
        ReplaceInfoUtil.post(NavigationTabs.getInstance(activity).getFirstNav());
    }
}
