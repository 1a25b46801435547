package com.selbero.azimov.interfaces;

import android.content.res.Configuration;
import android.view.MenuItem;

import com.selbero.azimov.pojo.info.ReplaceInfo;

/**
 * The side menu (left drawer) and the right drawer of the host activity.
 */
public interface DrawerController extends LifeCycleObserver {

    /**
     * Called when the content is replaced with the left drawer closed.
     */
    interface OnCloseListener {
        void onClose();
    }

    void onReplaceFragment();

    void setOnCloseListener(OnCloseListener listener);

    void updateRightDrawer(ReplaceInfo info);

    /**
     * Returns true when the drawer handled the item.
     */
    boolean onOptionsItemSelected(MenuItem item);

    /**
     * gravity selects the left or the right drawer.
     */
    boolean isDrawerOpen(int gravity);

    void syncState();

    void onAttach();

    void onConfigurationChanged(Configuration newConfig);
}
