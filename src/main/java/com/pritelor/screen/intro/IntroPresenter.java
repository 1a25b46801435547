/*
 * Drives one intro page: takeAction runs the page's action by intro type (social import, login,
 * attendee opt-in, beacon or location permission, badge activation, or plain), and a successful
 * outcome advances by posting an OnNextIntroPage event on the bus. Analytics for each action go
 * through trackAction to the product analytics manager, and only when a Nav is present. Permission
 * prompts started here finish in onRequestPermissionsResult, which the host must forward. Login
 * completion arrives as a bus event that reaches onAttendeeLogin only between attachView and
 * detachView.
 */
package com.pritelor.screen.intro;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.pritelor.analytics.events.AnalyticEvent;
import com.pritelor.analytics.events.GenericAnalyticEvent;
import com.pritelor.core.model.Product;
import com.pritelor.core.presenter.MvpPresenter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.SocialNetwork;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;

class IntroPresenter extends MvpPresenter<IntroView> {

    /**
     * Request codes keep the two permission prompts apart: onRequestPermissionsResult enables
     * beacons only for code 1 and just advances for code 2.
     */
    private static final int PERMISSION_REQUEST_LOCATION_BEACON = 1;
    private static final int PERMISSION_REQUEST_LOCATION = 2;

    @Nullable
    private final Nav mNav;
    @Nullable
    private Intro mIntro;
    /**
     * One helper for fine location, used both to check and request in takeAction and to read grant
     * results later.
     */
    private DangerousPermissionHelper dangerousPermissionHelper;

    IntroPresenter(@Nullable Nav nav, @Nullable Intro intro) {
        super();
        dangerousPermissionHelper = new DangerousPermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION);
        this.mNav = nav;
        this.mIntro = intro;
        // Bluetooth on/off is logged once at construction, and only for beacon pages.
        if (mIntro != null && Intro.IntroType.IBEACON.equals(mIntro.getIntroType())) {
            trackBluetooth();
        }
    }

    @Nullable
    public Intro getIntro() {
        return mIntro;
    }

    @Override
    public void attachView(@NonNull IntroView view) {
        super.attachView(view);
        // Registering lets the bus deliver onAttendeeLogin; detachView unregisters so a detached
        // presenter stops receiving it.
        BusProvider.register(this);
    }

    @Override
    public void detachView() {
        super.detachView();
        BusProvider.unregister(this);
    }

    void takeAction(Fragment fragment, final Intro intro) {
        switch (intro.getIntroType()) {
            case IMPORT_LINKEDIN:
            case IMPORT_FACEBOOK:
                // The outer case limits the type to these two, so the inner switch always sets a
                // network.
                SocialNetwork socialNetwork = null;
                switch (intro.getIntroType()) {
                    case IMPORT_LINKEDIN:
                        socialNetwork = SocialNetwork.LINKEDIN;
                        break;
                    case IMPORT_FACEBOOK:
                        socialNetwork = SocialNetwork.FACEBOOK;
                        break;
                }

                // The callback dismisses the dialog only if it is non-null and still added;
                // dismissAllowingStateLoss avoids a crash if state was already saved.
                final DialogFragment socialProgressDialog = DialogController.showLoadingDialog();

                AttendeeApi.getInstance().importProfileFromSocialNetwork(fragment.getActivity(), socialNetwork, new OnFinishListener() {
                    @Override
                    public void onFinish(final Boolean success) {
                        // The result handling is posted to the UI thread before it touches the
                        // dialog.
                        Util.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (socialProgressDialog != null && socialProgressDialog.isAdded()) {
                                    socialProgressDialog.dismissAllowingStateLoss();
                                }
                                // A null or false result leaves the user on this page with no
                                // message.
                                if (success != null && success) {
                                    goToNextIntroPage();
                                }
                            }
                        });
                    }
                });
                // Tracked right after the import starts, whatever its outcome.
                trackAction("Import Profile", intro);
                break;
            case LOGIN:
                // No page change here; advancing happens when the login event reaches
                // onAttendeeLogin.
                AttendeeApi.getInstance().login(fragment.getActivity(), null, false);
                trackAction("Login", intro);
                break;
            case ATTENDEES_OPTIN:
                final DialogFragment optInProgressDialog = DialogController.showLoadingDialog();
                AttendeeApi.getInstance().optInAttendeeList(new OnFinishListener() {
                    @Override
                    public void onFinish(final Boolean success) {
                        Util.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (optInProgressDialog != null && optInProgressDialog.isAdded()) {
                                    optInProgressDialog.dismissAllowingStateLoss();
                                }
                                // A null result does nothing; false shows the generic error popup
                                // and stays on the page.
                                if (success != null) {
                                    if (success) {
                                        goToNextIntroPage();
                                    } else {
                                        AlertUtil.getPopupAlert().text(R.string.generic_error_msg).show();
                                    }
                                }
                            }
                        });
                    }
                });
                trackAction("Attendee Optin", intro);
                break;
            case IBEACON:
                // Without the permission a prompt is shown, and a later grant calls
                // enableAndContinue via request code 1; the action is tracked either way.
                if (!dangerousPermissionHelper.isPermissionEnabledByUser()) {
                    dangerousPermissionHelper.requestPermission(R.string.error_message_location_required_bluetooth, fragment, PERMISSION_REQUEST_LOCATION_BEACON);
                } else {
                    enableAndContinue();
                }
                trackAction("Enable beacons", intro);
                break;
            case ACTIVATE_BADGE:
                AttendeeApi.getInstance().activateBadge(fragment.getActivity(), new OnFinishListener() {
                    @Override
                    public void onFinish(Boolean success) {
                        if (success != null && success) {
                            goToNextIntroPage();
                        }
                    }
                });
                trackAction("Activate Badge", intro);
                break;
            // If already granted the page advances at once; otherwise a grant under code 2
            // advances later. This case sends no analytics.
            case LOCATION:
                if (dangerousPermissionHelper.isPermissionEnabledByUser()) {
                    goToNextIntroPage();
                } else {
                    dangerousPermissionHelper.requestPermission(R.string.error_message_location_require_push, fragment, PERMISSION_REQUEST_LOCATION);
                }
                break;
            // Types without an action just advance.
            default:
                trackAction("Plain Intro", intro);
                goToNextIntroPage();
                break;
        }
    }

    /**
     * Without a Nav there is no analytics context, so nothing is sent.
     */
    private void trackAction(String event, Intro intro) {
        if (mNav != null) {
            sendAnalytics(new GenericAnalyticEvent(mNav.getAnalytics(), event, intro.getActionText()));
        }
    }

    private void trackBluetooth() {
        String event = Util.isBluetoothEnabled() ? "Enabled" : "Disabled";
        if (mNav != null) {
            sendAnalytics(new GenericAnalyticEvent(mNav.getAnalytics(), "Bluetooth", event));
        }
    }

    private void enableAndContinue() {
        // Marks beacon use as enabled by the user before moving on.
        Product.getInstance().getBeaconManager().setUserEnabled(true, null);
        goToNextIntroPage();
    }

    /**
     * Skip posts true and goToNextIntroPage posts false, so listeners can tell a skip from a
     * completed action.
     */
    void skipToNextIntroPage() {
        BusProvider.getInstance().post(new OnNextIntroPage(true));
    }

    private void goToNextIntroPage() {
        BusProvider.getInstance().post(new OnNextIntroPage(false));
    }

    /**
     * A denied prompt or an unknown code leaves the page unchanged.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION_BEACON:
                if (dangerousPermissionHelper.isPermissionRequestGranted(grantResults)) {
                    enableAndContinue();
                }
                break;
            case PERMISSION_REQUEST_LOCATION:
                if (dangerousPermissionHelper.isPermissionRequestGranted(grantResults)) {
                    goToNextIntroPage();
                }
                break;
        }
    }

    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin onAttendeeLogin) {
        // On a login page a completed login advances; on any other page the view only refreshes
        // the title with the user's full name, if a view is attached.
        if (mIntro != null && mIntro.getIntroType() == Intro.IntroType.LOGIN) {
            goToNextIntroPage();
        } else {
            IntroView view = getView();
            if (view != null) {
                view.replaceUserFullNameInTitle();
            }
        }
    }

    // analytics
    private void sendAnalytics(AnalyticEvent analyticEvent) {
        Product.getInstance().getAnalyticsManager().onAnalyticEvent(analyticEvent);
    }
}
