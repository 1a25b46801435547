/*
 * Contract the detail sections use to reach their host screen: its fragment, window token, bottom
 * bar, lifecycle observer registration and analytics sending.
 */
package com.selbero.azimov.interfaces;

import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.pritelor.analytics.events.AnalyticEvent;
import com.selbero.azimov.view.BottomBarView;

import java.lang.ref.WeakReference;

/**
 * The screen that hosts the detail sections (DetailsView_Fragment)
 */
public interface DetailsView extends AzimovFragment {

    /**
     * The fragment is held weakly, so get() can return null once it has been collected; callers
     * must check.
     */
    WeakReference<Fragment> getFragment();

    IBinder getWindowToken();

    BottomBarView getBottomBar();

    void showBottomBar(boolean show);

    void addLifeCycleObserver(LifeCycleObserver observer);

    void sendAnalyticEvent(AnalyticEvent analyticEvent);
}
