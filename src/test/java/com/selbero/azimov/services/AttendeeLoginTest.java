/*
 * Robolectric tests of the username/password login dialog and of AttendeeApi's login calls, run
 * against an event server started in setUp and stopped in tearDown. One test opens the dialog from
 * the My Profile drawer item and takes it through empty fields, a stopped server, a wrong password
 * and the right one. It then logs in again through autoLogin from the saved username, once with a
 * listener and once without. The other test opens the dialog through AttendeeApi.login with a
 * listener, pauses and resumes the activity, and logs in with the keyboard's Go action. Replies
 * arrive later, so results are awaited with waitFor, while idle() runs posted UI work after
 * clicks.
 */
package com.selbero.azimov.services;

import static com.selbero.azimov.AttendeeTestApp.PASS;
import static com.selbero.azimov.AttendeeTestApp.USER;
import static com.selbero.azimov.AttendeeTestApp.idle;
import static com.selbero.azimov.AttendeeTestApp.openDrawerItem;
import static com.selbero.azimov.AttendeeTestApp.start;
import static com.selbero.azimov.AttendeeTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.selbero.azimov.AttendeeTestApp;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import eventserver.EventServer;

@RunWith(RobolectricTestRunner.class)
public class AttendeeLoginTest {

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

    /** My Profile from the drawer, then its login button: the login dialog's view. */
    private View openLoginDialog(View[] header) {
        View root = openDrawerItem(mActivity, "My Profile").getView();
        // The profile view goes back to the caller through header[0], so the test can later read
        // its title and the login button's visibility.
        header[0] = root;
        TextView button = (TextView) root.findViewById(R.id.my_profile_btn);
        assertEquals(mActivity.getString(R.string.login), button.getText().toString());
        button.performClick();
        idle();
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("login");
        // The failure message gathers the login state, whether a username is saved, the fragment
        // list and the button's visibility, to show why no dialog was found.
        assertNotNull("dialog; logged in " + AttendeeApi.getInstance().isLoggedIn() + " saved " + Sync.getExtPreferences().contains("Sync_username")
                + " frags " + mActivity.getSupportFragmentManager().getFragments() + " btn " + button.getVisibility(), dialog);
        // Returns the dialog window's root, reached from the username layout, so later lookups
        // find every field and the login button.
        return dialog.getDialog().findViewById(R.id.til_username).getRootView();
    }

    private static void type(View dialog, int til, String text) {
        ((TextInputLayout) dialog.findViewById(til)).getEditText().setText(text);
    }

    /** One dialog through its paths: empty fields, network failure, wrong password (told, as the network failure), then login. */
    @Test
    public void loginDialogFromMyProfile() throws Exception {
        // The dialog checks below assume the product uses the username/password variant of the
        // attendee API.
        assertTrue(Product.getInstance().getAttendeeApi() instanceof AttendeeApiWithUsernamePassword);
        View[] header = new View[1];
        View dialog = openLoginDialog(header);
        // With both fields empty, each layout shows its own mandatory-field error.
        dialog.findViewById(R.id.login).performClick();
        idle();
        assertEquals(SEMANTICS.loginErrorMandatoryUsername(), ((TextInputLayout) dialog.findViewById(R.id.til_username)).getError().toString());
        assertEquals(SEMANTICS.loginErrorMandatoryPassword(), ((TextInputLayout) dialog.findViewById(R.id.til_password)).getError().toString());

        // With the server stopped, the login request fails: the generic error toast shows and no
        // one is logged in.
        mServer.stop();
        type(dialog, R.id.til_username, USER);
        type(dialog, R.id.til_password, PASS);
        dialog.findViewById(R.id.login).performClick();
        waitFor(() -> SEMANTICS.loginErrorGenericMessage().equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AttendeeApi.getInstance().isLoggedIn());

        // A new server replaces the stopped one for the rest of the test.
        mServer = AttendeeTestApp.server();
        type(dialog, R.id.til_password, "wrong");
        // The wrong-password message is the same text as the offline one, so without this reset
        // the wait below would pass at once on the old toast.
        ShadowToast.reset();
        dialog.findViewById(R.id.login).performClick();
        waitFor(() -> SEMANTICS.loginErrorGenericMessage().equals(ShadowToast.getTextOfLatestToast()));
        // Waits for the loading dialog to close, so the checks below run after the request has
        // fully ended.
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("DialogController.loading") == null);
        // A refused login neither logs in nor saves the username, and the dialog stays open for
        // another try.
        assertFalse(AttendeeApi.getInstance().isLoggedIn() || Sync.getExtPreferences().contains("Sync_username"));
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("login"));

        type(dialog, R.id.til_password, PASS);
        dialog.findViewById(R.id.login).performClick();
        // Success counts only once the user is logged in and the profile header also shows the
        // attendee's name, "Ann Lee".
        waitFor(() -> AttendeeApi.getInstance().isLoggedIn()
                && "Ann Lee".equals(((TextView) header[0].findViewById(R.id.title)).getText().toString()));
        assertEquals(USER, Sync.getExtPreferences().get("Sync_username", ""));
        assertEquals(AttendeeTestApp.ATTENDEE, AttendeeApi.getInstance().getCurrentAttendeeId());
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("login"));
        // Once the user is logged in, the profile's login button is gone.
        assertEquals(View.GONE, header[0].findViewById(R.id.my_profile_btn).getVisibility());

        // next time the saved credentials log in by themselves
        Sync.getSharedPrefs(com.selbero.azimov.model.Model.getPid()).edit().clear().commit();
        // Stays null until the listener is called, which is what the wait below polls for.
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The event's shared preferences are cleared, but Sync's ext preferences keep the
        // username, and autoLogin is expected to return true and then report success to the
        // listener.
        assertTrue(AttendeeApi.getInstance().autoLogin(result::set, false));
        waitFor(() -> result.get() != null);
        assertTrue(result.get() && AttendeeApi.getInstance().isLoggedIn());

        // with no listener too: the login request ends without failing on it
        Sync.getSharedPrefs(com.selbero.azimov.model.Model.getPid()).edit().clear().commit();
        // The log is cleared so that only lines written during this autoLogin are checked.
        ShadowLog.clear();
        assertTrue(AttendeeApi.getInstance().autoLogin(null, false));
        waitFor(() -> AttendeeApi.getInstance().isLoggedIn());
        // The pause gives the finished request time to log anything before the HttpQueue tag is
        // checked to be empty.
        Thread.sleep(500);
        assertEquals("[]", ShadowLog.getLogsForTag("com.selbero.azimov.services.HttpQueue").toString());
    }

    /** A caller's login dialog: paused and resumed it stays, the caller not told it ended; the keyboard's Go logs in, told once. */
    @Test
    public void pausedDialogStaysAndKeyboardGoLogsIn() throws Exception {
        // A thread-safe list, because waitFor reads it while the callbacks add to it.
        List<String> told = new CopyOnWriteArrayList<>();
        // Each callback records its name, so the list shows which were called and how often.
        AttendeeApi.getInstance().login(mActivity, new AttendeeApi.OnAttendeeActivatedListener() {
            @Override
            public void onAttendeeActivated(boolean profileLoadNeeded) {
                told.add("activated");
            }

            @Override
            public void onFail() {
                told.add("fail");
            }

            @Override
            public void onCancel() {
                told.add("cancel");
            }
        });
        idle();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the activity must leave the dialog in place with nothing recorded,
        // so no cancel is reported.
        instrumentation.callActivityOnPause(mActivity);
        instrumentation.callActivityOnResume(mActivity);
        idle();
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("login");
        assertNotNull(dialog);
        assertEquals("[]", told.toString());

        View view = dialog.getDialog().findViewById(R.id.til_username).getRootView();
        type(view, R.id.til_username, USER);
        type(view, R.id.til_password, PASS);
        ((TextInputLayout) view.findViewById(R.id.til_password)).getEditText().onEditorAction(EditorInfo.IME_ACTION_GO);
        // Go on the password field sends the login; the wait ends when the dialog is gone and some
        // callback has arrived.
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("login") == null && !told.isEmpty());
        // The sleep and idle give a second callback time to arrive, so the exact "[activated]"
        // shows the listener was told once.
        Thread.sleep(200);
        idle();
        assertEquals("[activated]", told.toString());
    }
}
