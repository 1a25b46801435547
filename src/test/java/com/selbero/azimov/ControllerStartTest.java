/*
 * Checks two jobs of the application class Controller under Robolectric. The first is that its
 * onCreate built the Product with crash, analytics, beacon, audio, matches, note sync and bot
 * services. The second is that onTrimMemory and onLowMemory empty the image caches. Private fields
 * are read by reflection through field, and holds tests a collection for an item of a given class.
 * The cache test loads a picture through ImageUtil.LoadBitmapFromUrl and waits on a latch for its
 * callback.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import com.pritelor.analytics.google.GoogleAnalyticsService;
import com.pritelor.beacon.BeaconServiceManager;
import com.pritelor.core.log.HockeyAppCrashTracker;
import com.pritelor.core.model.Product;
import com.pritelor.player.service.GenericAudioServiceManager;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.EbMatchesApi;
import com.selbero.azimov.services.MatchesApiRegistry;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 1 (application start) and job 5 (caches freed on low memory and critical trim levels).
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerStartTest {

    /**
     * Reads a field declared on the owner's own class. getDeclaredField does not search
     * superclasses, so a field inherited from a parent throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * True when at least one item is an instance of type or of a subclass; an empty collection
     * gives false.
     */
    private static boolean holds(Collection<?> items, Class<?> type) {
        for (Object item : items) {
            if (type.isInstance(item)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onCreateSetsUpTheProductAndItsServices() throws Exception {
        // Android created the manifest's application class and ran its onCreate.
        assertSame(RuntimeEnvironment.getApplication(), Controller.getInstance());
        Product product = Product.getInstance();
        assertNotNull(product);

        assertTrue(holds((Collection<?>) field(product.getCrashManager(), "mTrackers"), HockeyAppCrashTracker.class));
        assertTrue(holds((Collection<?>) field(product.getAnalyticsManager(), "mServices"), GoogleAnalyticsService.class));
        assertTrue(product.getBeaconManager() instanceof BeaconServiceManager);
        assertTrue(product.getAudioServiceManager() instanceof GenericAudioServiceManager);
        assertTrue(field(MatchesApiRegistry.getInstance(), "mDefaultApi") instanceof EbMatchesApi);
        assertNotNull(product.getNoteSyncApi());
        assertTrue(((Map<?, ?>) field(product.getBotComponent().getServiceManager(), "mServices"))
                .containsKey("eventbase"));
        // The bot fragment's class must equal what Nav resolves for /bot, tying the bot component
        // to the path table.
        assertEquals(product.getBotComponent().getFragment().getClass().getName(), new Nav("/bot").getClassName());
        // Nav.initialize ran before Product (paths registered) and the push adapter gave the device an id.
        assertEquals("com.pritelor.core.fragment.Debug_Fragment", new Nav("/debug").getClassName());
        assertFalse(PushServiceAdapter.getInstance().getDevicePushId().isEmpty());
    }

    /**
     * The one-element array carries the bitmap out of the lambda, and the latch lets the callback
     * arrive from any thread. A null result means the load failed.
     */
    private static Bitmap load(String url) throws InterruptedException {
        final Bitmap[] out = new Bitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        ImageUtil.LoadBitmapFromUrl.with(url, (uri, bitmap, newThread) -> {
            out[0] = bitmap;
            done.countDown();
        }).run();
        // Fails the test rather than hanging if the callback never comes within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return out[0];
    }

    @Test
    public void cachesAreFreedOnLowMemoryAndCriticalTrimLevelsOnly() throws Exception {
        Controller app = Controller.getInstance();
        // Nothing listens on port 1: a picture that is in no cache fails to load.
        String url = "http://127.0.0.1:1/picture.png";
        // A 4x4 PNG is written to the file cache's path for this URL, so the first load succeeds
        // from disk although the port refuses connections.
        File file = FileCache.getInstance().getCacheFile(url);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap first = load(url);
        assertNotNull(first);
        // With the file gone and the network failing, a later load that returns the very object
        // first must come from a cache in memory.
        assertTrue(file.delete());

        // Below the critical level both caches keep the picture.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertSame(first, load(url));
        assertTrue(FileCache.getInstance().fileExists(url));

        // The critical trim level clears both the file cache's entry and the in-memory copy, so
        // the same URL now loads as null.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertFalse(FileCache.getInstance().fileExists(url));
        assertNull(load(url));

        // Low memory frees them as well.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A fresh bitmap is cached again so that onLowMemory is checked on its own, apart from the
        // earlier trim.
        Bitmap second = load(url);
        assertNotNull(second);
        assertTrue(file.delete());
        app.onLowMemory();
        assertFalse(FileCache.getInstance().fileExists(url));
        assertNull(load(url));
    }
}
