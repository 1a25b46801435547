/*
 * Builds a scrollable settings screen and fills it with rows, each created only when
 * configuration, restrictions or a runtime feature check allows it, then wires each row's toggle
 * to the service that stores that preference. onCreateView adds section headers and row views and
 * leaves the fields of hidden rows null. onViewCreated then calls one updater per row, and each
 * updater returns at once when its field is null. Every row's text, checked state, enabled state
 * and listeners go through the nested SettingsItemViewUpdater builder. The location and beacon
 * toggles share one permission helper and resume in onRequestPermissionsResult, and attendee-list
 * changes refresh the direct message and email rows that depend on that flag.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.pritelor.analytics.AnalyticsManager;
import com.pritelor.config.CONFIG;
import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.interfaces.BeaconServiceManager;
import com.selbero.azimov.interfaces.IExternalOptInApi;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.DualScreenUtils;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;
import com.selbero.azimov.view.AzimovButton;
import com.selbero.azimov.view.SettingsItemView;
import com.selbero.azimov.view.SettingsSectionView;

/**
 * Row fields are assigned in onCreateView only when the matching has...Setting check passes, so a
 * null field means the row is hidden; each updater tests its field before touching it.
 */
public class Settings_Fragment extends AzimovFragmentImpl {

    private SettingsItemView mAttendeeListOptInBtn;
    private SettingsItemView mDirectMessageBtn;
    private SettingsItemView mEmailBtn;
    private SettingsItemView mPushNotifOptInBtn;
    private SettingsItemView mAnalyticsOptInBtn;
    private SettingsItemView mAnalyticsOptInUserIdBtn;
    private SettingsItemView mLocationOptInBtn;
    private SettingsItemView mBeaconsOptInBtn;
    /**
     * Declared as a plain Button but assigned an AzimovButton, and only for a logged-in attendee
     * when the config shows logout.
     */
    private Button mLogoutBtn;

    /**
     * Request codes that onRequestPermissionsResult compares to learn which toggle asked for
     * location, so a grant checks the right row.
     */
    private final static int PERMISSION_REQUEST_LOCATION_PUSH = 1;
    private final static int PERMISSION_REQUEST_LOCATION_BEACON = 2;
    /**
     * One fine-location helper serves both the location and beacon rows, since neither can be
     * shown checked without that permission.
     */
    private DangerousPermissionHelper dangerousPermissionLocationHelper = new DangerousPermissionHelper(android.Manifest.permission.ACCESS_FINE_LOCATION);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is the context for the container views; the rows below call getActivity
        // again.
        final Context context = getActivity();

        ScrollView scrollView = new ScrollView(context);
        // 8 dp top and bottom padding with no side padding, so rows span the full width.
        final int scrollViewPadding = Util.dpToPixel(8);
        scrollView.setPadding(0, scrollViewPadding, 0, scrollViewPadding);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);

        // Full-width, wrapped-height params shared by every section header added to the vertical
        // layout.
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Views are added in display order: attendee section, notification section, user
        // experience section, then logout. A header appears only if at least one row under it
        // passes the same checks that gate the rows.
        if (hasAttendeeSettings()) {
            SettingsSectionView sectionAttendee = new SettingsSectionView(getActivity());
            sectionAttendee.setTitle(SEMANTICS.settingsAttendeeSectionTitle());
            sectionAttendee.setSubtitle(SEMANTICS.settingsAttendeeSectionSubtitle());
            layout.addView(sectionAttendee, llLayoutParams);
        }

        if (hasAttendeeListOptInSetting()) {
            mAttendeeListOptInBtn = new SettingsItemView(getActivity());
            layout.addView(mAttendeeListOptInBtn, rlLayoutParams);
        }

        // Direct message and email rows also need the current attendee's permission, read through
        // the application context.
        if (hasDirectMessagingOptInSetting(getApplicationContext())) {
            mDirectMessageBtn = new SettingsItemView(getActivity());
            layout.addView(mDirectMessageBtn, rlLayoutParams);
        }

        if (hasEmailOptInSetting(getApplicationContext())) {
            mEmailBtn = new SettingsItemView(getActivity());
            layout.addView(mEmailBtn, rlLayoutParams);
        }

        if (hasNotificationSettings()) {
            SettingsSectionView notificationSection = new SettingsSectionView(getActivity());
            notificationSection.setTitle(SEMANTICS.settingsNotificationSectionTitle());
            notificationSection.setSubtitle(SEMANTICS.settingsNotificationSectionSubtitle());
            layout.addView(notificationSection, llLayoutParams);
        }

        if (hasPushNotificationOptInSetting()) {
            mPushNotifOptInBtn = new SettingsItemView(getActivity());
            layout.addView(mPushNotifOptInBtn, rlLayoutParams);
        }

        if (hasBeaconsSettings()) {
            mBeaconsOptInBtn = new SettingsItemView(getActivity());
            layout.addView(mBeaconsOptInBtn, rlLayoutParams);
        }

        if (hasLocationSettings()) {
            mLocationOptInBtn = new SettingsItemView(getActivity());
            layout.addView(mLocationOptInBtn, rlLayoutParams);
        }

        if (hasUserExperienceSettings()) {
            SettingsSectionView uxSection = new SettingsSectionView(getActivity());
            uxSection.setTitle(SEMANTICS.settingsSectionUserExperience());
            uxSection.setSubtitle(SEMANTICS.settingsSectionUserExperienceSubtitle());
            layout.addView(uxSection, llLayoutParams);
        }

        if (hasAnalyticsOptInSetting()) {
            mAnalyticsOptInBtn = new SettingsItemView(getActivity());
            layout.addView(mAnalyticsOptInBtn, rlLayoutParams);
        }

        if (hasAnalyticsOptInUserIdSetting()) {
            mAnalyticsOptInUserIdBtn = new SettingsItemView(getActivity());
            layout.addView(mAnalyticsOptInUserIdBtn, rlLayoutParams);
        }

        // Logout needs both a logged-in attendee and the config flag; hasSettings does not count
        // this button.
        if (AttendeeApi.getInstance().isLoggedIn() && CONFIG.settingsShowLogout()) {
            mLogoutBtn = new AzimovButton(getActivity());

            // Runs once after the first layout pass and widens the margins to 8 dp on the left,
            // top and right. This overrides the top-only margin that updateLogoutBtn sets in
            // onViewCreated.
            mLogoutBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from API 16, so older releases fall
                    // back to the deprecated removeGlobalOnLayoutListener, hence the suppression
                    // above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mLogoutBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mLogoutBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // The cast holds because the button is added below with LinearLayout params.
                    final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLogoutBtn.getLayoutParams();
                    final int margins = Util.dpToPixel(8);
                    layoutParams.setMargins(margins, margins, margins, 0);
                }
            });

            // A separate params object keeps later margin changes on the button from reaching the
            // section headers, which share llLayoutParams.
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(mLogoutBtn, buttonLayoutParams);
        }

        // The rows are still blank here; their text and state are filled in by the updaters in
        // onViewCreated.
        return scrollView;
    }

    /*
     * Section visibility
     */

    private boolean hasAttendeeSettings() {
        // Each section check ORs the row checks of its section, so any single visible row is
        // enough to show the header.
        return (hasAttendeeListOptInSetting() ||
                hasDirectMessagingOptInSetting(getApplicationContext()) ||
                hasEmailOptInSetting(getApplicationContext()));
    }

    private boolean hasNotificationSettings() {
        return (hasPushNotificationOptInSetting() ||
                hasBeaconsSettings() ||
                hasLocationSettings());
    }

    private boolean hasUserExperienceSettings() {
        return (hasAnalyticsOptInSetting() ||
                hasAnalyticsOptInUserIdSetting());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has built the rows; calling all nine updaters is harmless when
        // rows are hidden, because each one checks its own field.
        updateAttendeeListOptInBtn();
        updateDirectMessageOptInBtn();
        updateEmailOptInBtn();
        updatePushNotifOptInBtn();
        updateAnalyticsOptInBtn();
        updateAnalyticsOptInUserIdBtn();
        updateLocationOptInBtn();
        updateBeaconsOptInBtn();
        updateLogoutBtn();
    }

    /*
     * Opt in/out buttons updaters
     */

    private void updateAttendeeListOptInBtn() {
        // Checked means the attendee has not opted out of the list. The listener sends the change
        // through optInOutAttendeeList and compares the stored flag once it completes.
        if (mAttendeeListOptInBtn != null) {
            new SettingsItemViewUpdater(mAttendeeListOptInBtn)
                    .setTitle(SEMANTICS.settingsAttendeeOptin())
                    .setSubtitle(SEMANTICS.settingsAttendeeOptinSubtitle())
                    .setChecked(!AttendeeApi.getInstance().hasAttendeeListOptOut())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Example: turning the switch on sends an opt-in. On success the
                            // stored opt-out is false, which differs from isChecked true, so
                            // nothing reverts. On failure opt-out stays true, equal to isChecked,
                            // and the row reverts.
                            optInOutAttendeeList(isChecked, new Runnable() {
                                @Override
                                public void run() {
                                    // A failed or null reply stores nothing, so the flag still
                                    // holds the old state: the switch goes back, with the error the
                                    // other rows show. Its listener is dropped first so the revert
                                    // sends no request; the update sets it again.
                                    if (AttendeeApi.getInstance().hasAttendeeListOptOut() == isChecked) {
                                        AlertUtil.getPopupAlert().text(R.string.generic_error_msg).show();
                                        mAttendeeListOptInBtn.setOnCheckedChangeListener(null);
                                        updateAttendeeListOptInBtn();
                                    }
                                    // Both dependent rows are refreshed whatever the outcome,
                                    // because they are disabled while the attendee is opted out of
                                    // the list and come back once opted in.
                                    updateDirectMessageOptInBtn();
                                    updateEmailOptInBtn();
                                }
                            });
                        }
                    })
                    .update();
        }
    }

    /**
     * Public and static, so it runs without this fragment. It shows a loading dialog, sends the
     * opt-in or opt-out, stores the new flag on success, then dismisses the dialog and runs
     * completed on the UI thread. completed must be non-null, since it is run unconditionally.
     */
    public static void optInOutAttendeeList(final boolean isOptIn, final Runnable completed) {
        // Show a non-cancelable loading dialog while the opt-in/out runs
        String title = isOptIn ? SEMANTICS.settingsAttendeeOptin() : SEMANTICS.settingsAttendeeOptout();
        final DialogFragment dialogFragment = DialogController.showLoadingDialog(title, 0);
        dialogFragment.setCancelable(false);

        final OnFinishListener listener = new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                // A null or false result leaves the stored opt-out flag untouched, which is how
                // callers detect failure. On success the stored flag is the inverse of the
                // request, so opting in stores false.
                if (success != null && success) {
                    Sync.setHasAttendeeListOptOut(!isOptIn);
                }

                // Dialog dismissal and completed are posted to the UI thread because both touch
                // views.
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fragmentManager = dialogFragment.getFragmentManager();
                        // Dismiss only if the dialog is still attached
                        if (fragmentManager != null) {
                            dialogFragment.dismissAllowingStateLoss();
                        }
                        // completed runs even when the dialog was already detached and therefore
                        // not dismissed.
                        completed.run();
                    }
                });

                // Posted on every finish, success or not, and outside the UI runnable rather than
                // after completed.
                BusProvider.getInstance().post(new AttendeeApi.OnAttendeeProfileUpdated());
            }
        };

        // When the product supplies an external opt-in API, that API must sync first.
        final IExternalOptInApi externalOptInApi =
                Product.getInstance().getExternalOptInApi();

        // Wraps the attendee list request so it can run now or be handed to the external API. Only
        // the opt-out call also receives the global context.
        final Runnable attendeeListCall = new Runnable() {
            @Override
            public void run() {
                final AttendeeApi attendeeApi = AttendeeApi.getInstance();
                if (isOptIn) {
                    attendeeApi.optInAttendeeList(listener);
                } else {
                    attendeeApi.optOutAttendeeList(Controller.getContext(), listener);
                }
            }
        };

        // Without an external opt-in API the attendee list call runs directly; otherwise the
        // external API syncs first and is handed attendeeListCall to run.
        if (externalOptInApi == null) {
            attendeeListCall.run();
        } else {
            externalOptInApi.sync(isOptIn, attendeeListCall);
        }
    }

    private void updateDirectMessageOptInBtn() {
        if (mDirectMessageBtn != null) {
            // Kept in a local so the click handler can reuse the opt-in title for its loading
            // dialog.
            final String settingsDirectMessageOptIn = SEMANTICS.settingsDirectMessageOptin();
            final SettingsItemViewUpdater updater =
                    new SettingsItemViewUpdater(mDirectMessageBtn)
                            .setTitle(settingsDirectMessageOptIn)
                            .setSubtitle(SEMANTICS.settingsDirectMessageOptinSubtitle());

            // A disabled row keeps the default unchecked state and no click listener, so update()
            // passes null listeners to the row.
            if (AttendeeApi.getInstance().hasAttendeeListOptOut()) {
                // Disable button if attendee list opt-out
                updater.setEnabled(false);
            } else {
                // Unlike the attendee row, this row reacts to clicks. It reads the view's checked
                // state at click time and sets it back by hand if the request fails.
                updater.setChecked(AttendeeMessagingApi.hasCurrentAttendeeAllowedDirectMessages())
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // The state read here is the one requested; the failure branch
                                // restores the opposite.
                                final boolean isChecked = ((SettingsItemView)v).isChecked();
                                final DialogFragment dialogFragment = DialogController.showLoadingDialog(
                                        isChecked ? settingsDirectMessageOptIn : SEMANTICS.settingsDirectMessageOptout(), 0);
                                AttendeeMessagingApi.getInstance().optInOutDirectMessages(isChecked, new OnFinishListener() {
                                    @Override
                                    public void onFinish(final Boolean success) {
                                        // This runOnUiThread overload also receives the fragment,
                                        // unlike the call in the static helper, which has no
                                        // fragment.
                                        Util.runOnUiThread(Settings_Fragment.this, new Runnable() {
                                            @Override
                                            public void run() {
                                                if (success == null || !success) {
                                                    AlertUtil.getPopupAlert()
                                                            .text(R.string.generic_error_msg)
                                                            .show();

                                                    // Revert the toggle
                                                    ((SettingsItemView)v).setChecked(!isChecked);
                                                }
                                                // The dialog is dismissed in both outcomes, after
                                                // any revert.
                                                dialogFragment.dismissAllowingStateLoss();
                                            }
                                        });
                                    }
                                });
                            }
                        });
            }

            updater.update();
        }
    }

    private void updateEmailOptInBtn() {
        if (mEmailBtn != null) {

            // Same pattern as the direct message row, using the email permission, the email opt-in
            // state and the email opt-in call.
            final String settingsEmailOptin = SEMANTICS.settingsEmailOptin();

            final SettingsItemViewUpdater updater =
                    new SettingsItemViewUpdater(mEmailBtn)
                            .setTitle(settingsEmailOptin)
                            .setSubtitle(SEMANTICS.settingsEmailOptinSubtitle());

            // Email is likewise disabled while the attendee is opted out of the attendee list.
            if (AttendeeApi.getInstance().hasAttendeeListOptOut()) {
                // Disable button if attendee list opt-out
                updater.setEnabled(false);
            } else {
                updater.setChecked(
                        AttendeeMessagingApi.hasCurrentAttendeeAllowedEmailMessages(getApplicationContext())
                ).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final boolean isChecked = ((SettingsItemView)v).isChecked();
                        final DialogFragment dialogFragment = DialogController.showLoadingDialog(
                                isChecked ? settingsEmailOptin : SEMANTICS.settingsEmailOptout(), 0);
                        AttendeeMessagingApi.getInstance().optInOutEmails(isChecked, new OnFinishListener() {
                            @Override
                            public void onFinish(final Boolean success) {
                                Util.runOnUiThread(Settings_Fragment.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success == null || !success) {
                                            AlertUtil.getPopupAlert()
                                                    .text(R.string.generic_error_msg)
                                                    .show();

                                            // Revert the toggle
                                            ((SettingsItemView)v).setChecked(!isChecked);
                                        }
                                        dialogFragment.dismissAllowingStateLoss();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            updater.update();
        }
    }

    private void updatePushNotifOptInBtn() {
        if (mPushNotifOptInBtn != null) {
            new SettingsItemViewUpdater(mPushNotifOptInBtn)
                    .setTitle(SEMANTICS.settingsPushOptin())
                    .setSubtitle(SEMANTICS.settingsPushOptinSubtitle())
                    .setChecked(PushServiceAdapter.getInstance().isPushEnabled())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Applied at once, with no loading dialog and no failure handling; the
                            // row reads isPushEnabled back only on its next update.
                            PushServiceAdapter.getInstance().optInPushNotifications(isChecked);
                        }
                    })
                    .update();
        }
    }

    private void updateAnalyticsOptInBtn() {
        if (mAnalyticsOptInBtn != null) {
            // This manager only supplies the initial state; the listener fetches the manager again
            // when the switch is toggled.
            final AnalyticsManager mgr = Product.getInstance().getAnalyticsManager();
            new SettingsItemViewUpdater(mAnalyticsOptInBtn)
                    .setTitle(SEMANTICS.settingsAnalyticsOptin())
                    .setSubtitle(SEMANTICS.settingsAnalyticsOptinSubtitle())
                    .setChecked(mgr.isEnabled())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            final AnalyticsManager mgr = Product.getInstance().getAnalyticsManager();
                            // Analytics uses separate enable and disable calls, while the user id
                            // setting below takes the boolean directly.
                            if (isChecked) {
                                mgr.enable();
                            } else {
                                mgr.disable();
                            }
                        }
                    })
                    .update();
        }
    }

    private void updateAnalyticsOptInUserIdBtn() {
        if (mAnalyticsOptInUserIdBtn != null) {
            final AnalyticsManager mgr = Product.getInstance().getAnalyticsManager();
            new SettingsItemViewUpdater(mAnalyticsOptInUserIdBtn)
                    .setTitle(SEMANTICS.settingsAnalyticsUserTrackingOptIn())
                    .setSubtitle(SEMANTICS.settingsAnalyticsUserTrackingOptInSubtitle())
                    .setChecked(mgr.isUserIdEnabled())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            final AnalyticsManager mgr = Product.getInstance().getAnalyticsManager();
                            // Stores the new user-id tracking choice straight from the switch,
                            // with no confirmation or revert.
                            mgr.setIsUserIdEnabled(isChecked);
                        }
                    })
                    .update();
        }
    }

    private void updateLocationOptInBtn() {
        if (mLocationOptInBtn != null) {
            new SettingsItemViewUpdater(mLocationOptInBtn)
                    .setTitle(SEMANTICS.settingsPushLocation())
                    .setSubtitle(SEMANTICS.settingsPushLocationSubtitle())
                    .setChecked(dangerousPermissionLocationHelper.isPermissionEnabledByUser()
                            && Product.getInstance().getPushService().isLocationUserEnabled())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                if (dangerousPermissionLocationHelper.isPermissionEnabledByUser()) {
                                    Product.getInstance().getPushService().enableLocation();
                                } else {
                                    // The switch goes back off until the permission result
                                    // arrives; a grant checks it again through
                                    // PERMISSION_REQUEST_LOCATION_PUSH.
                                    buttonView.setChecked(false);
                                    dangerousPermissionLocationHelper.requestPermission(R.string.error_message_location_require_push,
                                            Settings_Fragment.this, PERMISSION_REQUEST_LOCATION_PUSH);
                                }
                            } else {
                                // Turning location off needs no permission check.
                                Product.getInstance().getPushService().disableLocation();
                            }
                        }
                    }).update();
        }
    }

    private void updateBeaconsOptInBtn() {
        if (mBeaconsOptInBtn != null) {
            new SettingsItemViewUpdater(mBeaconsOptInBtn)
                    .setTitle(SEMANTICS.settingsBeacons())
                    .setSubtitle(SEMANTICS.settingsBeaconsSubtitle())
                    .setChecked(dangerousPermissionLocationHelper.isPermissionEnabledByUser()
                            && Product.getInstance().getBeaconManager().isUserEnabled())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                if (dangerousPermissionLocationHelper.isPermissionEnabledByUser()) {
                                    // Unlike location, enabling beacons ends in a callback, so the
                                    // switch's final state comes from enableBeacon.
                                    enableBeacon(buttonView, true);
                                } else {
                                    buttonView.setChecked(false);
                                    // A different explanation string from the location row, but
                                    // the same helper and the beacon request code, so the result
                                    // lands on this row.
                                    dangerousPermissionLocationHelper.requestPermission(R.string.error_message_location_required_bluetooth,
                                            Settings_Fragment.this, PERMISSION_REQUEST_LOCATION_BEACON);
                                }
                            } else {
                                enableBeacon(buttonView, false);
                            }
                        }
                    })
                    .update();
        }
    }

    /**
     * Asks the beacon manager to change the user setting and lets its callback decide the switch.
     * If the callback reports false after an enable, the switch goes back off, and the same
     * applies when disabling.
     */
    private void enableBeacon(final CompoundButton buttonView, boolean enable) {
        final BeaconServiceManager beaconServiceManager = Product.getInstance().getBeaconManager();

        beaconServiceManager.setUserEnabled(enable, new BeaconServiceManager.BluetoothEnableListener() {
            @Override
            public void enabled(boolean successful) {
                buttonView.setChecked(successful);
            }
        });
    }

    /*
     * Permission callback
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Routes the result by request code; other codes are left to the superclass. On a grant
        // the row is set checked, and on a denial a location permission warning is shown while the
        // row stays off.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handle received responses to location beacon requests
        if (requestCode == PERMISSION_REQUEST_LOCATION_BEACON) {
            if (dangerousPermissionLocationHelper.isPermissionRequestGranted(grantResults)) {
                // These request codes are sent only from the beacon and location row listeners,
                // which exist only when their rows were built.
                mBeaconsOptInBtn.setChecked(true);
            } else {
                dangerousPermissionLocationHelper.showPermissionWarning(getActivity(), DangerousPermissionHelper.PERMISSION_REQUEST_LOCATION);
            }
        } else if (requestCode == PERMISSION_REQUEST_LOCATION_PUSH) {
            // Handle received responses to location push requests
            if (dangerousPermissionLocationHelper.isPermissionRequestGranted(grantResults)) {
                mLocationOptInBtn.setChecked(true);
            } else {
                dangerousPermissionLocationHelper.showPermissionWarning(getActivity(), DangerousPermissionHelper.PERMISSION_REQUEST_LOCATION);
            }
        }
    }

    /*
     * Logout button
     */

    private void updateLogoutBtn() {
        if (mLogoutBtn != null) {
            // Logout styling is applied here, not in onCreateView: secondary background, label,
            // text color and the click handler.
            Reflect.setViewBackgroundDrawable(
                    mLogoutBtn, ContextCompat.getDrawable(getActivity(),
                            R.drawable.btn_default_secondary_normal));

            // Only a top margin of 8 dp at this point; the global layout listener later adds side
            // margins.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLogoutBtn.getLayoutParams();
            layoutParams.setMargins(0, Util.dpToPixel(8), 0, 0);

            mLogoutBtn.setText(R.string.logout);

            // When the theme lookup gives null, the button keeps its default text color.
            Integer textColor = Theme.GetColor.with(getContext()).res(R.color.default_btn_secondary_text_color).getColor();
            if (textColor != null) {
                mLogoutBtn.setTextColor(textColor);
            }

            mLogoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation first; cancel just closes the dialog with no action.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.logout)
                            .setMessage(R.string.logout_prompt)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Logs out, then leaves this screen through the dual-screen
                                    // helper.
                                    AttendeeApi.getInstance().logout(getActivity());
                                    DualScreenUtils.goToPreviousScreen(getActivity());
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                            .show();
                }
            });
        }
    }

    /*
     * Static helpers
     */

    public static boolean hasSettings(Context context) {
        // Static, so callers can decide whether to offer this screen without creating it. Returns
        // true if any of the eight rows would be shown, using the same checks as onCreateView;
        // logout is not included.
        return (
                hasAttendeeListOptInSetting() ||
                        hasDirectMessagingOptInSetting(context) ||
                        hasEmailOptInSetting(context) ||
                        hasPushNotificationOptInSetting() ||
                        hasAnalyticsOptInSetting() ||
                        hasAnalyticsOptInUserIdSetting() ||
                        hasLocationSettings() ||
                        hasBeaconsSettings()
        );
    }

    /**
     * Attendee list row: config flag plus the attendee_list restriction.
     */
    private static Boolean hasAttendeeListOptInSetting() {
        return CONFIG.settingsShowAttendeeOptin() && Restrictions.getInstance().isAllowed(Restrictions.Permission.attendee_list);
    }

    /**
     * Each messaging row check pairs a config flag with a permission of the current attendee,
     * looked up with the given context.
     */
    private static Boolean hasDirectMessagingOptInSetting(Context context) {
        return  CONFIG.settingsShowDirectMessageOptin() && AttendeeMessagingApi.hasCurrentAttendeeDirectMessagePermission(context);
    }

    private static Boolean hasEmailOptInSetting(Context context) {
        return  CONFIG.settingsShowEmailOptin() && AttendeeMessagingApi.hasCurrentAttendeeEmailPermission(context);
    }

    /**
     * Push row: config flag plus the push feature being enabled.
     */
    private static boolean hasPushNotificationOptInSetting() {
        return CONFIG.settingsShowPushNotifOptin() && PushServiceAdapter.getInstance().isFeatureEnabled();
    }

    /**
     * Both analytics rows depend on their config flag alone, with no runtime condition.
     */
    private static boolean hasAnalyticsOptInSetting() {
        return CONFIG.settingsShowAnalyticsOptin();
    }

    private static boolean hasAnalyticsOptInUserIdSetting() {
        return CONFIG.settingsShowAnalyticsTrackUserId();
    }

    /**
     * Location row: config flag plus the push service's location feature.
     */
    private static boolean hasLocationSettings() {
        return CONFIG.settingsShowPushLocation() && Product.getInstance().getPushService().isLocationFeatureEnabled();
    }

    /**
     * Beacon row: config flag plus an available beacon service.
     */
    private static boolean hasBeaconsSettings() {
        return CONFIG.settingsShowIbeacon() && Product.getInstance().getBeaconManager().hasAvailableService();
    }

    /*
     * SettingsItemViewUpdater
     */

    private static class SettingsItemViewUpdater {
        /**
         * Collects row state through chained setters and writes it to the view only in update().
         * Values never set keep their defaults: null text and listeners, unchecked, enabled.
         */
        private final SettingsItemView mSettingsItemView;
        private String mTitle = null;
        private String mSubtitle = null;
        private boolean mChecked = false;
        private boolean mEnabled = true;
        private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = null;
        private View.OnClickListener mOnClickListener = null;

        SettingsItemViewUpdater(SettingsItemView settingsItemView) {
            this.mSettingsItemView = settingsItemView;
        }

        public SettingsItemViewUpdater setTitle(String title) {
            mTitle = title;
            return this;
        }

        public SettingsItemViewUpdater setSubtitle(String subtitle) {
            mSubtitle = subtitle;
            return this;
        }

        public SettingsItemViewUpdater setChecked(boolean checked) {
            mChecked = checked;
            return this;
        }

        public SettingsItemViewUpdater setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            mOnCheckedChangeListener = listener;
            return this;
        }

        public SettingsItemViewUpdater setOnClickListener(View.OnClickListener listener) {
            mOnClickListener = listener;
            return this;
        }

        public SettingsItemViewUpdater setEnabled(boolean enabled) {
            this.mEnabled = enabled;
            return this;
        }

        /**
         * Update the item view with the state
         */
        public void update() {
            mSettingsItemView.setTitle(mTitle);
            mSettingsItemView.setSubtitle(mSubtitle);
            mSettingsItemView.setEnabled(mEnabled);
            // A disabled row always shows unchecked, whatever was set; for example, the direct
            // message row while the attendee is opted out.
            mSettingsItemView.setChecked(mEnabled && mChecked);
            // Listeners are attached only after setChecked. If the row notifies its listener when
            // its checked state is set, it is the previously attached one that hears it, not the
            // new one.
            mSettingsItemView.setOnCheckedChangeListener(mOnCheckedChangeListener);
            mSettingsItemView.setOnClickListener(mOnClickListener);
        }
    }
}
