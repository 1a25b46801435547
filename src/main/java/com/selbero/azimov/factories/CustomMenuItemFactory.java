package com.selbero.azimov.factories;

import android.view.Menu;
import android.view.MenuItem;

import com.selbero.azimov.pojo.Nav;

/**
 * Options-menu entries a product adds to a screen, chosen by the screen's Nav. The base product
 * adds none; products override both methods.
 */
public class CustomMenuItemFactory {

    /**
     * Runs for every screen; the Nav tells which screen it is.
     */
    public void onCreateOptionsMenu(Nav nav, Menu menu) {
    }

    /**
     * @return true when the item was one of this factory's and has been handled
     */
    public boolean onOptionsItemSelected(Nav nav, MenuItem item) {
        // Returning false lets the screen go on handling the item.
        return false;
    }
}
