package com.pritelor.screen.bot.data.ebapiservice;

import android.content.Context;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.EbApiRequest;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.Util;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bot query request. Anonymous users send a bot token as the "token" value and refresh it on 401.
 * Logged-in users rely on the normal auth token instead.
 */
class BotEbApiRequest extends EbApiRequest {
    private final AttendeeApi mAttendeeApi;
    private final ApiRequest mLoginRequest;
    private final ApiRequest mRefreshTokenRequest;
    private String mUsingToken;
    
    private int mNbRefreshTokenAttempts = 0;
    
    /**
     * Refresh state is static so all instances share one refresh at a time. Requests that hit 401
     * during a refresh wait in sRunAfterRefresh.
     */
    private static long sLastRefreshTime;
    private static String sOldToken;
    private static ConcurrentLinkedQueue<Runnable> sRunAfterRefresh = new ConcurrentLinkedQueue<>();
    private static boolean sRefreshing = false;
    
    BotEbApiRequest(Context context, AttendeeApi attendeeApi) {
        super(context, EbApiEndpoint.conversational_bot);
        mAttendeeApi = attendeeApi;
        mLoginRequest = new BotLoginRequest(mContext);
        mRefreshTokenRequest = new BotRefreshTokenRequest(mContext);
    }
    
    BotEbApiRequest(Context context, AttendeeApi attendeeApi, ApiRequest loginRequest, ApiRequest refreshTokenRequest) {
        super(context, EbApiEndpoint.conversational_bot);
        mAttendeeApi = attendeeApi;
        mLoginRequest = loginRequest;
        mRefreshTokenRequest = refreshTokenRequest;
    }
    
    protected Map<String, Object> getValues() {
        Map<String, Object> values = super.getValues();
        
        // only add the token for attendees which are not logged in
        if (!mAttendeeApi.isLoggedIn()) {
            // Read again at build time, since a login or refresh may have replaced the token after
            // startRequest.
            mUsingToken = Sync.getSharedPrefs(mPid).getString(BotAuthRequest.PREF_TOKEN, "");
            values.put("token", mUsingToken);
        }
        
        return values;
    }
    
    public void startRequest() {
        // get the current token
        mUsingToken = Sync.getSharedPrefs(mPid).getString(BotAuthRequest.PREF_TOKEN, "");
        
        // attempt to login if not logged in
        if (!mAttendeeApi.isLoggedIn() && TextUtils.isEmpty(mUsingToken)) {
            mLoginRequest.withJsonObjectListener((success, apiRequest, result) -> {
                // yay, we got something. Get the token and continue
                if (success) {
                    mUsingToken = Sync.getSharedPrefs(mPid).getString(BotAuthRequest.PREF_TOKEN, "");
                    if (Util.hasValue(mUsingToken)) {
                        startRequest();
                        return;
                    }
                }
                // Nope, didn't work.
                onFinish(false);
            }).startRequest();
        } else {
            super.startRequest();
        }
    }

    protected boolean needsAuthToken() {
        // does not need auth token for logged in users
        return mAttendeeApi.isLoggedIn() && super.needsAuthToken();
    }
    
    protected void onFinish(boolean success) {
        // if this wasn't a successfull request
        // and we have a token set that is either not the active one
        // or can be refreshed, let's go for it!
        if (!mAttendeeApi.isLoggedIn() && !success && getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            syncRefreshToken();
        } else {
            super.onFinish(success);
        }
    }

    private synchronized void syncRefreshToken() {
        if (sRefreshing) {
            // if there is already a refresh attempt, pause this request until then; its cached
            // body is dropped so it is rebuilt with the refreshed token
            sRunAfterRefresh.add(() -> {
                mPost = null;
                startRequest();
            });
        } else {
            // try and get around the token failure fails safe thing
            boolean force = refreshTokenFailSafe();
            if (mNbRefreshTokenAttempts < CONFIG.apiMaxAttempts() || force) {
                mNbRefreshTokenAttempts++;
                // after refreshing, re-issue the request
                // update last refresh time and old token
                if ((mUsingToken != null && !mUsingToken.equals(sOldToken)) || force) {
                    // mark that the refresh starts here
                    sRefreshing = true;
                    sLastRefreshTime = System.currentTimeMillis();
                    sOldToken = mUsingToken;
                    refreshToken();
                } else {
                    // this token was already refreshed: rebuild the body with the current one
                    mPost = null;
                    startRequest();
                }
            } else {
                // out of refresh attempts: report the failure
                super.onFinish(false);
            }
        }
    }
    
    private boolean refreshTokenFailSafe() {
        // 120000 ms is two minutes. Since sLastRefreshTime starts at 0, the first refresh in the
        // process is always forced.
        return System.currentTimeMillis() - sLastRefreshTime > 120000;
    }

    private synchronized void refreshToken() {
        mRefreshTokenRequest.withJsonObjectListener((success, apiRequest, result) -> {
            // refreshing AND logging in are done
            sRefreshing = false;
            // run all queued up requests
            while (sRunAfterRefresh.size() > 0) {
                ThreadManager.getInstance().run(sRunAfterRefresh.poll());
            }
            
            // no issues, continue
            if (success) {
                mNbRefreshTokenAttempts = 0;
                // Drop the cached body so it is rebuilt by getValues with the new token.
                mPost = null;
                startRequest();
            } else if (apiRequest.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                // token failure
                Sync.getSharedPrefs(mPid).edit().remove(BotAuthRequest.PREF_TOKEN).commit();
                syncRefreshToken();
            } else {
                // clear the old token to get it again
                sOldToken = null;
                super.onFinish(success);
            }
        }).startRequest();
    }   
}
