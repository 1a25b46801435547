package com.selbero.azimov.interfaces;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.pojo.Nav;

/**
 * A screen of the app shown in a panel of the host activity.
 */
public interface AzimovFragment {

    Nav getNav();

    /**
     * @return true when the screen consumed the back press
     */
    boolean onBackPress();

    CharSequence getTitle();

    /**
     * Context of the application rather than of the screen.
     */
    Context getApplicationContext();

    FragmentPlacement getFragmentPlacement();

    /**
     * The fragment to show in the right drawer while this screen is shown, or null for none.
     */
    Fragment getRightDrawer();

    /**
     * Called when the screen is shown in a different placement.
     */
    void onPlacementChanged(FragmentPlacement fragmentPlacement);
}
