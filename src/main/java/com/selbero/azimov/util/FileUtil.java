package com.selbero.azimov.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /** Deletes a file, or a folder with everything in it. */
    public static boolean delete(File file) {
        // Children go first because File.delete only removes an empty folder.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null when the folder cannot be read; the folder's own delete then
            // fails and false is returned.
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        // The result covers only this file or folder; a child that could not be deleted leaves the
        // folder in place, so false.
        return file.delete();
    }

    /** Copies the stream into the file (replacing it) and closes the stream. */
    public static void writeInputToFile(InputStream input, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The caller's stream is closed here too, also when the copy fails.
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
