package com.selbero.azimov.interfaces;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Adds the share action of a detail page
 */
public interface ShareController {

    void createMenu(Menu menu, MenuInflater inflater);

    /**
     * Paired with onStop.
     */
    void onStart(Activity activity);

    void onStop();
}
