package com.selbero.azimov.otto;

/**
 * Bus event: a tab list of the details page scrolled.
 */
public class OnDetailListScrollEvent {

    /**
     * Final, so every subscriber of one post sees the same value.
     */
    private final int mScrollY;

    public OnDetailListScrollEvent(int scrollY) {
        mScrollY = scrollY;
    }

    public int getScrollY() {
        return mScrollY;
    }
}
