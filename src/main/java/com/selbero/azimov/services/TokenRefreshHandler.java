package com.selbero.azimov.services;

/**
 * Refreshes an expired token, then calls request.onTokenRefreshSuccess() or onTokenRefreshFailed().
 */
public interface TokenRefreshHandler {
    void runOnRefresh(HttpRequest request);
}
