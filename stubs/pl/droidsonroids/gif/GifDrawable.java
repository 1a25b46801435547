// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable), whose decoder needs a
// native .so that cannot be had here. It shows the GIF's first frame (decoded with BitmapFactory)
// and keeps the loop count, playback position and running state given to it; it does not animate.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    private int mLoopCount;
    private int mPosition;
    private boolean mRunning = true;

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, decodeFirstFrame(res, id));
    }

    private static Bitmap decodeFirstFrame(Resources res, int id) throws IOException {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(res, id);
        } catch (Resources.NotFoundException e) {
            throw new IOException(e);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode GIF resource " + id);
        }
        return bitmap;
    }

    /** 0 = loop forever */
    public void setLoopCount(int loopCount) {
        mLoopCount = loopCount;
    }

    /** Position in milliseconds; the stand-in keeps showing the first frame. */
    public void seekTo(int position) {
        mPosition = position;
    }

    public void stop() {
        mRunning = false;
    }

    /** Rewinds to the start and plays again. */
    public void reset() {
        mPosition = 0;
        mRunning = true;
        invalidateSelf();
    }
}
