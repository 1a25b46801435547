/*
 * Wraps the Facebook SDK for login with profile reading, link sharing and Messenger invites. Each
 * dialog is opened by starting FacebookDialogActivity with an action string ("login", "share" or
 * "invite") and extras. Login results reach the SDK through the shared CallbackManager, which the
 * host activity feeds through onActivityResult. requestProfile reuses a valid current token;
 * otherwise it registers a one-shot login callback, starts the login action and reads the profile
 * with a Graph "me" request once a token arrives.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.selbero.azimov.FacebookDialogActivity;
import com.selbero.azimov.interfaces.OnFinishListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Facebook login and profile reading, link share and Messenger invite; the Facebook dialogs run in
 * FacebookDialogActivity.
 */
public class FacebookApi {

    /**
     * Created lazily; getInstance is synchronized, so two threads never create two instances.
     */
    private static FacebookApi sInstance;

    /**
     * Exposed by getCallbackManager; the callback registered in requestProfile only fires for
     * results passed to this same instance.
     */
    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();

    public static synchronized FacebookApi getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookApi();
        }
        return sInstance;
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to the SDK; the login callback registered in requestProfile
        // depends on this call.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Logs in to Facebook when needed and reads the profile (first_name, last_name, email,
     * picture_url); failure or cancel goes to onFail with false / null.
     */
    public void requestProfile(Activity activity, final AttendeeApi.OnSocialNetworkProfileListener listener, final OnFinishListener onFail) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A non-null, unexpired token skips the login dialog entirely.
        if (token != null && !token.isExpired()) {
            readProfile(token, listener, onFail);
            return;
        }
        // Each outcome unregisters the callback first, so a later requestProfile registers a fresh
        // one and an earlier listener is not called again.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                LoginManager.getInstance().unregisterCallback(mCallbackManager);
                readProfile(result.getAccessToken(), listener, onFail);
            }

            @Override
            public void onCancel() {
                LoginManager.getInstance().unregisterCallback(mCallbackManager);
                // null on cancel and false on error let onFail tell a user cancel apart from an
                // SDK failure.
                onFail.onFinish(null);
            }

            @Override
            public void onError(FacebookException error) {
                LoginManager.getInstance().unregisterCallback(mCallbackManager);
                onFail.onFinish(false);
            }
        });
        // The login itself runs in FacebookDialogActivity; this method returns at once, and the
        // answer comes through the callback above.
        activity.startActivity(new Intent(activity, FacebookDialogActivity.class).setAction("login"));
    }

    /**
     * Shares a link on Facebook (share dialog); a missing picture or link is left out.
     */
    public void share(Activity activity, String name, String description, String link, String picture) {
        activity.startActivity(new Intent(activity, FacebookDialogActivity.class).setAction("share")
                .putExtra("name", name).putExtra("description", description).putExtra("link", link).putExtra("picture", picture));
    }

    /**
     * Invites a friend (Facebook user id "to", may be null) through Messenger, or the share dialog
     * when Messenger cannot show it.
     */
    public void invite(Activity activity, String to, String url, String message) {
        activity.startActivity(new Intent(activity, FacebookDialogActivity.class).setAction("invite")
                .putExtra("to", to).putExtra("url", url).putExtra("message", message));
    }

    /**
     * Runs asynchronously. A null object from the Graph call goes to onFail with false; otherwise
     * the listener gets four keys, each an empty string when Facebook left that value out.
     */
    private void readProfile(AccessToken token, final AttendeeApi.OnSocialNetworkProfileListener listener, final OnFinishListener onFail) {
        GraphRequest request = GraphRequest.newMeRequest(token, (JSONObject object, com.facebook.GraphResponse response) -> {
            if (object == null) {
                onFail.onFinish(false);
                return;
            }
            Map<String, String> profile = new HashMap<>();
            profile.put("first_name", object.optString("first_name", ""));
            profile.put("last_name", object.optString("last_name", ""));
            profile.put("email", object.optString("email", ""));
            // picture is nested as {"data": {"url": ...}}; when either level is missing,
            // picture_url is empty.
            JSONObject data = object.optJSONObject("picture") == null ? null : object.optJSONObject("picture").optJSONObject("data");
            profile.put("picture_url", data == null ? "" : data.optString("url", ""));
            listener.onSocialNetworkProfileSuccess(profile);
        });
        Bundle parameters = new Bundle();
        // The fields parameter limits the answer to the values read above, and picture.type(large)
        // asks for the large image.
        parameters.putString("fields", "first_name,last_name,email,picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
