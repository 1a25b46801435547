// Stand-in for Google Maps (play-services-maps): BitmapDescriptor, the marker icon (null bitmap =
// default marker).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
