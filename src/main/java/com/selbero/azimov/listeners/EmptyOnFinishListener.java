package com.selbero.azimov.listeners;

import com.selbero.azimov.interfaces.OnFinishListener;

/**
 * Listener for callers that do not need the result.
 */
public class EmptyOnFinishListener implements OnFinishListener {
    /**
     * Ignores every result, including null for a cancelled action.
     */
    @Override
    public void onFinish(Boolean success) {
    }
}
