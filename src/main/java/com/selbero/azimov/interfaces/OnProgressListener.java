/*
 * Callback reporting progress as an amount done out of a total.
 */
package com.selbero.azimov.interfaces;

public interface OnProgressListener {

    void onProgressChange(long done, long total);
}
