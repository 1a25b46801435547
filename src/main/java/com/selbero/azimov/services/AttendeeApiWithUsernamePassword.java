/*
 * Handles attendee login with a username and password. authenticate first tries a silent login
 * with credentials kept in the external sync preferences, and shows a LoginDialogFragment only
 * when none are stored. In the dialog, the login button and the password keyboard action both lead
 * to onLogin, which validates the fields, shows a loading dialog and calls doLogin. doLogin runs
 * SyncLoginRequest and saves the credentials only on success, so later autoLogin calls can reuse
 * them. The static sIsTryingLogin flag and the stored mOnFinishListener are shared with the dialog
 * fragment, which uses them to report null to the caller when the dialog closes without an
 * attempt.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.fragments.AttendeeScanCodeDialog_F;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;
import com.selbero.azimov.util.alert.IAlertBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Attendee API that handles login with username and password.
 */
public class AttendeeApiWithUsernamePassword extends AttendeeApi {

    /**
     * Static, so the static nested LoginDialogFragment can read it without an instance. It is set
     * true just before a login attempt starts from the dialog, and reset to false each time
     * authenticate opens a new dialog. If it is still false when the dialog is dismissed, the
     * dismissal counts as abandoned and the caller receives null.
     */
    protected static boolean sIsTryingLogin = false;

    /**
     * Holds the listener from the last authenticate call that had to show the dialog. The dialog
     * fragment reads it back through getOnFinishListener, because it reaches this object only
     * through AttendeeApi.getInstance. Nothing in this class clears it.
     */
    protected OnFinishListener mOnFinishListener;

    /**
     * Passes false so that, when nothing is stored, the listener is not told "false" but is kept
     * for the dialog instead. When credentials exist, autoLogin has already started the request
     * and doLogin will call the listener, so no dialog is shown.
     */
    @Override
    public void authenticate(final FragmentActivity activity, final OnFinishListener onFinishListener) {

        boolean logged_in = autoLogin(onFinishListener, false);

        if (!logged_in) {
            mOnFinishListener = onFinishListener;

            // Posting to the UI thread lets authenticate be called from any thread. The flag is
            // reset inside the runnable so that a true value left by an earlier dialog does not
            // hide the abandon report for this one.
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sIsTryingLogin = false;
                    LoginDialogFragment loginDialog = new LoginDialogFragment();
                    loginDialog.showAllowingStateLoss(activity.getSupportFragmentManager(), "login");
                }
            });
        }
    }

    /**
     * The return value means a login attempt was started, not that it succeeded. It is true as
     * soon as both keys exist, even if the request later fails, and the real outcome reaches
     * listener through doLogin. With no stored pair, the method returns false and calls listener
     * with false only when listener is non-null and the trigger flag is set.
     */
    @Override
    public boolean autoLogin(OnFinishListener listener, boolean triggerListenerAtAutoLoginFailure) {

        // see if we have saved username and password
        Preference prefs = Sync.getExtPreferences();

        boolean logged_in = false;
        if (prefs.contains("Sync_username") && prefs.contains("Sync_password")) {

            String username = prefs.get("Sync_username", "");
            String password = prefs.get("Sync_password", "");

            logged_in = true;

            // Uses the context from Controller because no activity is available here. listener may
            // be null, and doLogin checks for that before calling it.
            doLogin(Controller.getContext(), username, password, listener);

        } else if (listener != null) {
            if (triggerListenerAtAutoLoginFailure) {
                // call the on finish and let it know we are not logged in
                listener.onFinish(false);
            }
        }

        return logged_in;
    }

    /**
     * This login type has no external profile to pull. An immutable empty map is handed straight
     * to the profile success callback, so the shared AttendeeApi flow continues as if an empty
     * profile had been imported.
     */
    @Override
    protected void importProfile(Activity activity, OnFinishListener onFinishListener) {
        Map<String, String> attendee_data_map = Collections.emptyMap();

        getOnSocialNetworkProfileListener(activity, onFinishListener).onSocialNetworkProfileSuccess(attendee_data_map);
    }

    /**
     * Inflated with attachToRoot false. LoginDialogFragment passes a null container, and the
     * returned view is later set on an AlertDialog.
     */
    public View getAttendeeAuthenticationView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_attendee_authentication, container, false);
    }

    /**
     * Populates the scanned code in either password or username, depending on what the
     * current configuration is
     */
    protected void populateScannedResults(View attendeeAuthView) {

        // Uses the same condition that shows the scanner button. The code comes from the
        // pref_scanner_code key, and when that key is missing the target field is set to an empty
        // string. LoginDialogFragment.onResume also calls this method, so the field is refilled
        // whenever the dialog resumes, for example after returning from the scanner.
        if (CONFIG.enableLoginScanner() || CONFIG.loginScannerScanPassword()) {
            //read scanner code from shared preferences
            String scanner_code = Prefs.getInstance().get("pref_scanner_code", "");

            TextInputLayout tilPassword = (TextInputLayout) attendeeAuthView.findViewById(R.id.til_password);
            TextInputLayout tilUsername = (TextInputLayout) attendeeAuthView.findViewById(R.id.til_username);

            EditText etPassword = tilPassword.getEditText();
            EditText etUsername = tilUsername.getEditText();

            // The password field gets the code only when loginScannerScanPassword is on.
            // Otherwise, for example when only enableLoginScanner is on, the code goes into the
            // username. If the password EditText is null, the username also gets the code.
            if (etPassword != null && CONFIG.loginScannerScanPassword()) {
                etPassword.setText(scanner_code);
            } else if (etUsername != null) {
                etUsername.setText(scanner_code);
            }
        }

    }

    /**
     * Expects the layout to contain sign_in, til_username, til_password, account_help, login, scan
     * and login_buttons_layout; those lookups are used without null checks. onFinishListener is
     * the dialog's wrapper, and both login triggers pass it on unchanged to onLogin.
     */
    public void populateAttendeeAuthenticationView(final FragmentActivity activity, final View attendeeAuthView, final OnFinishListener onFinishListener) {

        // setup the login label
        TextView loginTitleTV = (TextView) attendeeAuthView.findViewById(R.id.sign_in);
        loginTitleTV.setText(SEMANTICS.loginTitle());

        final TextInputLayout tilUsername = (TextInputLayout) attendeeAuthView.findViewById(R.id.til_username);
        final TextInputLayout tilPassword = (TextInputLayout) attendeeAuthView.findViewById(R.id.til_password);

        EditText etUsername = tilUsername.getEditText();
        EditText etPassword = tilPassword.getEditText();

        // Debug builds prefill each field from a string resource, but only when Util.hasValue
        // accepts that resource, so an empty resource leaves the field untouched.
        if (Util.isDebugBuild()) {
            // test username/password
            String test_auto_username = Controller.getContext().getString(R.string.debug_login_username);
            String test_auto_password = Controller.getContext().getString(R.string.debug_login_password);

            if (etUsername != null && Util.hasValue(test_auto_username)) {
                etUsername.setText(test_auto_username);
            }

            if (etPassword != null && Util.hasValue(test_auto_password)) {
                etPassword.setText(test_auto_password);
            }
        }

        if (etPassword != null) {
            // The input type set here replaces whatever the layout declares.
            // TYPE_TEXT_VARIATION_PASSWORD masks the characters unless showPasswordInputText is
            // on.
            etPassword.setInputType(CONFIG.showPasswordInputText() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Reacts to the keyboard's Go action or a hardware Enter key; keyEvent is null
                    // for plain IME actions, hence the check. Returning false tells the framework
                    // the action was not consumed.
                    if (actionId == EditorInfo.IME_ACTION_GO
                            || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // Set before onLogin so that closing the dialog after a successful attempt
                        // is not reported as abandoned in onDismiss.
                        sIsTryingLogin = true;
                        onLogin(activity, attendeeAuthView,tilUsername, tilPassword, onFinishListener);
                    }
                    return false;
                }
            });
        }

        tilUsername.setHint(SEMANTICS.loginHintUsername());
        tilPassword.setHint(SEMANTICS.loginHintPassword());

        Button accountHelpView = (Button) attendeeAuthView.findViewById(R.id.account_help);

        final List<AccountHelpAction> accountHelpActions = getHelpActions();

        // Decides the help button by the number of actions. With more than one, a generic label
        // opens a chooser, so recovery plus signup gives 2 and the chooser. With exactly one, the
        // button shows that action's label and runs it directly. With none, the button is hidden,
        // which triggers the side-by-side layout further down.
        if (accountHelpActions.size() > 1) {
            accountHelpView.setText(SEMANTICS.syncAccountHelp().toUpperCase());
            accountHelpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelpDialog(activity, accountHelpActions);
                }
            });
        } else if (accountHelpActions.size() == 1) {
            final AccountHelpAction action = accountHelpActions.get(0);
            accountHelpView.setText(action.getLabel().toUpperCase());
            accountHelpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    accountHelpAction(activity, action);
                }
            });
        } else {
            accountHelpView.setVisibility(View.GONE);
        }

        Button loginBtn = (Button) attendeeAuthView.findViewById(R.id.login);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sIsTryingLogin = true;
                onLogin(activity, attendeeAuthView, tilUsername, tilPassword, onFinishListener);
            }
        });

        // populate the scanned results
        populateScannedResults(attendeeAuthView);

        // A click removes the fragment tagged "login", which is this dialog, and shows the
        // full-screen scanner under the same tag in one transaction. Because the transaction goes
        // on the back stack, pressing back reverses it and brings the login dialog back.
        Button scannerBtn  = (Button) attendeeAuthView.findViewById(R.id.scan);
        if (CONFIG.enableLoginScanner() || CONFIG.loginScannerScanPassword()) {

            scannerBtn.setText(SEMANTICS.loginMethodScanner());
            scannerBtn.setVisibility(View.VISIBLE);

            scannerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // DialogFragment.show() will take care of adding the fragment
                    // in a transaction.  We also want to remove any currently showing
                    // dialog, so make our own transaction and take care of that here.
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("login");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Create and show the dialog.
                    AttendeeScanCodeDialog_F newFragment = new AttendeeScanCodeDialog_F();

                    newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                    newFragment.show(ft, "login");
                }
            });

        }
        else {
            scannerBtn.setVisibility(View.GONE);
        }

        // Without the help button, the scanner and login buttons switch from stacked to side by
        // side: each wraps its width, fills the height, and the container turns horizontal. A
        // scanner button set to GONE still receives the params but takes no space.
        if (accountHelpView.getVisibility() == View.GONE) {

            //when no account help is shown, move the buttons next to each-other
            LinearLayout layoutButtons = (LinearLayout) attendeeAuthView.findViewById(R.id.login_buttons_layout);
            ViewGroup.LayoutParams params;


            params = scannerBtn.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            scannerBtn.setLayoutParams(params);

            params = loginBtn.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            loginBtn.setLayoutParams(params);

            layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
        }

    }

    /**
     * The order of the checks fixes the order of entries and their chooser indexes: recovery,
     * support email, signup, then passwordless. The recovery URL is built from mPid of the parent
     * class. The email action carries the address in its url slot, and the passwordless action
     * gets null because its execute opens no URL.
     */
    protected List<AccountHelpAction> getHelpActions() {
        List<AccountHelpAction> result = new ArrayList<>();
        AccountHelpConfiguration helpConfiguration = new AccountHelpConfiguration();

        if (helpConfiguration.isPasswordRecoveryEnabled()) {
            AccountHelpAction accountHelpAction = new AccountHelpAction(SEMANTICS.syncForgotPassword(),
                    helpConfiguration.getPasswordRecoveryUrl(mPid));
            accountHelpAction.setOpenExternal(CONFIG.passwordRecoveryOpenExternal());
            result.add(accountHelpAction);
        }

        if (helpConfiguration.isSupportEmailEnabled()) {
            result.add(new AccountHelpEmailAction(SEMANTICS.syncEmailSupport(),
                    helpConfiguration.getSupportEmailAddress()));
        }
        if (helpConfiguration.isSignupUrlEnabled()) {
            AccountHelpAction accountHelpAction = new AccountHelpAction(SEMANTICS.syncNewUserSignUp(),
                    helpConfiguration.getSignupUrl());
            accountHelpAction.setOpenExternal(CONFIG.signupOpenExternal());
            result.add(accountHelpAction);
        }
        if (helpConfiguration.isPasswordlessLoginEnabled()) {
            result.add(new AccountHelpPasswordlessAction(SEMANTICS.accountHelpActionPasswordlessLoginButton(),
                    null));
        }
        return result;
    }

    /**
     * Both the single button and the chooser run actions through this method, so a subclass
     * overriding it changes both paths.
     */
    protected void accountHelpAction(FragmentActivity activity, AccountHelpAction action) {
        action.execute(activity);
    }

    /**
     * Labels are added in list order, so the index clicked in the dialog maps back to the same
     * action in accountHelpActions. The capacity of 3 is only the starting size; more actions
     * simply grow the list. Cancel, with a null listener, just closes the dialog.
     */
    private void showHelpDialog(final FragmentActivity activity, final List<AccountHelpAction> accountHelpActions) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.sync_account_help);
        ArrayList<String> items = new ArrayList<String>(3);

        for (AccountHelpAction action : accountHelpActions) {
            items.add(action.getLabel());
        }

        DialogInterface.OnClickListener helpActionListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                AccountHelpAction action = accountHelpActions.get(item);
                accountHelpAction(activity, action);
            }
        };

        builder.setItems(items.toArray(new String[items.size()]), helpActionListener);

        builder.setNegativeButton(R.string.cancel, null);

        builder.create().show();
    }

    /**
     * When NetworkUtil.internetConnectedOrAlert returns false, the method stops there and the
     * listener is never called. Otherwise it reads the trimmed fields and validates them, which
     * shows inline errors. Only with valid input does it show a loading dialog and start doLogin
     * with a listener that wraps the dismissal.
     */
    protected void onLogin(final FragmentActivity activity, final View loginView, final TextInputLayout tilUsername, final TextInputLayout tilPassword, final OnFinishListener onFinishListener) {

        if (!NetworkUtil.internetConnectedOrAlert()) {
            return;
        }

        // get username and password
        String username = getUsername(loginView, tilUsername.getEditText());
        String password = getPassword(tilPassword.getEditText());

        boolean is_valid = validateFields(loginView, tilUsername, tilPassword, username, password);

        if (is_valid) {
            // show a loading dialog
            final DialogFragment loadingDialogFragment = DialogController.getLoadingDialogFragment(activity.getString(R.string.loading), 0);

            // Shown with a null tag, so the final reference captured below is the only way to
            // dismiss it.
            loadingDialogFragment.show(activity.getSupportFragmentManager(), null);

            doLogin(activity, username, password, new OnFinishListener() {
                @Override
                public void onFinish(Boolean result) {

                    //update the UI on the main thread
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only dismiss if the dialog is still added
                            if (loadingDialogFragment.isAdded() && !activity.isFinishing()) {
                                loadingDialogFragment.dismissAllowingStateLoss();
                            }
                        }
                    });

                    //let original listener know
                    //the action is finished
                    onFinishListener.onFinish(result);
                }
            });
        }
    }

    /**
     * Returns the username field
     * @param loginView - login view
     * @param etUsername - the edittext containing the username
     * @return the username
     */
    protected String getUsername(View loginView, @Nullable EditText etUsername) {
        // Trims the text; a null EditText gives an empty string, which validateFields then
        // rejects.
        return etUsername == null ? "" : etUsername.getText().toString().trim();
    }

    /**
     * Returns the password field
     * @param etPassword - the edittext containing the password
     * @return the password
     */
    @NonNull
    protected String getPassword(@Nullable EditText etPassword) {
        // Trimming also applies to the password, so "  abc " is sent and stored as "abc".
        return etPassword == null ? "" : etPassword.getText().toString().trim();
    }

    /**
     * Old errors are cleared first, so a field that is now filled loses its message. There is no
     * early return, so with both fields empty both errors appear at once and the result is false.
     */
    protected boolean validateFields(View dialogView, TextInputLayout tilUsername, TextInputLayout tilPassword, String username, String password) {
        boolean is_valid = true;

        tilUsername.setErrorEnabled(false);
        tilPassword.setErrorEnabled(false);

        if (TextUtils.isEmpty(username)) {
            tilUsername.setError(SEMANTICS.loginErrorMandatoryUsername());
            is_valid = false;
        }

        if (TextUtils.isEmpty(password)) {
            tilPassword.setError(SEMANTICS.loginErrorMandatoryPassword());
            is_valid = false;
        }
        return is_valid;
    }

    /**
     * Removes the same two keys that autoLogin checks, so the next autoLogin finds no credentials
     * and returns false.
     */
    @Override
    public void clearUsernamePassword() {
        Preference pref = Sync.getExtPreferences();
        pref.remove("Sync_username");
        pref.remove("Sync_password");
    }

    /**
     * Executes the sync login request and calls the listener on finish with the result status (true or false).
     * @param context - context instance
     * @param username - user name
     * @param password - password
     * @param onFinishListener - listener to be called. Should return the result (true or false).
     */
    protected void doLogin(Context context, final String username, final String password, final OnFinishListener onFinishListener) {

        // Credentials are written only when result is true, so a failed login or a network error
        // never replaces a stored pair.
        SyncLoginRequest.run(context, new SyncLoginRequest.OnSyncLoginRequest() {

            @Override
            public void onFullyFinished(boolean result, int resultCode) {
                if (result) {
                    // remember the credentials
                    setUsernamePasswordInPrefs(username, password);
                }

                // notify the on finish listener just in case it needs to do some stuff (like dismissing dialog)
                if (onFinishListener != null) {
                    onFinishListener.onFinish(result);
                }
            }

            // This path shows a generic popup itself and then reports false. onFullyFinished shows
            // nothing, leaving any message to the listener.
            @Override
            public void onNetworkError() {
                // notify the user that we have a network error
                AlertUtil.getPopupAlert().text(SEMANTICS.loginErrorGenericMessage()).duration(IAlertBuilder.Duration.LONG).show();
                if (onFinishListener != null) {
                    onFinishListener.onFinish(false);
                }
            }
        }, username, password, false);
    }

    /**
     * Uses the same keys that autoLogin reads and clearUsernamePassword removes.
     */
    private void setUsernamePasswordInPrefs(String username, String password) {
        Preference pref = Sync.getExtPreferences();
        pref.put("Sync_username", username);
        pref.put("Sync_password", password);
    }

    public OnFinishListener getOnFinishListener() {
        return mOnFinishListener;
    }

    /**
     * Ignores its url. execute asks for an email address and sends a passwordless login request
     * for it.
     */
    protected static class AccountHelpPasswordlessAction extends AccountHelpAction {

        public AccountHelpPasswordlessAction(String label, String url) {
            super(label, url);
        }

        @Override
        public void execute(final FragmentActivity context) {

            LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.fragment_passwordless_request, null);
            // The click listener holds the view only weakly; the AlertDialog holds it strongly
            // through setView while it is shown.
            final WeakReference<View> viewWeakReference = new WeakReference<>(view);

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    View alertView = viewWeakReference.get();
                    // Only the positive button sends the request, and only while the view can
                    // still be reached. Both buttons dismiss the dialog.
                    if (DialogInterface.BUTTON_POSITIVE == which
                            && alertView != null) {
                        EditText userEmail = (EditText) alertView.findViewById(R.id.et_email);
                        if (userEmail != null) {
                            sendPasswordlessLoginRequest(userEmail.getText().toString());
                        }
                    }
                    dialog.dismiss();
                }
            };
            new AlertDialog.Builder(context)
                    .setTitle(R.string.enter_email)
                    .setView(view)
                    .setNegativeButton(R.string.cancel, onClickListener)
                    .setPositiveButton(R.string.send, onClickListener)
                    .show();
        }

        private void sendPasswordlessLoginRequest(String email) {
            // The email is saved under Sync_passwordless_email in Sync.getPreference, not the
            // external preferences that hold the credentials, before the request starts.
            Sync.getPreference().put("Sync_passwordless_email", email);

            // Sent as a JSON body, {"email": email}, to the magic_link endpoint. The loading
            // dialog shown next stays up until the answer arrives.
            Map<String, Object> values = new HashMap<>();
            values.put("email", email);

            final DialogFragment loadingDialog = DialogController.showLoadingDialog();
            EbApiRequest.with(EbApiEndpoint.magic_link)
                    .withValues(values)
                    .withRequestAsJSON()
                    .withJsonObjectListener(new ApiRequest.JsonObjectRequestListener() {
                        @Override
                        public void onJsonObjectReady(boolean success, ApiRequest request, JSONObject result) {
                            // the answer comes on a worker thread: the dialog's own thread dismisses it
                            Util.runOnUiThread(loadingDialog::dismissAllowingStateLoss);

                            // The result JSON is not read; only success chooses between the sent
                            // message and the generic failure text.
                            IAlertBuilder alertBuilder = AlertUtil.getPopupAlert().duration(IAlertBuilder.Duration.LONG);
                            if (success) {
                                alertBuilder.text(SEMANTICS.accountHelpActionPasswordlessLoginSent());
                            } else {
                                alertBuilder.text(R.string.api_generic_failure_message);
                            }

                            alertBuilder.show();
                        }
                    })
                    .startRequest();
        }
    }

    protected static class AccountHelpEmailAction extends AccountHelpAction {

        public AccountHelpEmailAction(String label, String url) {
            super(label, url);
        }

        @Override
        public void execute(FragmentActivity context) {
            // Here url holds the support email address, passed as the only recipient.
            Util.email(context, new String[]{url }, null, null, null, null);
        }
    }

    /**
     * label and url are fixed at construction. openExternal defaults to false, so unless it is set
     * the page opens in an in-app dialog.
     */
    protected static class AccountHelpAction {

        protected final String label;

        protected final String url;

        private boolean openExternal;

        public AccountHelpAction(String label, String url) {
            this.label = label;
            this.url = url;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }

        public void setOpenExternal(boolean openExternal) {
            this.openExternal = openExternal;
        }

        public void execute(final FragmentActivity context) {
            Util.OpenWebSite openWebSite = Util.OpenWebSite.with(context, url);

            if (openExternal) {
                openWebSite.setOpenExternal(true);
            } else {
                openWebSite.openAsDialog();
            }

            // Both paths disable the login check, because these pages are used before anyone is
            // logged in.
            openWebSite.disableLoginCheck().open();
        }
    }

    /**
     * Gets the API through AttendeeApi.getInstance and casts it, so the instance must be this
     * class or a subclass. mAttendeeAuthView is created in onCreateDialog and refilled with
     * scanned codes in onResume.
     */
    public static class LoginDialogFragment extends DialogFragment {

        View mAttendeeAuthView;

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // The scanned code is removed on every dismissal, so the next dialog does not start
            // with an old code.
            Prefs.getInstance().remove("pref_scanner_code");

            // When no attempt was started, closing the dialog reports null, meaning no result,
            // rather than false.
            if (!sIsTryingLogin) {
                AttendeeApiWithUsernamePassword api = (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();
                OnFinishListener listener = api.getOnFinishListener();
                if (listener != null) {
                    listener.onFinish(null);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            AttendeeApiWithUsernamePassword api = (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();
            // populate the scanned results
            api.populateScannedResults(mAttendeeAuthView);
            // If a login finished while the dialog was paused, it closes itself on return once
            // api.isLoggedIn() reports true.
            if (api.isLoggedIn()) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            AttendeeApiWithUsernamePassword api = (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();
            OnFinishListener listener = api.getOnFinishListener();
            // only a screen that goes away ends the login; a paused dialog stays and may still log in
            if (listener != null && getActivity().isFinishing()) {
                listener.onFinish(null);
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            FragmentActivity activity = getActivity();

            final AttendeeApiWithUsernamePassword api = (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();
            mAttendeeAuthView = api.getAttendeeAuthenticationView(LayoutInflater.from(activity), null);

            // Falls back to the context from Controller, and uses the action bar's themed context
            // when the activity has an action bar.
            Context themedContext = Controller.getContext();

            if (activity != null && activity instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    themedContext = actionBar.getThemedContext();
                }
            }

            // The wrapper closes the dialog only on true, then forwards true, false or null to the
            // stored listener. For example, a wrong password gives onFinish(false): the dialog
            // stays open for a retry and the caller still receives false.
            api.populateAttendeeAuthenticationView(activity, mAttendeeAuthView, new OnFinishListener() {
                @Override
                public void onFinish(Boolean success) {
                    if (success != null && success) {
                        dismissAllowingStateLoss();
                    }
                    OnFinishListener listener = api.getOnFinishListener();
                    if (listener != null) {
                        listener.onFinish(success);
                    }
                }
            });

            AlertDialog loginDialog = new AlertDialog.Builder(themedContext)
                            .setCancelable(true)
                            .setView(mAttendeeAuthView)
                            .create();

            // Back or a tap outside cancels the dialog, and the caller receives null.
            loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    api.getOnFinishListener().onFinish(null);
                }
            });
            return loginDialog;
        }

        /**
         * Adds the fragment with commitAllowingStateLoss, unlike show(), so adding it after the
         * activity has saved its state does not throw; the dialog may then be lost if that state
         * is restored.
         */
        public void showAllowingStateLoss(FragmentManager manager, String tag) {
            FragmentTransaction ft = manager.beginTransaction();

            // Create and show the dialog.
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }
}
