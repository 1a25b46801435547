package com.selbero.azimov.services;

import android.content.Context;

import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.util.alert.AlertUtil;
import com.selbero.azimov.util.alert.IAlertBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the attendee in on the event server with a username and password and keeps the session.
 */
public class SyncLoginRequest {

    public interface OnSyncLoginRequest {
        void onFullyFinished(boolean result, int resultCode);

        void onNetworkError();
    }

    /**
     * @param isRelogin true when renewing an existing session (the answer is the same)
     */
    public static void run(Context context, final OnSyncLoginRequest listener, String username, String password, boolean isRelogin) {
        Map<String, Object> values = new HashMap<>();
        values.put("username", username);
        values.put("password", password);
        values.put("relogin", isRelogin);
        new EbApiRequest(context, EbApiEndpoint.attendee_login).withValues(values).withRequestAsJSON()
                .withJsonObjectListener((success, request, result) -> {
                    int code = request.getResponseCode();
                    if (code == 0) {
                        // no answer from the server
                        listener.onNetworkError();
                        return;
                    }
                    boolean ok = success && result != null && AttendeeApi.getInstance().onLoginSuccess(result);
                    if (!ok) {
                        // refused: the user is told, as on a network error
                        AlertUtil.getPopupAlert().text(SEMANTICS.loginErrorGenericMessage()).duration(IAlertBuilder.Duration.LONG).show();
                    }
                    listener.onFullyFinished(ok, code);
                }).startRequest();
    }
}
