package com.selbero.azimov.interfaces;

/**
 * result holds the produced string.
 */
public interface OnStringListener {

    /**
     * @param onNewThread true when called on a worker thread
     */
    void onStringReady(boolean success, String result, boolean onNewThread);
}
