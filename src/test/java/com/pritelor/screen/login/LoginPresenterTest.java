/*
 * Opens the login screen by posting a "/login" Nav with JSON args and checks where it leads: a
 * redirect after form login, a passwordless token exchange, an immediate redirect when already
 * logged in, and a view link handed to Loader. Each test starts the EventServer and the main
 * screen, and tearDown ends both. The login form is a DialogFragment found by the "login" tag, and
 * the tests poll with waitFor because login results arrive from worker threads.
 */
package com.pritelor.screen.login;

import static com.selbero.azimov.AttendeeTestApp.PASS;
import static com.selbero.azimov.AttendeeTestApp.USER;
import static com.selbero.azimov.AttendeeTestApp.current;
import static com.selbero.azimov.AttendeeTestApp.idle;
import static com.selbero.azimov.AttendeeTestApp.start;
import static com.selbero.azimov.AttendeeTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.selbero.azimov.AttendeeTestApp;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.fragments.Settings_Fragment;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import eventserver.EventServer;

@RunWith(RobolectricTestRunner.class)
public class LoginPresenterTest {

    private EventServer mServer;
    private DualPanelActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Started before the activity so the app's requests at launch reach it.
        mServer = AttendeeTestApp.server();
        mActivity = start();
    }

    @After
    public void tearDown() {
        AttendeeTestApp.finish();
        mServer.stop();
    }

    private void open(JSONObject args) {
        // The JSON keys become Nav args, such as the redirect path or the link token and refresh.
        ReplaceInfoUtil.post(new Nav("/login").addArgsFromJson(args));
        idle();
        // The login path has to land as the content frame's screen before the tests look for the
        // dialog.
        assertTrue(current(mActivity) instanceof Login_Fragment);
    }

    private DialogFragment loginDialog() {
        // Null while no login dialog is showing.
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("login");
    }

    /** The login screen shows the form; after login it opens the redirect, no longer forcing login. */
    @Test
    public void loginScreenRedirectsAfterLogin() throws Exception {
        open(new JSONObject().put(Nav.ARG_REDIRECT, "/settings?force_login=true"));
        // The root view of the dialog's window holds both fields and the login button.
        View form = loginDialog().getDialog().findViewById(R.id.til_username).getRootView();
        ((TextInputLayout) form.findViewById(R.id.til_username)).getEditText().setText(USER);
        ((TextInputLayout) form.findViewById(R.id.til_password)).getEditText().setText(PASS);
        form.findViewById(R.id.login).performClick();
        waitFor(() -> current(mActivity) instanceof Settings_Fragment);
        assertTrue(AttendeeApi.getInstance().isLoggedIn());
        // The redirect asked for force_login=true, yet the opened settings screen no longer forces
        // login.
        assertFalse(((AzimovFragmentImpl) current(mActivity)).getNav().isForceLogin());
    }

    /** A passwordless link: an unknown token shows the form; the mailed token and refresh log in and open the first tab. */
    @Test
    public void passwordlessLinkExchangesTokenAndOpensFirstTab() throws Exception {
        // The unknown token fails to exchange, so the screen falls back to the form, which may
        // only appear after the request, hence the wait.
        open(new JSONObject().put(Nav.ARG_TOKEN, "unknown").put(Nav.ARG_REFRESH, "r"));
        waitFor(() -> loginDialog() != null);
        assertFalse(AttendeeApi.getInstance().isLoggedIn());
        // Dismissed so the next open() does not find this stale dialog.
        loginDialog().dismiss();
        idle();

        open(new JSONObject().put(Nav.ARG_TOKEN, mailedToken()).put(Nav.ARG_REFRESH, "r"));
        waitFor(() -> !(current(mActivity) instanceof Login_Fragment));
        assertTrue(AttendeeApi.getInstance().isLoggedIn());
        // The session belongs to the server account's attendee, 300.
        assertEquals(AttendeeTestApp.ATTENDEE, AttendeeApi.getInstance().getCurrentAttendeeId());
        assertEquals(NavigationTabs.getInstance(mActivity).getFirstNav().getPath(),
                ((AzimovFragmentImpl) current(mActivity)).getNav().getPath());
    }

    /** The token of the link the stand-in mails to USER. */
    private String mailedToken() throws Exception {
        // Asks the server to issue a link token for USER's email.
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.getBaseUrl() + "api/v2/" + Model.getPid() + "/attendee/magic_link").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"email\":\"" + USER + "\"}").getBytes());
        assertEquals(200, c.getResponseCode());
        // Read back from the server by email, since no mail is actually delivered.
        String token = mServer.getMagicLinkToken(USER);
        assertNotNull(token);
        return token;
    }

    /** Already logged in, the login screen goes straight on to its redirect. */
    @Test
    public void loginScreenWhileLoggedInRedirects() throws Exception {
        AttendeeTestApp.login();
        // Posted directly rather than through open(), since the redirect may already have replaced
        // Login_Fragment.
        ReplaceInfoUtil.post(new Nav("/login").addArgsFromJson(new JSONObject().put(Nav.ARG_REDIRECT, "/settings")));
        waitFor(() -> current(mActivity) instanceof Settings_Fragment);
    }

    /** The mailed link opens the app: the system hands it to the launcher, and the main screen logs in through it. */
    @Test
    public void mailedLinkReachesTheLauncher() throws Exception {
        // Marked browsable as a link opened from a browser or a mail app would be.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("animeexpo://login?token=" + mailedToken() + "&refresh=r"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's intent filters route the link to Loader.
        assertEquals(Loader.class.getName(), mActivity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The setUp main screen is ended so only the link's main screen remains registered.
        AttendeeTestApp.finish();
        Robolectric.buildActivity(Loader.class, link).setup();
        // A one-slot array lets the lambda store the started intent.
        Intent[] main = new Intent[1];
        waitFor(() -> (main[0] = shadowOf(mActivity.getApplication()).getNextStartedActivity()) != null);
        ActivityController<DualPanelActivity> opened = Robolectric.buildActivity(DualPanelActivity.class, main[0]).setup();
        waitFor(() -> AttendeeApi.getInstance().isLoggedIn());
        // This controller is not tracked by finish(), so the test ends it itself.
        opened.pause().stop().destroy();
    }
}
