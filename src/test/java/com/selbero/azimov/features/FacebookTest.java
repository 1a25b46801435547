package com.selbero.azimov.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookInitProvider;
import com.selbero.azimov.FacebookDialogActivity;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.util.Elrozo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

/** Job 6: login, link share and Messenger invite through FacebookApi and FacebookDialogActivity on the Facebook SDK. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * Each SDK call is checked through its intent only, then cancelled, so no login or share
     * completes.
     */
    @Test
    public void loginShareAndInviteReachTheSdkAndFinish() throws Exception {
        // As on a device: INTERNET granted at install, the SDK's init provider created with the process.
        // The SDK's background work (settings, app events to Facebook's servers) is kept from running.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // This executor drops every task, so none of the SDK's background work runs.
        FacebookSdk.setExecutor(command -> { });
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.calbevex.animeexpo.FacebookInitProvider");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // Login for the profile: the SDK's login screen with the read permissions; a cancel reaches onFail(null).
        final Boolean[] failed = {false};
        // failed starts as false, so reading null afterwards shows that the cancel reached the
        // failure callback with null.
        FacebookApi.getInstance().requestProfile(host, profile -> { }, success -> failed[0] = success);
        ShadowActivity.IntentForResult login = sdkCall(host, "login");
        // The login request sits in the LoginFragment bundle, and getPermissions is reached by
        // reflection.
        Object request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        TreeSet<String> expected = new TreeSet<>(Arrays.asList("public_profile", "user_friends", "email"));
        // The extra read permissions are expected only once setup is complete.
        if (Elrozo.getInstance(host).isSetupComplete()) {
            expected.addAll(Arrays.asList("user_likes", "user_birthday", "user_location"));
        }
        // Compared as sorted sets, so the order of the permissions does not matter.
        assertEquals(expected, new TreeSet<>((Collection<?>) permissions.invoke(request)));
        assertEquals(null, failed[0]);

        // Share without a picture, and the invite (no Messenger: the share dialog), show the SDK's web dialog.
        FacebookApi.getInstance().share(host, "Show", "Come along", "http://127.0.0.1/show", null);
        assertTrue(holds(sdkCall(host, "share").intent.getExtras(), "http://127.0.0.1/show"));
        FacebookApi.getInstance().invite(host, null, "http://127.0.0.1/invite", "Join me");
        assertTrue(holds(sdkCall(host, "invite").intent.getExtras(), "http://127.0.0.1/invite"));
    }

    /** Runs the dialog activity FacebookApi started, checks the SDK activity it opened, then cancels it. */
    private static ShadowActivity.IntentForResult sdkCall(Activity host, String action) {
        // FacebookApi starts FacebookDialogActivity with an action naming the call.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(action, started.getAction());
        FacebookDialogActivity dialog = Robolectric.buildActivity(FacebookDialogActivity.class, started).setup().get();
        ShadowActivity.IntentForResult sdk = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), sdk.intent.getComponent().getClassName());
        // The dialog activity stays open until the SDK's result arrives and finishes on it, here a
        // cancel with no data.
        assertFalse(dialog.isFinishing());
        shadowOf(dialog).receiveResult(sdk.intent, Activity.RESULT_CANCELED, null);
        assertTrue(dialog.isFinishing());
        return sdk;
    }

    private static boolean holds(Bundle bundle, String value) {
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            // Values are compared by their text, and nested bundles are searched recursively. &&
            // binds tighter than ||.
            if (value.equals(String.valueOf(v)) || v instanceof Bundle && holds((Bundle) v, value)) {
                return true;
            }
        }
        return false;
    }
}
