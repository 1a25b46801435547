package com.pritelor.screen;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.model.NavigationItem;

/**
 * Interface describing a screens component
 */
public interface ScreenComponent {

    /**
     * get the menu item associated with this screen
     * @return the item
     */
    public MenuItemInterface getMenuItem(NavigationItem tab);

    /**
     * get a new fragment to display this component
     * @return the fragment
     */
    @NonNull
    public Fragment getFragment();

}
