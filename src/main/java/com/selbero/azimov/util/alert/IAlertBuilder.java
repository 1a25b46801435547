package com.selbero.azimov.util.alert;

/**
 * A short message shown to the user, built fluently and shown with {@link #show()}.
 */
public interface IAlertBuilder {

    /**
     * Each value maps to the Toast or Snackbar length of the same name.
     */
    enum Duration {
        SHORT,
        LONG
    }

    IAlertBuilder text(String text);

    IAlertBuilder text(int textRes);

    IAlertBuilder duration(Duration duration);

    void show();
}
