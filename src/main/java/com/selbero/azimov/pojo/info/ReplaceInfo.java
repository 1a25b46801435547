package com.selbero.azimov.pojo.info;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;

import java.io.Serializable;

/**
 * A request to show a Nav: posted on the bus, handled by the host activity. The replacement
 * fragment is the Nav's class, made once, with the argument "navigation" = the Nav's Uri.
 */
public class ReplaceInfo implements Serializable {

    private static final String TAG = "com.selbero.azimov.pojo.info.ReplaceInfo";

    public static final String ARG_NAVIGATION = "navigation";

    private final Nav mNav;
    /**
     * Not serialized; a deserialized instance makes a new fragment on the next getReplacement
     * call.
     */
    private transient Fragment mReplacement;

    public ReplaceInfo(Nav nav) {
        mNav = nav;
    }

    public Nav getNav() {
        return mNav;
    }

    /**
     * The fragment showing the Nav, or null when its class is not a fragment or cannot be made.
     */
    @Nullable
    public Fragment getReplacement() {
        if (mReplacement == null && mNav != null) {
            try {
                // The class needs a public no-arg constructor. After any failure the call returns
                // null, and the next call tries again.
                Object screen = Class.forName(mNav.getClassName()).newInstance();
                if (screen instanceof Fragment) {
                    Bundle args = new Bundle();
                    // The fragment rebuilds its Nav from this Uri, so every arg must survive
                    // toString.
                    args.putParcelable(ARG_NAVIGATION, Uri.parse(mNav.toString()));
                    mReplacement = (Fragment) screen;
                    mReplacement.setArguments(args);
                }
            } catch (Exception e) {
                Log.e(TAG, "getReplacement " + mNav, e);
            }
        }
        return mReplacement;
    }
}
