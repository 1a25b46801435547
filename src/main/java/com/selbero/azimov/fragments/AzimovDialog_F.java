/*
 * Gives dialog fragments the AzimovFragment behaviour with fixed defaults. The Nav is built lazily
 * from the "navigation" Uri argument and cached, and the title comes from that Nav. Placement is
 * INDEPENDENT, there is no right drawer, and back presses return false. Subclasses toggle the busy
 * indicator through the host activity, but only when that activity is a DualPanelView.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.DualPanelView;
import com.selbero.azimov.pojo.Nav;

/**
 * Base of screens that can be shown in the content panel or as a dialog. The Nav comes from the
 * argument "navigation" (an android.net.Uri), as for {@link AzimovFragmentImpl}.
 */
public abstract class AzimovDialog_F extends DialogFragment implements AzimovFragment {

    /**
     * Cached after the first successful build; it stays null, and the build is retried on every
     * call, while the arguments or the Uri are missing.
     */
    private Nav mNav;

    @Override
    public Nav getNav() {
        if (mNav == null && getArguments() != null) {
            Uri uri = getArguments().getParcelable("navigation");
            if (uri != null) {
                mNav = new Nav(uri);
            }
        }
        return mNav;
    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public CharSequence getTitle() {
        // Null when no Nav can be built from the arguments.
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
    public void onPlacementChanged(FragmentPlacement fragmentPlacement) {
    }

    /**
     * Shows the host screen's busy indicator.
     */
    protected void showActivityIndicator() {
        setLoaderVisible(true);
    }

    /**
     * Counterpart of showActivityIndicator; both go through setLoaderVisible.
     */
    protected void hideActivityIndicator() {
        setLoaderVisible(false);
    }

    private void setLoaderVisible(boolean show) {
        // A host that is not a DualPanelView, or a null activity once the fragment is detached,
        // fails the instanceof test, so the call does nothing.
        if (getActivity() instanceof DualPanelView) {
            ((DualPanelView) getActivity()).showLoader(show);
        }
    }
}
