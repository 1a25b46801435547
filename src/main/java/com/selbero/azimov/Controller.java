/*
 * Serves as the app's Application and publishes itself as a static instance in onCreate so other
 * code can reach the application context. It then initializes logging, navigation, product,
 * settings and push services in a fixed order. Under memory pressure it clears the image memory
 * cache and empties the file caches.
 */
package com.selbero.azimov;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.pritelor.core.model.Product;
import com.pritelor.core.util.Log;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

public class Controller extends MultiDexApplication {

    public static final String TAG = "eb.Controller";

    private static Controller INSTANCE = null;

    /**
     * Throws until onCreate has run, so early callers fail at once instead of receiving null.
     */
    public static Controller getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("Application not created yet!");
        }
        return INSTANCE;
    }

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();
        // Set before any initializer runs, so code they call can use getInstance or getContext.
        INSTANCE = this;
        Log.initialize(context);
        android.util.Log.d(TAG, "onCreate");

        Nav.initialize(context);

        Product.initialize(context);

        // initialize settings object
        Settings.initialize(context);

        PushServiceAdapter.getInstance().init(context);

        Product.getInstance().postInit();
    }

    @Override
    public void onLowMemory() {
        android.util.Log.i(TAG, "x THE CACHE FROM LOW MEMORY");
        ImageUtil.clearMemoryCache();
        FileCache.getInstance().emptyCaches();
        super.onLowMemory();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {

        // Only RUNNING_CRITICAL and higher levels clear caches; level 10 (RUNNING_LOW) keeps them,
        // while 15 or 80 clears them.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            android.util.Log.i(TAG, "CLEARING THE CACHE FROM LOW MEMORY TRIM LEVEL: " + level);
            ImageUtil.clearMemoryCache();
            FileCache.getInstance().emptyCaches();
        }
        super.onTrimMemory(level);
    }

}
