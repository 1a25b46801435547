/*
 * Decides how a login screen proceeds: checkLogin picks a redirect target and either authenticates
 * silently with the nav's token pair or shows the login form, and redirect sends the user on to
 * that target once.
 */
package com.pritelor.screen.login;

import com.pritelor.core.presenter.MvpPresenter;
import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

public class LoginPresenter extends MvpPresenter<MvpLoginView> {

    /**
     * Set by checkLogin; redirect needs it, so checkLogin must run first or redirect dereferences
     * null.
     */
    private Nav mRedirectNav;
    private boolean mRedirected = false;

    public void checkLogin(Nav nav) {
        // Passwordless logins land on the first navigation tab; others go to the nav's redirect
        // value.
        if (nav.isPasswordlessLogin()) {
            NavigationTabs navigationTabs = NavigationTabs.getInstance(Controller.getContext());
            mRedirectNav = navigationTabs.getFirstNav();
            doPasswordLessLogin(nav.getToken(), nav.getRefresh());
        } else {
            mRedirectNav = new Nav(nav.getRedirect());
            MvpLoginView view = getView();
            if (view != null) {
                view.showLogin();
            }
        }
    }

    private void doPasswordLessLogin(String token, String refreshToken) {
        AttendeeApi.getInstance().passwordLessAuthenticate(token, refreshToken, new OnFinishListener() {
            @Override
            public void onFinish(final Boolean success) {
                // Results are handled on the UI thread; with no attached view the result is
                // dropped, and a failure or null result falls back to the login form.
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MvpLoginView view = getView();
                        if (view != null) {
                            if (success != null && success) {
                                redirect();
                            } else {
                                view.showLogin();
                            }
                        }
                    }
                });
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    public void redirect() {
        //ensure is closed only once
        if (mRedirected) {
            // Repeat calls only pop the back stack.
            MvpLoginView view = getView();
            if (view != null) {
                view.popBackStack();
            }
        } else {
            mRedirected = true;
            // Force-login is cleared on the target before it is posted through ReplaceInfoUtil.
            mRedirectNav.setForceLogin(false);
            ReplaceInfoUtil.post(mRedirectNav);
        }
    }
}
