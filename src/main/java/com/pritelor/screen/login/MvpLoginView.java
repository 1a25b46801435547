package com.pritelor.screen.login;

/**
 * View of the login screen, driven by LoginPresenter.
 */
public interface MvpLoginView {
    /**
     * Starts the attendee API login; on success the presenter's redirect follows.
     */
    void showLogin();

    void popBackStack();
}
