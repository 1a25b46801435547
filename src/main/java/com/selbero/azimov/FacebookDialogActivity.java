/*
 * Runs one Facebook SDK flow chosen by the launching intent's action. "login" requests read
 * permissions, "share" opens the share dialog, and "invite" opens the message dialog or falls back
 * to sharing. Every dialog outcome and every activity result finishes the activity, so it lasts
 * for just that flow. Results come back through onActivityResult, which passes them to FacebookApi
 * before finishing.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pritelor.core.util.Log;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.util.Elrozo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FacebookDialogActivity extends Activity {

    private static final String TAG = "fb";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Skipped when the activity is recreated with saved state, so a flow already showing isn't
        // launched a second time. An intent without an action starts nothing and leaves the
        // activity open.
        if (savedInstanceState == null && intent != null) {
            // activity was just started
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "login":
                        login(intent);
                        break;
                    case "share":
                        share(intent);
                        break;
                    case "invite":
                        message(intent);
                        break;
                    default:
                        finish();
                        break;
                }
            }
        }
    }

    /**
     * The intent is not read here; the login result comes back through onActivityResult.
     */
    private void login(Intent intent) {
        List<String> requestedPermissions = new ArrayList<>();
        requestedPermissions.add("public_profile");
        requestedPermissions.add("user_friends");
        requestedPermissions.add("email");
        // The extra profile permissions are requested only once the Elrozo setup is complete.
        if (Elrozo.getInstance(Controller.getContext()).isSetupComplete()) {
            requestedPermissions.add("user_likes");
            requestedPermissions.add("user_birthday");
            requestedPermissions.add("user_location");
        }
        LoginManager.getInstance().logInWithReadPermissions(this, requestedPermissions);
    }

    private void share(Intent intent) {
        String title = intent.getStringExtra("name");
        String desc = intent.getStringExtra("description");
        String link = intent.getStringExtra("link");
        String picture = intent.getStringExtra("picture");

        // A missing or empty picture extra leaves the image URL null instead of parsing an empty
        // string, and the link is added only when present.
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder().
                setContentTitle(title).
                setContentDescription(desc).
                setImageUrl(TextUtils.isEmpty(picture) ? null : Uri.parse(picture));
        if (!TextUtils.isEmpty(link)) {
            builder.setContentUrl(Uri.parse(link));
        }
        ShareLinkContent content = builder.build();

        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(FacebookApi.getInstance().getCallbackManager(), shareCallback);
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    private void message(Intent intent) {
        // "to" holds one recipient ID, which becomes the only people ID on the content.
        String to = intent.getStringExtra("to");
        String url = intent.getStringExtra("url");
        String message = intent.getStringExtra("message");

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentDescription(message);
        if (!TextUtils.isEmpty(url)) {
            builder.setContentUrl(Uri.parse(url));
        }
        if (!TextUtils.isEmpty(to)) {
            builder.setPeopleIds(Collections.singletonList(to));
        }
        ShareLinkContent content = builder.build();

        // When the message dialog can't show link content, the same content, recipient included,
        // goes to the share dialog.
        if (MessageDialog.canShow(ShareLinkContent.class)) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.registerCallback(FacebookApi.getInstance().getCallbackManager(), shareCallback);
            messageDialog.show(content);
        } else {
            // fall back to the share dialog
            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(FacebookApi.getInstance().getCallbackManager(), shareCallback);
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result reaches FacebookApi before the activity finishes, since the activity ends
        // once any result returns.
        FacebookApi.getInstance().onActivityResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * As a field initializer this is created at construction, so it exists before onCreate
     * registers it. Success, cancel and error each finish the activity.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d(TAG, result.getPostId());
            finish();
        }

        @Override
        public void onCancel() {
            finish();
        }

        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, error.toString());
            finish();
        }
    };}
