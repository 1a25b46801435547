package com.selbero.azimov.viewholders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.listeners.EmptyOnFinishListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Profile;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

/**
 * Header row of the profile list; shows either a login prompt or the logged-in user's name, photo,
 * optional blurred background and badge activation button.
 */
public class MyProfileViewHolder extends RecyclerView.ViewHolder {

    public final static int layoutId = R.layout.my_profile_header;

    private FragmentActivity mActivity;

    private TextView mTitleTV;
    private TextView mSubtitleTV;

    private ImageView mThumbIV;
    private Button myProfileBtn;

    private View mProgressBar;

    private View myProfileHeader;
    private ImageView mBgView;

    private boolean mIsProfilePhotoEnabled;
    private boolean mIsProfileBlurredBgEnabled;

    private Integer mBlurRadius;
    private Integer mBlurredBg;
    private Integer mBlurredBgAlpha;

    /**
     * Create a new {@link MyProfileViewHolder} instance.
     *
     * @param activity the {@link FragmentActivity} that contains the hosting {@link RecyclerView}.
     */
    public MyProfileViewHolder(
            FragmentActivity activity,
            View itemView) {

        super(itemView);

        mActivity = activity;

        myProfileHeader = itemView.findViewById(R.id.my_profile_header);
        myProfileBtn = (Button) myProfileHeader.findViewById(R.id.my_profile_btn);
        mProgressBar = itemView.findViewById(R.id.pb_loading);

        mTitleTV = (TextView) myProfileHeader.findViewById(R.id.title);
        mSubtitleTV = (TextView) myProfileHeader.findViewById(R.id.subtitle);
        mThumbIV = (ImageView) myProfileHeader.findViewById(R.id.thumb);
        mBgView = (ImageView) myProfileHeader.findViewById(R.id.background);

        mBgView.setImageDrawable(Theme.DrawableBuilder.with(
                Controller.getContext())
                .res(R.drawable.my_profile_bg).build());

        // Flags must be read before theme(), which depends on both of them to hide the thumbnail
        // and load the blur values.
        configure();
        theme();
    }

    public void configure() {
        //Read the profile feature flags from CONFIG
        mIsProfilePhotoEnabled = CONFIG.userProfilePhotoEnabled();
        mIsProfileBlurredBgEnabled = CONFIG.userProfileBlurredBgEnabled();
    }

    public void theme() {

        Context context = Controller.getContext();

        // The thumbnail is only ever hidden here, never shown again, so the flag is fixed for the
        // holder's lifetime.
        if (!mIsProfilePhotoEnabled) {
            mThumbIV.setVisibility(View.GONE);
        }

        //Sets the main header text color
        Integer headerTextColor =
                Theme.GetColor.with(context).res(R.color.my_profile_header_textColor).getColor();
        if (headerTextColor != null) {
            mTitleTV.setTextColor(headerTextColor);
        }

        //Sets the sub-header text color
        Integer subHeaderTextColor =
                Theme.GetColor.with(context).res(R.color.my_profile_header_subtitle_textColor).getColor();
        if (subHeaderTextColor != null) {
            mSubtitleTV.setTextColor(subHeaderTextColor);
        }

        // if blurred background is enabled, get some needed vars
        if (mIsProfileBlurredBgEnabled) {
            // get the blur radius, round to int
            mBlurRadius = Theme.GetDimension.with(context)
                    .res(R.integer.details_blurred_bg_blur_radius).getDimensionInt();

            //get the custom color for background tint
            mBlurredBg = Theme.GetColor.with(context)
                    .res(R.color.details_blurred_bg).getColor();

            //get the alpha,opac. for tinted background
            mBlurredBgAlpha = Theme.GetDimension.with(context)
                    .res(R.integer.details_blurred_bg_alpha).getDimensionInt();
        }

    }

    public void onBind() {

        Context context = Controller.getContext();

        if (AttendeeApi.getInstance().isLoggedIn()) {

            //Show loading spinner in place of show profile button
            showProgressSpinner(true);

            initUserProfile();

        } else {
            myProfileHeader.setOnClickListener(null);
            mTitleTV.setText(SEMANTICS.myProfileLoginTitle());
            ViewUtil.setTvText(mSubtitleTV, SEMANTICS.myProfileLoginSubtitle());

            myProfileBtn.setVisibility(View.VISIBLE);
            myProfileBtn.setText(context.getString(R.string.login));
            myProfileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    login();
                }
            });

            // initialize header with placeholder
            if (mIsProfilePhotoEnabled) {
                Drawable placeholder =
                        Theme.DrawableBuilder.with(context)
                                .res(R.drawable.profile_placeholder)
                                .build();
                mThumbIV.setImageDrawable(placeholder);
            }
        }

    }

    /**
     * Initialize the user profile for a logged-in user
     */
    private void initUserProfile() {

        final Context context = Controller.getContext();

        //Hide sign-in button
        myProfileBtn.setVisibility(View.GONE);

        //Check whether to show loading text
        checkProfileLoading(context);

        //Get current user profile
        final AttendeeApi attendeeApi = AttendeeApi.getInstance();
        final Profile profile = attendeeApi.getProfile();

        //Profile title, falling back to the default logged-in title
        String title = profile.getFullName();
        if (TextUtils.isEmpty(title)) {
            title = SEMANTICS.myProfileLoggedInTitle();
        }

        //Profile subtitle
        String subtitle = null;

        //Profile user photo urls
        final String pictureBigUrl = profile.getPictureBigUrl();
        final String pictureUrl = profile.getPictureUrl();

        //Get attendee profile for badged users
        Attendee currentAttendee = attendeeApi.getCurrentAttendee();
        // A matched attendee makes the header clickable; with no attendee the subtitle stays null
        // and the badge activation button may appear instead.
        if (currentAttendee != null) {

            //Generate attendee into subtitle
            subtitle = SEMANTICS.myProfileViewWebprofile();

            //Set the my profile click and check if db is present
            myProfileHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening details needs the attendee database, so taps before it is present do
                    // nothing.
                    if (AttendeeApi.getInstance().isDBPresent()) {
                        //Launch the current attendee details page
                        Attendee.launchDetailsPageFromAttendeeSerial(attendeeApi.getCurrentAttendeeId());
                    }
                }
            });

        } else {
            // No attendee: a listener of an earlier bind must not open a stale page.
            myProfileHeader.setOnClickListener(null);
            //If the profile is badged and not active, run the activation
            enableBadge(context);
        }

        //Update the blurred background
        if (mIsProfileBlurredBgEnabled) {
            //Build a load bitmap process, from url and with the listener, and run it
            ImageUtil.LoadBitmapFromUrl
                    .with(pictureUrl,
                            new FileCache.ListenerBitmap() {
                                @Override
                                public void resourceLoaded(String fileUri,
                                                           final Bitmap fileDownloaded,
                                                           boolean newThread) {

                                    //run this block in the UI thread
                                    Runnable blurOnUI = new Runnable() {
                                        @Override
                                        public void run() {
                                            //Execute only when there's a Bitmap loaded with the request
                                            // and a blur radius; the theme lookups of theme() may
                                            // give null, which is not unboxed.
                                            if (fileDownloaded != null && mBlurRadius != null) {
                                                Bitmap backgroundBlurred =
                                                        ImageUtil.fastBlur(
                                                                context,
                                                                fileDownloaded,
                                                                pictureUrl,
                                                                mBlurRadius);
                                                if (backgroundBlurred != null) {
                                                    //Set background color
                                                    if (mBlurredBg != null) {
                                                        myProfileHeader.setBackgroundColor(mBlurredBg);
                                                    }

                                                    //Set bitmap with alpha
                                                    BitmapDrawable bkgBlurredDrawable =
                                                            new BitmapDrawable(context.getResources(), backgroundBlurred);
                                                    if (mBlurredBgAlpha != null) {
                                                        bkgBlurredDrawable.setAlpha(mBlurredBgAlpha);
                                                    }
                                                    mBgView.setImageDrawable(bkgBlurredDrawable);
                                                }
                                            }
                                        }
                                    };

                                    // newThread marks a delivery that may arrive off the UI
                                    // thread, so it is posted; otherwise the callback runs inline.
                                    if (newThread) {
                                        Util.runOnUiThread(blurOnUI);
                                    } else {
                                        blurOnUI.run();
                                    }
                                }
                            }).run();
        }

        //Set the profile title
        mTitleTV.setText(title);
        ViewUtil.setTvText(mSubtitleTV, subtitle);

        //Set profile image if the feature is enabled in CONFIG
        if (mIsProfilePhotoEnabled) {
            //request placeholder
            Drawable placeholder =
                    Theme.DrawableBuilder.with(context)
                            .res(R.drawable.profile_placeholder)
                            .build();

            //Retrieve Bitmap from url and assign it to the thumb view
            ImageUtil.PopulateImageView.with(mThumbIV, TextUtils.isEmpty(pictureBigUrl) ? pictureUrl : pictureBigUrl)
                    .placeholder(placeholder).run();
        }

    }

    /**
     * Shows the badge activation button if the badge needs activation.
     *
     * @return true if the badge activation button is shown
     */

    private boolean enableBadge(Context context) {

        // Callers use the return value to decide whether to hide the button; true means the button
        // now shows "activate badge".
        boolean hasBadgeActivation = false;

        //If badge API does not have a valid attendee id, prompt badge activation
        if (AttendeeApi.getInstance().needsBadgeActivation()) {

            //Show the profile button
            myProfileBtn.setText(context.getString(R.string.attendee_my_profile_activate_badge));
            myProfileBtn.setVisibility(View.VISIBLE);
            myProfileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AttendeeApi.getInstance().activateBadge(mActivity, new EmptyOnFinishListener());
                }
            });

            hasBadgeActivation = true;
        }

        return hasBadgeActivation;
    }

    /**
     * Starts the login flow and updates the UI with its result
     */
    private void login() {

        // The button is hidden and the spinner shown before login starts, and every outcome below
        // undoes or replaces this state.
        showProfileLoading();

        AttendeeApi.getInstance().login(mActivity, new AttendeeApi.OnAttendeeActivatedListener() {

            /**
             * Cancel the loading states
             */
            private void cancelLoading() {
                showProfileBtn(true);
                showProgressSpinner(false);
            }

            @Override
            public void onAttendeeActivated(boolean profileLoadNeeded) {

                //if the user is now logged in, set up the profile
                if (AttendeeApi.getInstance().isLoggedIn()) {

                    //Hide the spinner
                    showProgressSpinner(false);

                    // initUserProfile changes views, so it is posted to the UI thread because this
                    // callback may arrive on another thread.
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //init the UI
                            initUserProfile();

                            //hide the profile btn unless the badge needs activation
                            if (!enableBadge(Controller.getContext())) {
                                showProfileBtn(false);
                            }
                        }
                    });
                } else {
                    //If not, log in failed
                    cancelLoading();
                }
            }

            @Override
            public void onFail() {
                cancelLoading();
            }

            @Override
            public void onCancel() {
                cancelLoading();
            }
        });

    }

    /**
     * Check whether the loading spinner should be shown for the profile
     */
    private void checkProfileLoading(Context context) {

        // Show the loading spinner only if
        // badge does not need activation
        // there's a list of attendees
        // attendee DB is not loaded yet
        boolean hideSpinner =
                !AttendeeApi.getInstance().hasAttendeeListPermission() ||
                        AttendeeApi.getInstance().needsBadgeActivation() ||
                        AttendeeApi.getInstance().isDBPresent();

        showProgressSpinner(!hideSpinner);
    }

    public void showProfileLoading() {

        //Hide the profile button
        showProfileBtn(false);

        //Show the progress spinner
        showProgressSpinner(true);
    }

    /**
     * Posted to the UI thread so it can be called from any callback thread; the order of posted
     * calls decides the final visibility.
     */
    public void showProgressSpinner(final boolean show) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    if (show) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void showProfileBtn(final boolean show) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (myProfileBtn != null) {
                    if (show) {
                        myProfileBtn.setVisibility(View.VISIBLE);
                    } else {
                        myProfileBtn.setVisibility(View.GONE);
                    }
                }
            }
        });
    }
}
