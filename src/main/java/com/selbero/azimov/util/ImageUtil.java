/*
 * Turns picture urls into bitmaps, shows them in views, and offers a few bitmap transforms.
 * LoadBitmapFromUrl first looks in one shared memory cache keyed by url and bound. Otherwise it
 * asks FileCache for the file and decodes it with decodeFile, which shrinks by a power of two
 * through sampleSize and then scales exactly to the bound. PopulateImageView and
 * loadBitmapMapMarkerFromUrl both go through LoadBitmapFromUrl. fastBlur stores its results in the
 * same cache under a "blur#" prefix, so clearMemoryCache drops both kinds. Downloaded files are
 * decoded inside the FileCache callback, and ImageView updates are moved to the main thread.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads pictures from urls through {@link FileCache} (download on a background thread), keeps
 * decoded pictures in a memory cache, and a few bitmap helpers.
 */
public class ImageUtil {

    private static final String TAG = "com.selbero.azimov.util.ImageUtil";
    /**
     * Converted to pixels with Util.dpToPixel and used as both bounds of a marker picture.
     */
    private static final int MAP_MARKER_SIZE_DP = 40;

    /**
     * The cache limit is counted in bytes, one eighth of the heap limit: with a 256 MB heap that
     * is 32 MB, about eight 1000x1000 ARGB_8888 pictures.
     */
    private static final LruCache<String, Bitmap> sMemoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Weighs each entry by its pixel bytes (4 per pixel for ARGB_8888), which
                    // gives the byte limit above its meaning.
                    return value.getByteCount();
                }
            };

    public interface OnNewThreadListener {
        /** Called on the main thread after a picture that had to be downloaded was set (or failed). */
        void onNewThread(boolean success);
    }

    public interface BitmapListener {
        /** May be called on any thread; null when the picture could not be loaded. */
        void onBitmapLoaded(@Nullable Bitmap bitmap);
    }

    public static void clearMemoryCache() {
        // Drops url pictures and blurred copies alike, since both live in this one cache.
        sMemoryCache.evictAll();
    }

    /**
     * Loads the picture of a url, scaled down to at most maxWidth x maxHeight (0 = screen size).
     * The listener gets it at once from memory or disk (newThread false), else from the download
     * thread (newThread true).
     */
    public static class LoadBitmapFromUrl {

        private final String mUrl;
        private final FileCache.ListenerBitmap mListener;
        /**
         * Zero, the default when maxSize is not called, means screen size in sampleSize and no
         * exact rescale in decodeFile.
         */
        private int mMaxWidth;
        private int mMaxHeight;

        private LoadBitmapFromUrl(String url, FileCache.ListenerBitmap listener) {
            mUrl = url;
            mListener = listener;
        }

        public static LoadBitmapFromUrl with(String url, FileCache.ListenerBitmap listener) {
            return new LoadBitmapFromUrl(url, listener);
        }

        public LoadBitmapFromUrl maxSize(int maxWidth, int maxHeight) {
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
            return this;
        }

        public void run() {
            // The bound is part of the key, so one url loaded at marker size and at screen size is
            // cached twice; for example "<url>#0x0" and "<url>#120x120" are two separate entries.
            final String key = mUrl + "#" + mMaxWidth + "x" + mMaxHeight;
            // An empty url skips the cache and goes straight to FileCache, which reports the
            // failure through the same callback.
            Bitmap cached = TextUtils.isEmpty(mUrl) ? null : sMemoryCache.get(key);
            if (cached != null) {
                mListener.resourceLoaded(mUrl, cached, false);
                return;
            }
            FileCache.getInstance().getFile(mUrl, new FileCache.Listener() {
                @Override
                public void resourceLoaded(String uri, File file, String errorMsg, boolean newThread) {
                    // This runs on whichever thread FileCache calls back on, so a freshly
                    // downloaded file is decoded off the main thread.
                    Bitmap bitmap = file == null ? null : decodeFile(file, mMaxWidth, mMaxHeight);
                    if (bitmap != null) {
                        // Only successful decodes are cached, so a failed url is tried again on
                        // the next call.
                        sMemoryCache.put(key, bitmap);
                    }
                    // The caller's newThread flag is passed through unchanged, so callers can tell
                    // whether the result arrived synchronously.
                    mListener.resourceLoaded(mUrl, bitmap, newThread);
                }
            });
        }
    }

    /**
     * Shows the picture of a url in an ImageView: the placeholder first, then the picture once
     * loaded, unless the view was given another url meanwhile (recycled rows).
     */
    public static class PopulateImageView {

        private final ImageView mImageView;
        private final String mUrl;
        private Drawable mPlaceholder;
        private OnNewThreadListener mOnNewThreadListener;

        private PopulateImageView(ImageView imageView, String url) {
            mImageView = imageView;
            mUrl = url;
        }

        public static PopulateImageView with(ImageView imageView, String url) {
            return new PopulateImageView(imageView, url);
        }

        public PopulateImageView placeholder(Drawable placeholder) {
            mPlaceholder = placeholder;
            return this;
        }

        public PopulateImageView onNewThreadListener(OnNewThreadListener listener) {
            mOnNewThreadListener = listener;
            return this;
        }

        public void run() {
            // Tagging the view before any loading lets setResult spot a recycled view that has
            // since been given another url.
            mImageView.setTag(R.id.util_image_url, mUrl);
            // With an empty url and no placeholder this sets null, which clears a picture left
            // over from a recycled row.
            if (mPlaceholder != null || TextUtils.isEmpty(mUrl)) {
                mImageView.setImageDrawable(mPlaceholder);
            }
            if (TextUtils.isEmpty(mUrl)) {
                return;
            }
            LoadBitmapFromUrl.with(mUrl, new FileCache.ListenerBitmap() {
                @Override
                public void resourceLoaded(String uri, final Bitmap bitmap, boolean newThread) {
                    // A synchronous result comes from the memory cache or the disk, already on the
                    // caller's thread, so it is set at once and the listener is not told.
                    if (!newThread) {
                        setResult(bitmap);
                        return;
                    }
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The listener hears only about results that actually reached the
                            // view, not about ones dropped because the view moved on to another
                            // url.
                            boolean shown = setResult(bitmap);
                            if (shown && mOnNewThreadListener != null) {
                                mOnNewThreadListener.onNewThread(bitmap != null);
                            }
                        }
                    });
                }
            }).run();
        }

        private boolean setResult(Bitmap bitmap) {
            // Returns false and leaves the view alone when its tag no longer matches this
            // request's url.
            if (!TextUtils.equals(mUrl, (String) mImageView.getTag(R.id.util_image_url))) {
                return false;
            }
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            } else if (mPlaceholder != null) {
                mImageView.setImageDrawable(mPlaceholder);
            }
            return true;
        }
    }

    /** A map pin picture, scaled to marker size. */
    public static void loadBitmapMapMarkerFromUrl(String url, final BitmapListener listener) {
        int size = Util.dpToPixel(MAP_MARKER_SIZE_DP);
        LoadBitmapFromUrl.with(url, new FileCache.ListenerBitmap() {
            @Override
            public void resourceLoaded(String uri, Bitmap bitmap, boolean newThread) {
                // The bitmap may be null, and this may run on the download thread, as
                // BitmapListener allows.
                listener.onBitmapLoaded(bitmap);
            }
        }).maxSize(size, size).run();
    }

    @Nullable
    public static Bitmap decodeBitmapAtScreenSize(File file) {
        // A bound of 0x0 picks a sample size from the screen but skips the exact rescale in
        // decodeFile.
        return decodeFile(file, 0, 0);
    }

    @Nullable
    public static Bitmap decodeBitmapAtScreenSize(Uri uri) {
        Context context = Controller.getContext();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds pass reads it to the end; the second
            // stream feeds the real decode.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds, 0, 0);
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "decodeBitmapAtScreenSize " + uri, e);
            return null;
        }
    }

    @Nullable
    private static Bitmap decodeFile(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight and allocates no pixels.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, maxWidth, maxHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        // The exact rescale runs only for a positive bound and only when the sampled picture still
        // exceeds it, keeping the aspect ratio. Example: 4000x3000 with a 500x500 bound samples to
        // 1000x750, then scale min(0.5, 0.667) = 0.5 gives 500x375.
        if (bitmap != null && maxWidth > 0 && maxHeight > 0
                && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            // The Math.max(1, ...) keeps very thin pictures from rounding to a zero dimension.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    /** Power-of-two sample size keeping the picture at least the max size (the screen when 0). */
    private static int sampleSize(BitmapFactory.Options bounds, int maxWidth, int maxHeight) {
        // Either bound at zero or below switches both to the screen size in pixels.
        if (maxWidth <= 0 || maxHeight <= 0) {
            DisplayMetrics dm = Controller.getContext().getResources().getDisplayMetrics();
            maxWidth = dm.widthPixels;
            maxHeight = dm.heightPixels;
        }
        int sample = 1;
        // The sample doubles only while the next halving still meets both bounds. Example:
        // 4000x3000 with a 500x500 bound goes 1 to 2 to 4, then stops because 3000/8 = 375 < 500.
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    /** The file path of a picked gallery picture; null when it has no file (e.g. a cloud item). */
    @Nullable
    public static String getGalleryPath(Uri uri) {
        // A file uri already carries its path; other uris are looked up through the content
        // resolver's DATA column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = Controller.getContext().getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // A path that does not exist on disk counts as no file.
                return path != null && new File(path).exists() ? path : null;
            }
        } catch (Exception e) {
            Log.w(TAG, "getGalleryPath " + uri, e);
        } finally {
            // The cursor is closed on every path, including the early return above.
            DatabaseUtil.closeCursor(cursor);
        }
        return null;
    }

    /** Writes the bitmap as a JPEG in the app's picture folder; its path, or null on failure. */
    @Nullable
    public static String saveBitmapToPath(@Nullable Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Context context = Controller.getContext();
        File folder = context.getExternalFilesDir(null);
        // Falls back to internal storage when external app storage is unavailable.
        if (folder == null) {
            folder = context.getFilesDir();
        }
        // The millisecond timestamp keeps successive saves from overwriting each other.
        File file = new File(folder, "picture_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getPath();
        } catch (IOException e) {
            Log.w(TAG, "saveBitmapToPath", e);
            return null;
        }
    }

    /** The centre square of the picture, with rounded corners. */
    public static Bitmap squareImageWithRoundCorners(Bitmap bitmap) {
        // Example: a 300x200 picture gives size 200, left 50 and top 0, so the middle 200x200 is
        // kept with a corner radius of 20.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 10f;
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        // SRC_IN keeps the picture's pixels only where the rounded square was drawn, which cuts
        // the corners away.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * A blurred copy of the picture (three box-blur passes of the radius, on a quarter-size copy),
     * kept in the memory cache under the key and radius.
     */
    @Nullable
    public static Bitmap fastBlur(Context context, @Nullable Bitmap source, String key, int radius) {
        if (source == null) {
            return null;
        }
        // The key includes the radius, so one picture blurred at two radii is cached twice; the
        // caller's key must identify the source picture.
        String cacheKey = "blur#" + radius + "#" + key;
        Bitmap cached = sMemoryCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        int w = Math.max(1, source.getWidth() / 4);
        int h = Math.max(1, source.getHeight() / 4);
        // The copy makes the bitmap mutable, which setPixels needs.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        // The radius is divided by four to match the quarter-size copy, with a minimum of 1:
        // radius 10 gives 2, and radius 3 gives 1.
        int r = Math.max(1, radius / 4);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows and then columns, and repeating a box blur three times gives a
        // result close to a Gaussian blur.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, w, h, r, true);
            boxBlur(pixels, w, h, r, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        // The quarter-size result is what gets cached and returned, so callers stretch it when
        // they display it.
        sMemoryCache.put(cacheKey, bitmap);
        return bitmap;
    }

    /** One running-average pass along rows (horizontal) or columns. */
    private static void boxBlur(int[] pixels, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        // Each row or column is copied out first, so averages are taken from unblurred values even
        // as pixels are overwritten in place.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[horizontal ? l * w + i : i * w + l];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges and n counts only the pixels inside it: with
                // r 2 at i 0, k runs from 0 to 2 and n is 3.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int c = line[k];
                    // The unsigned shift keeps alpha values above 127 from turning negative.
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Each channel average is at most 255, so repacking it into its own byte cannot
                // overflow into its neighbour.
                pixels[horizontal ? l * w + i : i * w + l] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
