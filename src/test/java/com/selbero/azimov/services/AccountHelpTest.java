/*
 * Robolectric tests for two extra paths out of the login dialog. One is a badge-scan button whose
 * typed code fills the username or the password field. The other is an account-help button whose
 * list offers a recovery page, a support e-mail, a sign-up page and a magic-link request. Each
 * test turns features on by writing event settings straight into PrefsCache, then opens the login
 * dialog and clicks through it. After each click, idle() runs the posted UI work before the
 * checks, and waitFor polls wherever a server reply is awaited.
 */
package com.selbero.azimov.services;

import static com.selbero.azimov.AttendeeTestApp.USER;
import static com.selbero.azimov.AttendeeTestApp.idle;
import static com.selbero.azimov.AttendeeTestApp.openLoginDialog;
import static com.selbero.azimov.AttendeeTestApp.start;
import static com.selbero.azimov.AttendeeTestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.AttendeeTestApp;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.PrefsCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eventserver.EventServer;

@RunWith(RobolectricTestRunner.class)
public class AccountHelpTest {

    private EventServer mServer;
    private DualPanelActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = AttendeeTestApp.server();
        mActivity = start();
    }

    @After
    public void tearDown() {
        AttendeeTestApp.finish();
        mServer.stop();
    }

    /** An event setting, as the settings table gives it (key, default as CONFIG and Settings ask). */
    private static void setting(String key, String def, String value) {
        // The cache id is computed from both key and default, so the default passed here has to
        // match the one the app's own lookup uses, or the app will not find the value.
        PrefsCache.getInstance().put(Settings.getStringCacheId(key, def), value);
    }

    private static String field(View dialog, int til) {
        // Reads the typed text of the EditText inside the TextInputLayout with id til, searching
        // from the given dialog root.
        return ((TextInputLayout) dialog.findViewById(til)).getEditText().getText().toString();
    }

    /** The badge-scan button opens the code dialog; the code typed there fills the username, or the password. */
    @Test
    public void scanButtonFillsUsernameThenPassword() {
        setting("CONFIG_enable_login_scanner", null, "true");
        for (int til : new int[]{R.id.til_username, R.id.til_password}) {
            // In the first round til is til_username, so the flag is "false" and the code should
            // land in the username field; in the second round the flag is "true" and the password
            // field is checked.
            setting("CONFIG_login_scanner_scan_password", null, String.valueOf(til == R.id.til_password));
            View dialog = openLoginDialog(mActivity);
            Button scan = (Button) dialog.findViewById(R.id.scan);
            assertEquals(SEMANTICS.loginMethodScanner(), scan.getText().toString());
            scan.performClick();
            idle();
            android.support.v4.app.FragmentManager fm = mActivity.getSupportFragmentManager();
            // The scan dialog is shown under the same "login" tag as the login dialog, so this
            // lookup gets the code dialog.
            DialogFragment code = (DialogFragment) fm.findFragmentByTag("login");
            ((EditText) code.getDialog().findViewById(R.id.et_scan_code)).setText(" B-42 ");
            // The code was typed as " B-42 " and is expected back as "B-42", so the entry must be
            // trimmed on its way to the field.
            code.getDialog().findViewById(R.id.btn_scan_done).performClick();
            idle();
            // Looked up again because after Done the "login" tag names a login dialog again, as
            // the class check below confirms.
            DialogFragment login = (DialogFragment) fm.findFragmentByTag("login");
            assertEquals(AttendeeApiWithUsernamePassword.LoginDialogFragment.class, login.getClass());
            assertEquals("B-42", field(login.getDialog().findViewById(R.id.til_username).getRootView(), til));
            // Dismissed so that the next round opens a fresh dialog.
            login.dismiss();
            idle();
        }
    }

    /** All four help actions from the help list: recovery page, support e-mail, sign-up page, magic link. */
    @Test
    public void accountHelpActionsFromEventSettings() {
        setting("CONFIG_password_recovery_enabled", "false", "true");
        // The {pid} placeholder is expected to become the current event's pid in the loaded page
        // URL.
        setting("CONFIG_favorite_sync_forgot_password", null, "https://example.com/{pid}/reset");
        setting("CONFIG_support_email", "", "help@example.com");
        setting("CONFIG_signup_url", "", "https://example.com/signup");
        // With external opening on, the sign-up entry starts an activity with the URL as its data
        // instead of showing the page in a dialog.
        setting("CONFIG_signup_open_external", null, "true");
        setting("CONFIG_passwordless_login_enabled", null, "true");
        View dialog = openLoginDialog(mActivity);
        Button help = (Button) dialog.findViewById(R.id.account_help);
        // The button shows the help text upper-cased, so the expected label is upper-cased too.
        assertEquals(SEMANTICS.syncAccountHelp().toUpperCase(), help.getText().toString());

        pick(help, 0);
        AlertDialog page = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        WebView web = (WebView) ((FrameLayout) page.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("https://example.com/" + com.selbero.azimov.model.Model.getPid() + "/reset", shadowOf(web).getLastLoadedUrl());
        page.dismiss();

        pick(help, 1);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        pick(help, 2);
        Intent signup = started();
        assertEquals("https://example.com/signup", signup.getDataString());

        // An address without an account gets the generic failure toast; USER's address then gets
        // the "sent" toast, a token on the server and the address saved in Sync's preferences.
        magicLink(help, "nobody@example.com");
        waitFor(() -> mActivity.getString(R.string.api_generic_failure_message).equals(ShadowToast.getTextOfLatestToast()));
        magicLink(help, USER);
        waitFor(() -> SEMANTICS.accountHelpActionPasswordlessLoginSent().equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(mServer.getMagicLinkToken(USER));
        assertEquals(USER, Sync.getPreference().get("Sync_passwordless_email", ""));
    }

    private static Intent started() {
        // Each call removes one intent from the queue of started activities, so the mail and
        // sign-up intents are read in the order they were started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void pick(Button help, int item) {
        help.performClick();
        idle();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Four items are expected, so every help setting above must be on for indexes 0 to 3 to
        // mean recovery, e-mail, sign-up and magic link.
        assertEquals(4, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(item);
        idle();
    }

    private static void magicLink(Button help, String email) {
        pick(help, 3);
        AlertDialog request = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) request.findViewById(R.id.et_email)).setText(email);
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
