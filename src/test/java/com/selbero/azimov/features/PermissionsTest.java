/*
 * Exercises DangerousPermissionHelper for fine location from the settings screen and from an
 * activity. With no rationale due, a request goes straight to the system. A due rationale shows an
 * inline bar or a dialog whose action then asks. A denial offers a button to the app's system
 * settings page. The second test sends activity results through
 * ActivityUtil.startActivityForResult and checks that each registered listener gets its result
 * once. It also checks that a listener can register again from its own callback and that an
 * Activity offered as listener is refused.
 */
package com.selbero.azimov.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.pritelor.core.util.ActivityUtil;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.dialogs.PermissionDialogFragment;
import com.selbero.azimov.fragments.Settings_Fragment;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.DangerousPermissionRequestView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 2: runtime permissions from the settings screen; activity results to ActivityUtil listeners. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private static final String PERM = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void requestRationaleDenialAndSettingsLink() throws Exception {
        DualPanelActivity activity = AppRun.start();
        Fragment settings = AppRun.open(activity, "/settings");
        assertTrue(settings instanceof Settings_Fragment);
        DangerousPermissionHelper helper = new DangerousPermissionHelper(PERM);
        assertFalse(helper.isPermissionEnabledByUser());
        ShadowActivity shadow = shadowOf(activity);

        // No rationale due: straight to the system prompt.
        helper.requestPermission("why", settings, 5);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // A fragment's request goes through the support FragmentActivity, which packs the
        // fragment's index into the upper 16 bits. Masking with 0xffff gives back the 5 passed in.
        assertEquals("fragment request (support-library encoded code)", 5, request.requestCode & 0xffff);
        assertEquals(PERM, request.requestedPermissions[0]);

        // Rationale due: the inline bar when the screen has a holder, else the dialog; its action asks the system.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
        helper.requestPermission("why", settings, 6);
        AppRun.idle();
        // The rationale's form depends on whether the settings view has a fragment view holder.
        // With one, a single bar is added and its action removes it; without one, the dialog's OK
        // is pressed.
        if (ViewUtil.findFragmentViewHolder(settings.getView()) != null) {
            List<DangerousPermissionRequestView> bars = DebugScreenTest.all(settings.getView(), DangerousPermissionRequestView.class);
            assertEquals(1, bars.size());
            bars.get(0).findViewById(R.id.permission_action).performClick();
            assertTrue(DebugScreenTest.all(settings.getView(), DangerousPermissionRequestView.class).isEmpty());
        } else {
            pressOk(activity);
        }
        assertEquals(6, shadow.getLastRequestedPermission().requestCode & 0xffff);

        // From an activity the rationale is the dialog, which asks through the activity.
        helper.requestPermission("why", activity, 7);
        AppRun.idle();
        pressOk(activity);
        // Asked through the activity, the code is not packed, so 7 is compared unmasked.
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);

        // A denial shows the warning whose action opens the app's system settings page.
        assertFalse(helper.isPermissionRequestGranted(new int[0]));
        assertFalse(helper.isPermissionRequestGranted(new int[]{PackageManager.PERMISSION_DENIED}));
        // Feeding a denial to the fragment's result callback is what makes the settings warning
        // appear.
        settings.onRequestPermissionsResult(1, new String[]{PERM}, new int[]{PackageManager.PERMISSION_DENIED});
        AppRun.idle();
        Button action = DebugScreenTest.find(activity.getWindow().getDecorView(), Button.class,
                activity.getString(R.string.permissions_settings));
        action.performClick();
        Intent settingsPage = shadow.getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsPage.getAction());
        // The warning's button opens the application details page with a package: URI for this
        // app.
        assertEquals("package:" + activity.getPackageName(), settingsPage.getDataString());

        // Once Robolectric grants the permission, the helper reports it as enabled and a granted
        // result as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERM);
        assertTrue(helper.isPermissionEnabledByUser());
        assertTrue(helper.isPermissionRequestGranted(new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    private static void pressOk(DualPanelActivity activity) {
        DialogFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Keeps the last PermissionDialogFragment among the attached fragments; pressing its
            // positive button makes the system request.
            dialog = f instanceof PermissionDialogFragment ? (DialogFragment) f : dialog;
        }
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    static class Listener implements ActivityUtil.IActivityResultListener {
        /**
         * Records each result code in arrival order so the tests can check both count and order.
         */
        final List<Integer> results = new ArrayList<>();

        @Override
        public void onActivityResult(Activity host, int requestCode, int resultCode, Intent data) {
            results.add(resultCode);
        }
    }

    @Test
    public void activityResultsReachTheRegisteredListenerOnce() throws Exception {
        DualPanelActivity activity = AppRun.start();
        Listener listener = new Listener();
        Intent pick = new Intent(Intent.ACTION_PICK);
        ActivityUtil.startActivityForResult(activity, pick, 77, listener);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals(1, listener.results.size());
        assertEquals(Activity.RESULT_OK, (int) listener.results.get(0));
        // After delivery, the listener for code 77 is no longer registered, so handling that code
        // again returns false.
        assertFalse(ActivityUtil.handleListenedActivityResult(activity, 77, Activity.RESULT_OK, null));

        // A listener that starts a follow-up with the same code from its callback gets that result too.
        FollowUpListener followUp = new FollowUpListener();
        ActivityUtil.startActivityForResult(activity, new Intent(Intent.ACTION_PICK), 79, followUp);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Activity.RESULT_OK, Activity.RESULT_CANCELED), followUp.results);

        // An activity as listener is refused and nothing starts.
        ActivityUtil.startActivityForResult(activity, pick, 78, new ListeningActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ActivityUtil.handleListenedActivityResult(activity, 78, Activity.RESULT_OK, null));
    }

    static class FollowUpListener extends Listener {
        @Override
        public void onActivityResult(Activity host, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(host, requestCode, resultCode, data);
            // Only the first callback starts the follow-up, with the same request code and this
            // listener, so exactly two results arrive: OK, then CANCELED. This checks that a
            // registration made inside a callback receives the next result.
            if (results.size() == 1) {
                ActivityUtil.startActivityForResult(host, new Intent(Intent.ACTION_PICK), requestCode, this);
            }
        }
    }

    /**
     * An Activity that also implements the listener interface, used only to check that such
     * listeners are refused.
     */
    static class ListeningActivity extends Activity implements ActivityUtil.IActivityResultListener {
        @Override
        public void onActivityResult(Activity host, int requestCode, int resultCode, Intent data) {
        }
    }
}
