/*
 * Walks an event's intro pages with the EventServer running and prefs cleared before each test, so
 * every test is a first start. title() and tap() reach the current page through the child fragment
 * manager of the "/intro" fragment and idle the main looper around each step so posted
 * transactions settle. The first test runs each page's action in turn and then restarts to check
 * that intro is not shown again. The second test skips pages, has an opt-in refused and location
 * denied, and then reopens the seven pages by Nav until they hand back to the screen shown before.
 */
package com.pritelor.screen.intro;

import static com.selbero.azimov.AttendeeTestApp.account;
import static com.selbero.azimov.AttendeeTestApp.current;
import static com.selbero.azimov.AttendeeTestApp.idle;
import static com.selbero.azimov.AttendeeTestApp.login;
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
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pritelor.core.model.Product;
import com.selbero.azimov.AttendeeTestApp;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.ReplaceInfoUtil;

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

import eventserver.EventServer;

/**
 * The event's intro pages (sample rows: plain, login, opt-in, LinkedIn import, badge, beacons,
 * location) at the first start and by Nav; each page's action through IntroPresenter.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroPresenterTest {

    /**
     * Bound to the port of the app's base URL by server(); stopped in tearDown so the next test's
     * server() can bind it again.
     */
    private EventServer mServer;
    private DualPanelActivity mActivity;
    /**
     * The intro fragment; reassigned in the second test, where Nav opens it in the content frame
     * instead.
     */
    private Fragment mIntro;

    @Before
    public void setUp() throws Exception {
        // Started before the activity so the server is already listening when the app launches.
        mServer = AttendeeTestApp.server();
        // per-event prefs outlive a test in this JVM: each test is a first start
        Prefs.clear();
        mActivity = start();
        idle();
        // On a first start the intro is added under its path as the tag.
        mIntro = mActivity.getSupportFragmentManager().findFragmentByTag("/intro");
        assertNotNull(mIntro);
    }

    @After
    public void tearDown() {
        // Ends the main screen before the server so its event bus registration does not reach the
        // next test.
        AttendeeTestApp.finish();
        mServer.stop();
    }

    private String title() {
        // Idles first so the page swap posted by the last tap is committed before the page is
        // looked up.
        idle();
        // The shown page is whichever child fragment currently fills R.id.intro_page.
        Fragment page = mIntro.getChildFragmentManager().findFragmentById(R.id.intro_page);
        return ((TextView) page.getView().findViewById(R.id.intro_title)).getText().toString();
    }

    private void tap(int button) {
        idle();
        mIntro.getChildFragmentManager().findFragmentById(R.id.intro_page).getView().findViewById(button).performClick();
        // Idles after the click so work the click posts has run before the caller asserts.
        idle();
    }

    private void permissionResult(int result) {
        // No system dialog runs under Robolectric; the last recorded request is answered by hand.
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // One result for the one requested permission, reusing the request code so the activity
        // can route it.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        idle();
    }

    @Test
    public void firstStartRunsEachPageActionOnce() {
        assertEquals("Welcome", title());
        tap(R.id.intro_action);
        assertEquals("Sign in", title());
        tap(R.id.intro_action);
        // The Sign in page's action opens the login dialog, but login() below signs in through
        // saved credentials instead of the form.
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("login"));
        login();
        // The login result arrives from a worker thread, so the page is polled until it moves on.
        waitFor(() -> "Meet other fans".equals(title()));

        tap(R.id.intro_action);
        waitFor(() -> "Your profile".equals(title()));
        // The opt-in page's action is checked on the server account, which records attendee_list
        // as "true".
        assertEquals("true", account.optIns.get("attendee_list"));
        tap(R.id.intro_action);
        waitFor(() -> "Your badge".equals(title()));

        // Set on the server account before the badge dialog so the code entered below matches it.
        account.badgeCode = "B-7";
        tap(R.id.intro_action);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("B-7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Nearby tips".equals(title()));

        tap(R.id.intro_action);
        // Granted in the shadow application before the callback, so a permission check made during
        // the callback sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionResult(PackageManager.PERMISSION_GRANTED);
        assertTrue(Product.getInstance().getBeaconManager().isUserEnabled());
        assertEquals("Find your way", title());
        tap(R.id.intro_action);
        assertFalse(mIntro.isAdded());

        // Prefs are not cleared on this restart, so a finished intro stays finished.
        mActivity = start();
        idle();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("/intro"));
    }

    @Test
    public void skipsRefusedOptInAndDeniedBeaconsNavOpensThePagesAgain() throws Exception {
        // Logging in before any tap gives the Welcome title the account's name.
        login();
        assertEquals("Welcome Ann Lee", title());
        // Two skips pass Welcome and Sign in and reach the opt-in page.
        tap(R.id.intro_skip);
        tap(R.id.intro_skip);
        assertEquals("Meet other fans", title());

        // the server ends the session: the opt-in is refused
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.getBaseUrl() + "api/v2/" + Model.getPid() + "/attendee/logout").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The app's own session token, so the server ends that session.
        c.setRequestProperty("Authorization", Sync.getToken(Model.getPid()));
        c.getOutputStream().write("{}".getBytes());
        assertEquals(200, c.getResponseCode());
        tap(R.id.intro_action);
        // The refused opt-in shows the generic error toast and leaves the page in place.
        waitFor(() -> mActivity.getString(R.string.generic_error_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Meet other fans", title());
        // Three skips pass the opt-in, profile and badge pages and reach Nearby tips.
        for (int i = 0; i < 3; i++) {
            tap(R.id.intro_skip);
        }
        tap(R.id.intro_action);
        // A denied location leaves the page at Nearby tips; two skips then pass it and Find your
        // way, which ends the intro.
        permissionResult(PackageManager.PERMISSION_DENIED);
        assertEquals("Nearby tips", title());
        tap(R.id.intro_skip);
        tap(R.id.intro_skip);
        assertFalse(mIntro.isAdded());

        // Kept to check that skipping every reopened page returns to this screen.
        Fragment home = current(mActivity);
        ReplaceInfoUtil.post(new Nav("/intro"));
        idle();
        // Reopened by Nav, intro is the content frame's fragment, so it is fetched there.
        mIntro = current(mActivity);
        assertTrue(mIntro instanceof Intro_Fragment);
        assertEquals("Welcome Ann Lee", title());
        // Seven skips, one for each page from Welcome to Find your way.
        for (int i = 0; i < 7; i++) {
            tap(R.id.intro_skip);
        }
        assertEquals(home, current(mActivity));
    }
}
