package com.selbero.azimov.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pritelor.analytics.events.AnalyticEvent;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.model.Product;
import com.pritelor.core.util.ActivityUtil;
import com.selbero.azimov.Controller;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Themer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base fragment that forwards its own lifecycle to weakly held observers and registers with the
 * bus between onStart and onStop when registerForBus was called.
 */
public abstract class AzimovFragmentImpl extends Fragment implements AzimovFragment {

    /**
     * The current Registered view observers
     */
    private List<WeakReference<LifeCycleObserver>> viewObservers = new CopyOnWriteArrayList<WeakReference<LifeCycleObserver>>();

    /**
     * Weather we have registered for events on the bus
     */
    private boolean mRegisteredForBus;
    /**
     * The main navigation for this fragment
     */
    private Nav mNav = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tells the fragment manager that we should have a call back
        // to allow us to add custom options to the menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Product.getInstance().getCustomMenuItemFactory().onCreateOptionsMenu(getNav(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled = Product.getInstance().getCustomMenuItemFactory().onOptionsItemSelected(getNav(), item);
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Registers this fragment for otto events
     */
    protected void registerForBus() {
        mRegisteredForBus = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Allow for theming as early as possible
        if (hasTheme()) {
            Themer.theme(this);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Prefs.getInstance().getDebugModeOrBuild()) {
            ActivityUtil.addDebugGestureListener(getActivity(), this);
        }
    }

    /**
     * Gets weather we have a theme that we can apply
     * <p/>
     * By default this returns true, but can be overridden if for some reason we don't want a themed fragment
     *
     * @return true if this fragment has a theme
     */
    protected boolean hasTheme() {
        return true;
    }

    /**
     * Notify a state change to all listeners
     *
     * @param state the new state
     */
    protected void notifyStateObservers(final Bundle bundle, final LifeCycleObserver.ViewStates state) {

        // This is the current iterator
        final Iterator<WeakReference<LifeCycleObserver>> iter = viewObservers.iterator();
        // These are items that should be removed
        final ArrayList<WeakReference<LifeCycleObserver>> emptyToRemove = new ArrayList<WeakReference<LifeCycleObserver>>();
        // Run all the life cycle hooks
        while (iter.hasNext()) {
            // Get the next and the item
            final WeakReference<LifeCycleObserver> reference = iter.next();
            // A cleared reference means the observer was collected; it is gathered and removed
            // after the loop. The copy-on-write list lets the loop run even if an observer adds or
            // removes observers during its callback.
            final LifeCycleObserver observer = reference.get();
            // if the observer exists then run the method
            if (observer != null) {
                // not null the action
                switch (state) {
                    case create:
                        observer.onCreate(bundle);
                        break;
                    case destroy:
                        observer.onDestroy();
                        break;
                    case start:
                        observer.onStart();
                        break;
                    case pause:
                        observer.onPause();
                        break;
                    case resume:
                        observer.onResume();
                        break;
                    case stop:
                        observer.onStop();
                        break;
                    case save:
                        observer.onSave(bundle);
                        break;
                    case restore:
                        observer.onRestore(bundle);
                        break;
                }
            } else {
                // If the observer has been garbage collected
                // then we should make sure to remove it
                emptyToRemove.add(reference);
            }
        }
        // Remove all items that are empty
        viewObservers.removeAll(emptyToRemove);
    }

    /**
     * The observer is held only weakly, so the caller must keep its own strong reference or it may
     * be collected and silently dropped. onCreate runs at once because the fragment's create has
     * already passed; adding the same observer twice makes it receive every event twice.
     */
    public void addLifeCycleObserver(final LifeCycleObserver observer, final Bundle bundle) {
        // Add to the current set of view observers
        viewObservers.add(new WeakReference<>(observer));
        // Set the lifecycle to create as it would have already been created. If we don't
        // do this the lifecycle will be broken.
        observer.onCreate(bundle);
    }

    public void addLifeCycleObserver(final LifeCycleObserver observer) {
        addLifeCycleObserver(observer, null);
    }

    @Override
    public boolean onBackPress() {

        // The resulting boolean for a back button press
        boolean backConsumed = false;

        // Allow each view observer to handle the back press
        for (WeakReference<LifeCycleObserver> viewObserverRef : viewObservers) {
            // The current view observer
            final LifeCycleObserver viewObserver = viewObserverRef.get();

            // If the view observer wants to consume the back press
            if (viewObserver != null && viewObserver.onBackPress()) {
                // The observer wants to consume the back press
                backConsumed = true;
                break;
            }
        }

        // getNav is null when there are no navigation arguments; the log then says "null".
        Log.d("TEST", "Going back " + getNav());

        return backConsumed;

    }

    @Override
    @Nullable
    public CharSequence getTitle() {
        return getNav() == null ? null : getNav().getTitle();
    }

    @Override
    public Context getApplicationContext() {
        return Controller.getContext();
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.INDEPENDENT;
    }

    @Override
    public Fragment getRightDrawer() {
        return null;
    }

    @Override
    public void onPlacementChanged(final FragmentPlacement fragmentPlacement) {

    }

    @Override
    public void onStop() {
        // Only unregister when onStart registered, so the flag must not change between onStart and
        // onStop or the bus sees an unbalanced call.
        if (mRegisteredForBus) {
            BusProvider.unregister(this);
        }
        notifyStateObservers(null, LifeCycleObserver.ViewStates.stop);
        super.onStop();
    }

    @Override
    public void onStart() {
        // Registering before the observers start lets bus events reach this fragment from the
        // moment it is visible; onStop undoes this in the reverse order.
        if (mRegisteredForBus) {
            BusProvider.register(this);
        }
        // Observers are told of start and resume after super returns, but of pause, stop, save and
        // destroy before super runs, so observers always act while the fragment is still in the
        // matching state.
        super.onStart();
        notifyStateObservers(null, LifeCycleObserver.ViewStates.start);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Observers write into the same bundle that super then saves, so their keys must not clash
        // with the fragment's own keys.
        notifyStateObservers(outState, LifeCycleObserver.ViewStates.save);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        // savedInstanceState is null on a first creation, so observers' onRestore must accept
        // null.
        notifyStateObservers(savedInstanceState, LifeCycleObserver.ViewStates.restore);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onPause() {
        notifyStateObservers(null, LifeCycleObserver.ViewStates.pause);
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        notifyStateObservers(null, LifeCycleObserver.ViewStates.resume);
    }


    @Override
    public void onDestroy() {
        notifyStateObservers(null, LifeCycleObserver.ViewStates.destroy);
        // Observers are dropped after their destroy callback, so none outlives the fragment or
        // receives events from a later instance.
        viewObservers.clear();
        super.onDestroy();
    }

    @Override
    public Nav getNav() {
        // The Nav is built once from the "navigation" Uri argument and cached; it stays null and
        // is retried on each call while that argument is absent.
        if (mNav == null) {
            // Get the arguments
            final Bundle args = getArguments();
            if (args != null) {
                // Get the navigation from the args
                final Uri uri = args.getParcelable("navigation");
                if (uri != null) {
                    mNav = new Nav(uri);
                }
            }
        }
        return mNav;
    }

    /**
     * Get the dual panel activity
     *
     * @return the activity
     */
    protected DualPanelActivity getDualPanelActivity() {
        return (DualPanelActivity) getActivity();
    }

    /**
     * Gets the action bar for the current activity
     *
     * @return the action bar if present
     */
    @Nullable
    protected ActionBar getActionBar() {
        final FragmentActivity activity = getActivity();
        // Assumes the host activity is an AppCompatActivity; any other host throws
        // ClassCastException.
        return activity == null ? null : ((AppCompatActivity) activity).getSupportActionBar();
    }

    /**
     * Sees if this fragment is a slave fragment
     *
     * @return true if this is a slave
     */
    protected final boolean isSlave() {
        final Bundle args = getArguments();
        if (args != null) {
            String side = args.getString("side");
            // True only for the exact value "slave"; a missing or empty "side" counts as not a
            // slave.
            return !TextUtils.isEmpty(side) && side.equals("slave");
        }
        return false;
    }

    /**
     * Sends an analytic event
     *
     * @param analyticEvent the event to send
     */
    public void sendAnalyticEvent(final AnalyticEvent analyticEvent) {
        Product.getInstance().getAnalyticsManager().onAnalyticEvent(analyticEvent);
    }

}
