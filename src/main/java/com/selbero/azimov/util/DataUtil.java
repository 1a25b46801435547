package com.selbero.azimov.util;

import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class DataUtil {

    private static final String TAG = "com.selbero.azimov.util.DataUtil";

    /** The whole stream as UTF-8 text (the stream is closed); null on a read error. */
    @Nullable
    public static String stringFromStream(InputStream inputStream) {
        byte[] bytes = bytesFromStream(inputStream);
        return bytes == null ? null : new String(bytes, Charset.forName("UTF-8"));
    }

    /** The whole stream (the stream is closed); null on a read error. */
    @Nullable
    public static byte[] bytesFromStream(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "bytesFromStream", e);
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // already read
            }
        }
    }
}
