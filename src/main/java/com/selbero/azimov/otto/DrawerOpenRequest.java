package com.selbero.azimov.otto;

/**
 * Bus event: open, close or toggle a drawer, then lock it closed or unlock it.
 */
public class DrawerOpenRequest {

    public enum RequestType {open, close, toggle}

    public final RequestType requestType;
    /** Gravity of the drawer, e.g. Gravity.LEFT. */
    public final int gravity;
    /**
     * Applied after the request: close with true keeps the drawer shut until it is unlocked.
     */
    public final boolean lock;

    public DrawerOpenRequest(RequestType requestType, int gravity, boolean lock) {
        this.requestType = requestType;
        this.gravity = gravity;
        this.lock = lock;
    }
}
