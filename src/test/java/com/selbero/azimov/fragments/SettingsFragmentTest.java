/*
 * UI tests for the Settings screen opened from the drawer, finding each option row by its label
 * and clicking it. row() climbs from the matching text to the enclosing SettingsItemView so
 * checked and enabled state can be read. Opt-in rows are checked against the in-process server's
 * account map and the local AttendeeApi and AttendeeMessagingApi flags. Failure cases stop the
 * server first, so the request fails and the row must revert with an error toast. Further tests
 * cover push and analytics toggles, location permission requests and denials, the static
 * optInOutAttendeeList call, and logout confirmed in a dialog and then probed over raw HTTP.
 */
package com.selbero.azimov.fragments;

import static com.selbero.azimov.AttendeeTestApp.account;
import static com.selbero.azimov.AttendeeTestApp.idle;
import static com.selbero.azimov.AttendeeTestApp.login;
import static com.selbero.azimov.AttendeeTestApp.openDrawerItem;
import static com.selbero.azimov.AttendeeTestApp.start;
import static com.selbero.azimov.AttendeeTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.view.View;

import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.selbero.azimov.AttendeeTestApp;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.dialogs.PermissionDialogFragment;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.view.SettingsItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import eventserver.EventServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private EventServer mServer;
    private DualPanelActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = AttendeeTestApp.server();
        mActivity = start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private View open() {
        return openDrawerItem(mActivity, "Settings").getView();
    }

    /**
     * Returns null when the label is missing, since the loop skips and null casts; the logged-out
     * test relies on this. Otherwise it walks up parents to the first SettingsItemView.
     */
    private static SettingsItemView row(View root, String title) {
        View view = AttendeeTestApp.findText(root, title);
        while (view != null && !(view instanceof SettingsItemView)) {
            view = (View) view.getParent();
        }
        return (SettingsItemView) view;
    }

    @Test
    public void optInsFromDrawerChangeTheServerAccount() {
        login();
        View root = open();
        SettingsItemView list = row(root, SEMANTICS.settingsAttendeeOptin());
        SettingsItemView dm = row(root, SEMANTICS.settingsDirectMessageOptin());
        SettingsItemView email = row(root, SEMANTICS.settingsEmailOptin());
        // Starting state from the test server account: attendee list opted in, direct messages
        // not.
        assertTrue(list.isChecked());
        assertFalse(dm.isChecked());

        dm.performClick();
        // The click is done only when the server map holds "true" and the local flag has followed;
        // checking the row earlier could read it before the request returns.
        waitFor(() -> "true".equals(account.optIns.get("direct_messages")));
        waitFor(() -> AttendeeMessagingApi.hasCurrentAttendeeAllowedDirectMessages());
        assertTrue(dm.isChecked());
        email.performClick();
        waitFor(() -> "true".equals(account.optIns.get("emails")));

        // opting out of the attendee list turns the message rows off and disables them
        list.performClick();
        // Waits on the row being disabled, the last visible effect of the opt-out.
        waitFor(() -> !dm.isEnabled());
        assertEquals("false", account.optIns.get("attendee_list"));
        assertTrue(AttendeeApi.getInstance().hasAttendeeListOptOut());
        // All three must be false: neither message row checked, and the email row disabled.
        assertFalse(dm.isChecked() || email.isChecked() || email.isEnabled());
    }

    @Test
    public void failedOptInRevertsTheRowAndShowsPopup() {
        login();
        SettingsItemView email = row(open(), SEMANTICS.settingsEmailOptin());
        // With the server stopped, the opt-in request fails.
        mServer.stop();
        email.performClick();
        // The row flips back to unchecked; the local flag stays off and the loading dialog is
        // gone.
        waitFor(() -> !email.isChecked());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.generic_error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(AttendeeMessagingApi.hasCurrentAttendeeAllowedEmailMessages(mActivity));
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("DialogController.loading"));
    }

    @Test
    public void failedAttendeeListOptOutRevertsTheSwitchAndShowsPopup() {
        login();
        View root = open();
        SettingsItemView list = row(root, SEMANTICS.settingsAttendeeOptin());
        mServer.stop();
        list.performClick();
        // Waits on the toast, not the switch, because the switch ends in the same checked state it
        // started in.
        waitFor(() -> mActivity.getString(R.string.generic_error_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(list.isChecked());
        assertFalse(AttendeeApi.getInstance().hasAttendeeListOptOut());
        assertTrue(row(root, SEMANTICS.settingsEmailOptin()).isEnabled());
    }

    @Test
    public void optInOutAttendeeListForOtherCallersKeepsFlagOnFailure() {
        login();
        AtomicBoolean done = new AtomicBoolean();
        // The callback runs on success and on failure, so the test can wait on it either way.
        Settings_Fragment.optInOutAttendeeList(false, () -> done.set(true));
        waitFor(done::get);
        assertTrue(AttendeeApi.getInstance().hasAttendeeListOptOut());

        mServer.stop();
        done.set(false);
        // With the server down, opting back in fails and the local opt-out flag keeps its earlier
        // value.
        Settings_Fragment.optInOutAttendeeList(true, () -> done.set(true));
        waitFor(done::get);
        assertTrue(AttendeeApi.getInstance().hasAttendeeListOptOut());
    }

    @Test
    public void loggedOutShowsNoAttendeeRowsNorLogout() {
        // No login here, so the attendee opt-in row and the logout entry are both absent.
        View root = open();
        assertNull(row(root, SEMANTICS.settingsAttendeeOptin()));
        assertNull(AttendeeTestApp.findText(root, mActivity.getString(R.string.logout)));
    }

    @Test
    public void pushAndAnalyticsRowsSwitchTheirServices() {
        View root = open();
        SettingsItemView push = row(root, SEMANTICS.settingsPushOptin());
        SettingsItemView analytics = row(root, SEMANTICS.settingsAnalyticsOptin());
        assertTrue(push.isChecked());
        push.performClick();
        // Push is checked right after the click with no wait, so the toggle takes effect at once.
        assertFalse(PushServiceAdapter.getInstance().isPushEnabled());
        // Analytics is read first rather than assumed, and the click must flip it.
        boolean enabled = Product.getInstance().getAnalyticsManager().isEnabled();
        assertEquals(enabled, analytics.isChecked());
        analytics.performClick();
        assertEquals(!enabled, Product.getInstance().getAnalyticsManager().isEnabled());
    }

    @Test
    public void pushLocationRowAsksForPermissionFirst() {
        // These cached config values make the location and user-id tracking rows appear on the
        // screen.
        PrefsCache.getInstance().put(Settings.getStringCacheId("CONFIG_settings_show_push_location", null), "true");
        PrefsCache.getInstance().put(Settings.getStringCacheId("CONFIG_settings_show_analytics_track_user_id", null), "true");
        Settings_Fragment fragment = (Settings_Fragment) openDrawerItem(mActivity, "Settings");
        SettingsItemView location = row(fragment.getView(), SEMANTICS.settingsPushLocation());
        location.performClick();
        idle();
        // The row stays unchecked until the location permission is granted.
        assertFalse(location.isChecked());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fragment's handler is called directly with a grant; the row turns checked and the
        // push service then reports location as enabled.
        fragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(location.isChecked());
        assertTrue(Product.getInstance().getPushService().isLocationUserEnabled());

        SettingsItemView userId = row(fragment.getView(), SEMANTICS.settingsAnalyticsUserTrackingOptIn());
        boolean tracked = Product.getInstance().getAnalyticsManager().isUserIdEnabled();
        userId.performClick();
        // The user-id row flips the analytics setting from whatever it was.
        assertEquals(!tracked, Product.getInstance().getAnalyticsManager().isUserIdEnabled());
    }

    @Test
    public void locationDenialWarnsAboutLocationAndTheExplanationIsADialog() {
        PrefsCache.getInstance().put(Settings.getStringCacheId("CONFIG_settings_show_push_location", null), "true");
        Settings_Fragment fragment = (Settings_Fragment) openDrawerItem(mActivity, "Settings");
        SettingsItemView location = row(fragment.getView(), SEMANTICS.settingsPushLocation());
        location.performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // Here the denial is sent through the activity, using the request code and permissions it
        // recorded.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        String warning = mActivity.getString(R.string.permissions_allow, mActivity.getString(R.string.permissions_location));
        // The warning is searched in the whole window, not only the fragment's view.
        assertNotNull(AttendeeTestApp.findText(mActivity.getWindow().getDecorView(), warning));

        // Once denied, the explanation comes first: in a dialog, not inside the screen's rows.
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With the rationale flag set, the second click must show a PermissionDialogFragment
        // rather than an error row inside the screen.
        location.performClick();
        idle();
        assertNull(AttendeeTestApp.findText(fragment.getView(), mActivity.getString(R.string.error_message_location_require_push)));
        assertTrue(mActivity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PermissionDialogFragment));
    }

    /**
     * Posts an empty JSON object to the attendee opt-in endpoint with the given bearer token and
     * returns the status: 200 while the session is live, 401 once logout has ended it.
     */
    private int optInStatus(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.getBaseUrl() + "api/v2/" + Model.getPid() + "/attendee/optin").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write("{}".getBytes());
        return c.getResponseCode();
    }

    @Test
    public void logoutAfterConfirmationEndsTheServerSession() throws Exception {
        login();
        String token = Sync.getToken(Model.getPid());
        // Proves the token works before logout, so the later 401 comes from logout.
        assertEquals(200, optInStatus(token));
        View root = open();
        AttendeeTestApp.findText(root, mActivity.getString(R.string.logout)).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button cancels, and the user stays logged in.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(AttendeeApi.getInstance().isLoggedIn());

        AttendeeTestApp.findText(root, mActivity.getString(R.string.logout)).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(AttendeeApi.getInstance().isLoggedIn());
        // no screen before Settings: the first drawer screen shows, the main screen stays
        assertFalse(mActivity.isFinishing());
        assertEquals(NavigationTabs.getInstance(mActivity).getFirstNav().getPath(),
                ((AzimovFragmentImpl) AttendeeTestApp.current(mActivity)).getNav().getPath());
        // Polls at most 100 times, 50 ms apart (about 5 seconds), and stops as soon as the token
        // is refused.
        for (int i = 0; i < 100 && optInStatus(token) == 200; i++) {
            Thread.sleep(50);
        }
        assertEquals(401, optInStatus(token));
    }
}
