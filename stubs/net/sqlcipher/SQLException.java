// Stand-in for net.sqlcipher.SQLException (SQLCipher for Android 3.x), which cannot be had here.
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
