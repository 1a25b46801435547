/*
 * Shows a plain text view titled by SEMANTICS.loginTitle() while LoginPresenter drives the screen
 * through the MvpLoginView calls. The presenter is attached in onActivityCreated, handed the
 * fragment's Nav on first creation, and detached in onDestroyView. showLogin runs the attendee API
 * login, and a completed activation asks the presenter to redirect.
 */
package com.pritelor.screen.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.services.AttendeeApi;

/**
 * Login screen (Nav "/login", args redirect, or token and refresh of a passwordless link): the
 * attendee login form of the attendee API, then the redirect its presenter decides.
 */
public class Login_Fragment extends AzimovFragmentImpl implements MvpLoginView {

    /**
     * Lives as long as the fragment, but is bound to this view only between onActivityCreated and
     * onDestroyView.
     */
    private final LoginPresenter mPresenter = new LoginPresenter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_plain, container, false);
        view.setText(SEMANTICS.loginTitle());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPresenter.attachView(this);
        // Only on a fresh start; a fragment re-created from saved state does not start the check
        // again.
        if (savedInstanceState == null) {
            mPresenter.checkLogin(getNav());
        }
    }

    @Override
    public void onDestroyView() {
        mPresenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void showLogin() {
        AttendeeApi.getInstance().login(getActivity(), new AttendeeApi.OnAttendeeActivatedListener() {
            @Override
            public void onAttendeeActivated(boolean profileLoadNeeded) {
                // The login can finish after onDestroyView has detached the view, so redirect runs
                // only while it is still attached.
                if (mPresenter.getView() != null) {
                    mPresenter.redirect();
                }
            }

            @Override
            public void onFail() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void popBackStack() {
        // getActivity() is null once the fragment is detached, and then nothing is popped.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
