package com.selbero.azimov.util;

import android.net.Uri;
import android.os.Bundle;

import com.selbero.azimov.pojo.Nav;

public class NavUtil {

    /** Fragment argument holding the Nav as its uri (read back by AzimovFragmentImpl). */
    public static final String ARG_NAVIGATION = "navigation";

    public static void insertNavToBundle(Nav nav, Bundle bundle) {
        // The Nav is stored as the Uri of its toString(), so its string form must be enough to
        // rebuild it.
        bundle.putParcelable(ARG_NAVIGATION, Uri.parse(nav.toString()));
    }
}
