package com.selbero.azimov.interfaces;

/**
 * success is a Boolean so that null can mean cancelled.
 */
public interface OnFinishListener {

    /**
     * @param success true/false, or null when the action was cancelled
     */
    void onFinish(Boolean success);
}
