/*
 * Authenticates against the live_authenticate endpoint with basic-auth credentials read from
 * string resources, then stores the returned token pair in the per-pid shared preferences.
 * startRequest wraps the caller's listener so the tokens are saved before the caller is told the
 * result. A call can succeed over HTTP and still be reported as failed if the body is empty or
 * lacks either token.
 */
package com.pritelor.screen.bot.data.ebapiservice;

import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.services.EbApiRequest;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BotAuthRequest extends EbApiRequest {
    /**
     * Keys under which the token pair is stored; other classes in the package read the token back
     * through these.
     */
    static final String PREF_TOKEN = "chat_bot_token";
    static final String PREF_REFRESH_TOKEN = "chat_bot_refresh_token";

    BotAuthRequest(Context context) {
        super(context, EbApiEndpoint.live_authenticate);
    }

    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        conn.setRequestProperty("Content-Type", "application/json");

        String username = mContext.getString(R.string.xomo_user);
        String password = mContext.getString(R.string.xomo_auth);
        set_basic_auth(conn, username, password);
        
        return super.onSendHeaders(conn);
    }
    
    private OnStringListener mRealOnStringListener;
    
    public void startRequest() {
        // The caller's listener must be captured before the next step replaces the field;
        // otherwise the wrapper would end up calling itself.
        mRealOnStringListener = mOnStringListener;
        
        mOnStringListener = (success, result, onNewThread) -> {
            // save the token in case of success
            success = success && saveToken(mPid, result);
            
            if (mRealOnStringListener != null) {
                mRealOnStringListener.onStringReady(success, result, onNewThread);
            }
        };
        
        super.startRequest();
    }
    
    private boolean saveToken(String pid, String result) {
        boolean success = Util.hasValue(result);
        
        if (success) {
            try {
                JSONObject json = new JSONObject(result);
                String token = json.getString("token");
                String refreshToken = json.getString("refresh");
                // Both values go in one edit, and commit writes synchronously, so the token can be
                // read as soon as the caller's listener runs.
                Sync.getSharedPrefs(pid)
                    .edit()
                    .putString(PREF_TOKEN, token)
                    .putString(PREF_REFRESH_TOKEN, refreshToken)
                    .commit();
            } catch (JSONException e) {
                // A non-JSON body or a missing "token" or "refresh" key throws before the edit, so
                // neither key is written and the request counts as failed.
                success = false;
            }
        }
        return success;
    }
}
