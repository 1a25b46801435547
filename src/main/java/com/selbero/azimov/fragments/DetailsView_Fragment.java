/*
 * Shows the details screen for one navigation target and lets the user change the profile picture
 * shown in its header. The view setup picks a details controller from the nav state and loads its
 * sections on a background thread. It then builds, on the main thread, a header from the header
 * section and a ViewPager of section tabs. Otto bus events, received only between onResume and
 * onPause, move and fade the header as the first tab scrolls while the action bar title fades in;
 * choosing a later tab collapses the header instead. Picture changes start as a result code from
 * the header's options, pass through permission requests and camera or gallery intents, and end
 * with an off-thread decode, an upload through AttendeeApi and a temporary header picture.
 * onDestroy nulls the controllers, so background work reads them once and checks for null.
 */
package com.selbero.azimov.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pritelor.analytics.events.GenericAnalyticEvent;
import com.pritelor.config.CONFIG;
import com.pritelor.util.KeyboardListener;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.AttendeeDetailsController;
import com.selbero.azimov.controllers.DetailsControllerImpl;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.controllers.EditableDetailsController;
import com.selbero.azimov.controllers.LeadDetailsController;
import com.selbero.azimov.controllers.LeadEditableDetailsController;
import com.selbero.azimov.controllers.MediaPlayerControllerImpl;
import com.selbero.azimov.controllers.ShareControllerImpl;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.interfaces.DetailsController;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsTabController;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.interfaces.MediaPlayerController;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.ShareController;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.DetailsTabControllerImpl;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.OnDetailListScrollEvent;
import com.selbero.azimov.otto.RefreshDetailSections;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.otto.RefreshPagerTitles;
import com.selbero.azimov.pojo.sections.HeaderSectionImpl;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.SocialNetwork;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.PagerStripUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;
import com.selbero.azimov.view.AlphaForegroundColorSpan;
import com.selbero.azimov.view.AzimovScrollView;
import com.selbero.azimov.view.BottomBarView;
import com.selbero.azimov.view.PagerSlidingTabStrip;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment to show some details
 */
public class DetailsView_Fragment extends AzimovFragmentImpl implements DetailsView{

    /**
     * The tag
     */
    private static final String TAG = DetailsView_Fragment.class.getSimpleName();

    /**
     * When an item is inserted into the container, at which index to put it
     */
    private static final int HEADER_INSERT_INDEX = 1;

    /**
     * Reload static flag
     */
    public static boolean sReloadFlag = false;

    /**
     * A reference to the details controller impl
     */
    private DetailsController mDetailsController;

    /**
     * The header view
     */
    private View mHeader;

    /**
     * The header content view
     */
    private ViewGroup mHeaderContent;

    /**
     * The tab controller
     */
    private DetailsTabController mTabController;

    /**
     * The tab strip
     */
    private PagerSlidingTabStrip mTabStrip;

    /**
     * The view pager
     */
    private ViewPager mSectionPager;

    /**
     * The share controller
     */
    private ShareController mShareController;

    /**
     * Initial header height
     */
    private int mHeaderInitialHeight;

    /**
     * The tab adapter
     */
    private PagerAdapter mTabPagerAdapter;

    /**
     * Pre-draw listener for the header
     */
    private ViewTreeObserver.OnPreDrawListener mHeaderPreDraw;

    /**
     * If the view has been loaded
     */
    private AtomicBoolean mHasLoaded = new AtomicBoolean();

    /**
     * The background view
     */
    private View mBaseView;

    /**
     * The keyboard listener
     */
    private KeyboardListener mKeyboardListener;

    /**
     * The tab margin view
     */
    private View mTabMargin;

    /**
     * The action bar padding
     */
    private View mActionBarPadding;

    /**
     * Main thread handler
     */
    final Handler handler = new Handler(Looper.getMainLooper());


    /**
     * File of the picture
     */
    private String mPicturePath;

    /**
     * The camera request code
     */
    private static final int REQUEST_CODE_IMAGE = 13242;

    /**
     * The gallery request code
     */
    private static final int REQUEST_CODE_GALLERY = 1223;

    /**
     * Request code for the profile picture options
     */
    public static final int REQUEST_PROFILE_PICTURE = 63;

    /**
     * Permission helper for taking a photo
     */
    private DangerousPermissionHelper mCameraPermissionHelper = new DangerousPermissionHelper(Manifest.permission.CAMERA);

    /**
     * Permission helper for saving photo in storage
     */
    private DangerousPermissionHelper mStoragePermissionHelper = new DangerousPermissionHelper(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    /**
     * Temp file for the camera picture
     */
    private File mTempImage;

    /**
     * The temp bitmap that need to be loaded to the TempPicture
     */
    private Bitmap mUploadBitmap;

    /**
     * Key for temp image path state saving
     */
    private static final String STATE_TEMP_IMAGE_PATH = "state_temp_image_path";


    /**
     * The keyboard is visible
     */
    private boolean mKeyboardIsVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved camera temp path is restored only if the file still exists; otherwise mTempImage
        // stays null and a later camera result is ignored.
        if (savedInstanceState != null) {

            String tempImagePath = savedInstanceState.getString(STATE_TEMP_IMAGE_PATH);
            if (!TextUtils.isEmpty(tempImagePath)) {
                mTempImage = new File(tempImagePath);
                if (!mTempImage.exists()) {
                    mTempImage = null;
                }
            }
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_details, container, false);
    }

    /**
     * Refresh the pager titles
     */
    @Subscribe
    public void onRefreshPagerTitles(RefreshPagerTitles refresh) {
        // The pager has an adapter only after initTabs has run, so titles arriving earlier are
        // skipped; the next initTabs reads fresh titles anyway.
        if(mTabStrip != null && mSectionPager != null && mSectionPager.getAdapter() != null){
            mTabStrip.notifyDataSetChanged();
        }
    }

    /**
     * Get the details controller
     *
     * @return the controller
     */
    private DetailsController getDetailsController() {
        // Editing wins over every other case. Example: path "/lead" and editing gives
        // LeadEditableDetailsController; "/lead" without editing gives LeadDetailsController; any
        // other path, not editing, with an "attendee" object gives AttendeeDetailsController; a
        // null object or any other type gives the plain DetailsControllerImpl.
        final Nav nav = getNav();
        final boolean isLead = nav.getPath().equals("/lead");
        final DetailsControllerImpl impl;

        if (nav.isEditing()) {
            impl = isLead ? (new LeadEditableDetailsController(this)) : (new EditableDetailsController(this));
        }
        else if (isLead) {
            impl = new LeadDetailsController(this);
        }
        else {
            final DataObject target = nav.obj();
            impl = target != null && target.isType("attendee") ? new AttendeeDetailsController(this) : new DetailsControllerImpl(this);
        }

        return impl;
    }

    /**
     * If the action bar transparency is enabled
     * @return true to enable
     */
    private boolean isActionBarTransparencyEnabled() {
        // All three must hold: an attached activity, a non-slave placement and the config flag.
        // When this is false, the title alpha is never changed and the action bar height is left
        // out of getMinScroll.
        return getActivity() != null && !isSlave() && CONFIG.detailsTransparentActionBarEnabled();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBaseView = view.findViewById(R.id.rl_details_view);
        mHeader = view.findViewById(R.id.detail_header);
        mHeaderContent = (ViewGroup) view.findViewById(R.id.detail_header_content);
        mTabMargin = view.findViewById(R.id.detail_tabs_margin_view);
        mActionBarPadding = view.findViewById(R.id.detail_header_action_bar_padding);

        mTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.detail_tabs);
        mSectionPager = (ViewPager) view.findViewById(R.id.detail_pager_sections);

        // The controller is created here, on the main thread, before the loading thread starts, so
        // that thread and initMenu both see it.
        mDetailsController = getDetailsController();
        mTabController = new DetailsTabControllerImpl();

        // Runs once, just before the first draw after the header content is added, so the header
        // has its full measured height. That height feeds getMinScroll and the pager's page
        // padding, so initTabs has to follow it. resetScroll then collapses the header when
        // initTabs opened on a later tab. The listener removes itself so later frames do not
        // rebuild the tabs; returning true lets the frame draw.
        mHeaderPreDraw = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mHeaderInitialHeight = mHeader.getHeight();
                initTabs();
                resetScroll();
                mHeader.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        };

        // load data and create sections on separate thread
        new Thread(new Runnable() {
            public void run() {
                // Runs off the main thread, so the activity may already be gone and onDestroy may
                // null the controllers at any time; they are read once here, and any of these
                // missing skips the load entirely.
                final DetailsController detailsController = mDetailsController;
                final DetailsTabController tabController = mTabController;
                if (getActivity() != null && Database.getDB() != null && detailsController != null && tabController != null) {
                    // create sections
                    detailsController.createSections();

                    // get the tab controller to load the sections
                    tabController.loadSections(detailsController.getDetailsType());
                    // Indexing must follow createSections, because getSections returns what
                    // createSections built.
                    tabController.indexSections(detailsController.getSections());

                    // init the header and tabs in main thread
                    handler.post(new Runnable() {
                        public void run() {
                            if (getActivity() != null) {
                                initHeaderAndTabs();
                                mHasLoaded.set(true);
                                initBackground();
                                // The menu is rebuilt now that the details controller has its
                                // data, so createMenu can add its items.
                                getActivity().invalidateOptionsMenu();
                            }
                        }
                    });
                }
            }
        }).start();

        // Runs on the main thread while the loading thread may still be working; it needs only the
        // data object, not the sections.
        initMenu();
        initMediaPlayer();

        // initial nav bar
        setActionBarTitleAlpha(0f);
    }

    @Override
    protected boolean hasTheme() {
        return false;
    }

    /**
     * Init the keyboard listener
     *
     * @param view The view to listen on
     */
    private void initKeyboardListener(View view) {
        // mKeyboardIsVisible also makes onScrollChanged ignore scroll events while the keyboard is
        // up. The title is forced fully visible only on the hidden-to-shown change; hiding the
        // keyboard leaves the alpha as it is until the next scroll or tab change.
        final KeyboardListener.SoftKeyboardToggleListener softKeyboardToggleListener = new KeyboardListener.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isKeyboardShowing) {

                // If the keyboard has just appeared, show the action bar title
                if(isKeyboardShowing && !mKeyboardIsVisible) {
                    setActionBarTitleAlpha(1);
                }
                mKeyboardIsVisible = isKeyboardShowing;
            }
        };

        // Called from every onResume, so each resume builds a new listener; onPause removes the
        // previous one.
        if (view.getViewTreeObserver() != null)
            mKeyboardListener = new KeyboardListener(view, getActivity(), softKeyboardToggleListener);
    }

    /**
     * Init header and tabs
     */
    private void initHeaderAndTabs() {
        // The view can be gone when this posted work runs, for example after the user left the
        // screen during loading.
        if (getView() != null) {
            final DetailsSection headerSection = mDetailsController.getHeaderSection();
            // Without a header section the tabs are built at once, with no pre-draw measuring, so
            // mHeaderInitialHeight keeps its current value, 0 on first load.
            if (headerSection == null) {
                initTabs();
            } else {
                //Set temp image to profile header

                if(mTempImage != null) {
                    //get bitmap and set bitmap to profile header
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap tempBitmap =  ImageUtil.decodeBitmapAtScreenSize(mTempImage);
                            setTempHeaderPicture(tempBitmap);
                        }
                    }).start();
                }

                View headerContentView = headerSection.createView(mHeaderContent);
                // The header view goes in at index 1, so it sits after the layout's first child of
                // the header content.
                mHeaderContent.addView(headerContentView, HEADER_INSERT_INDEX);

                // hide margin if one tab
                if (mTabController.getNumberOfTabs() < 2) {
                    mTabMargin.setVisibility(View.GONE);
                }

                // hide action bar margin if not enabled
                if (!isActionBarTransparencyEnabled()) {
                    mActionBarPadding.setVisibility(View.GONE);
                }

                initHeaderBackground(headerSection);
                // Added after the header view is inserted, so the height measured in the listener
                // includes it.
                mHeader.getViewTreeObserver().addOnPreDrawListener(mHeaderPreDraw);

                // The header section is created after the fragment has already started and
                // resumed, so it gets both callbacks here, in that order.
                if (headerSection instanceof LifeCycleObserver) {
                    final LifeCycleObserver observer = (LifeCycleObserver) headerSection;
                    observer.onStart();
                    observer.onResume();
                }
            }
        }
    }

    /**
     * Init the header background
     *
     * @param headerSection The section
     */
    private void initHeaderBackground(final DetailsSection headerSection) {
        // The plain header color is set first, so the header has a background even when blurring
        // is off or the picture fails to load.
        Reflect.setViewBackgroundDrawable(
            mHeader, Theme.DrawableBuilder
                .with(getActivity()).res(R.color.details_header_bg).build());

        // load image if enabled
        if (CONFIG.detailsEnableBlurredBg()) {

            JSONObject styleOpts = headerSection.getStyleOptions();
            // Only the exact string "1" picks the big picture; a missing key defaults to "0" and
            // any other value uses the normal picture.
            boolean useLargePic = styleOpts.optString("blur_picture_big", "0").equals("1");
            String pictureUrlToUse = getBlurImageUrl(useLargePic);
            if (!TextUtils.isEmpty(pictureUrlToUse)) {

                // The bitmap is limited to the header's current measured size, read on the main
                // thread before the loader runs.
                ImageUtil.LoadBitmapFromUrl.with(pictureUrlToUse, new FileCache.ListenerBitmap() {
                    @Override
                    public void resourceLoaded(String picUrl, final Bitmap resource, boolean newThread) {
                        if (resource != null && mHeader != null) {
                            final Context context = getActivity();
                            if (context != null) {
                                // Blurring may be slow, so it runs in the runnable: on the
                                // loader's download thread, or on a new thread started below
                                // when the picture came from a cache on the calling thread
                                // (newThread false); view updates are
                                // always posted to the header.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // A missing blur radius resource yields no blurred bitmap,
                                        // so the header keeps its plain color.
                                        Integer blurRadius = Theme.GetDimension.with(context).res(R.integer.details_blurred_bg_blur_radius).getDimensionInt();
                                        final Bitmap blurredBitmap = blurRadius == null ? null
                                                : ImageUtil.fastBlur(context, resource, pictureUrlToUse, blurRadius);
                                        if (blurredBitmap != null && mHeader != null) {
                                            mHeader.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    //Change background colour
                                                    Integer blurredColour = Theme.GetColor.with(context).res(R.color.details_blurred_bg).getColor();
                                                    if (blurredColour != null) {
                                                        mHeader.setBackgroundColor(blurredColour);
                                                    }

                                                    BitmapDrawable bd = new BitmapDrawable(context.getResources(), blurredBitmap);

                                                    //Change background image alpha
                                                    Integer alphaValue = Theme.GetDimension.with(context).res(R.integer.details_blurred_bg_alpha).getDimensionInt();
                                                    if (alphaValue != null) {
                                                        bd.setAlpha(alphaValue);
                                                    }

                                                    // The image view is set to span the header's width
                                                    // while keeping the height it already has, so the
                                                    // blurred picture fills the width without changing
                                                    // the header layout.
                                                    ImageView blurredBgIV = (ImageView) mHeader.findViewById(R.id.detail_header_background);

                                                    //Make image as wide as header
                                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                                        FrameLayout.LayoutParams.MATCH_PARENT, blurredBgIV.getHeight());
                                                    blurredBgIV.setLayoutParams(params);

                                                    //Finally set image
                                                    blurredBgIV.setImageDrawable(bd);
                                                }
                                            });
                                        }
                                    }
                                };
                                if (newThread) {
                                    runnable.run();
                                } else {
                                    new Thread(runnable).start();
                                }
                            }
                        }
                    }
                }).maxSize(mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight()).run();

            }
        }
    }

    /**
     * Get the blur image url
     *
     * @param blurBigPicture If the big picture should be used
     * @return The url
     */
    private String getBlurImageUrl(boolean blurBigPicture) {
        // A true flag picks the big picture URL and false the normal one; an empty result makes
        // the caller skip the blur.
        final String pictureUrlToUse;
        final DataObject target = mDetailsController.getDataObject();
        if (blurBigPicture) {
            pictureUrlToUse = target.picture_big_url();
        } else {
            pictureUrlToUse = target.picture_url();
        }
        return pictureUrlToUse;
    }

    // Held here: the fragment keeps its life cycle observers only weakly.
    private MediaPlayerController mMediaPlayerController;

    /**
     * Init the media player
     */
    private void initMediaPlayer() {
        // getView() is already set by the time onViewCreated runs, so the player controller gets
        // the inflated layout.
        mMediaPlayerController = new MediaPlayerControllerImpl(getView(), getActivity());
        addLifeCycleObserver(mMediaPlayerController);
    }


    @Override
    public CharSequence getTitle() {
        return super.getTitle();
    }

    /**
     * Set the action bar title alpha
     *
     * @param alpha The alpha to use
     */
    private void setActionBarTitleAlpha(final float alpha) {

        // Ignored unless action bar transparency is enabled, so a normal action bar keeps its own
        // title.
        if(isActionBarTransparencyEnabled()){
            // set the text alpha
            CharSequence title = super.getTitle();
            if (title != null) {
                final int style = getResources().getInteger(R.integer.actionbar_textStyle);
                SpannableStringBuilder ssb = CustomFont.getInstance(getApplicationContext())
                        .applyFont(title, style);

                int color = Theme.getColor(getApplicationContext(), R.color.actionbar_textColor);
                AlphaForegroundColorSpan alphaForegroundColorSpan = new AlphaForegroundColorSpan(color);
                alphaForegroundColorSpan.setAlpha(alpha);
                // A single color span covers the whole title, so one alpha from 0 to 1 fades all
                // of it while the custom font stays applied.
                ssb.setSpan(alphaForegroundColorSpan, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                final ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(ssb);
                }
            }
        }
    }

    /**
     * Get the minimum header scroll
     *
     * @return The minimum scroll
     */
    private int getMinScroll() {
        // Returns the most negative translation the header may take. Example: header 600px,
        // transparency on, action bar 168px, tab strip visible with 48dp = 144px gives -600 + 168
        // + 144 = -288. The header then slides up by 288px and leaves 312px visible, the action
        // bar height plus the strip.
        final ActionBar actionBar = getActionBar();
        final int actionBarOffset = actionBar == null ? 0 : actionBar.getHeight();

        int minScroll = -mHeaderInitialHeight + (isActionBarTransparencyEnabled() ? actionBarOffset : 0);

        // The strip is hidden when there are fewer than two tabs, and then no room is kept for it.
        if (mTabStrip.isShown()) {
            // add the tab strip only if visible
            minScroll += Util.dpToPixel(48);
        }

        return minScroll;
    }

    /**
     * Reset the top scroll view
     */
    private void resetFirstTabScroll() {
        // Back on the first tab, a collapsed header is reopened only when that tab cannot scroll,
        // because such a view gives no way to pull the header down again. A scrollable first tab
        // keeps the header where adjustFirstTabScroll left it.
        final View firstTab = mTabController.getTabViewFromCache(0);
        if (firstTab instanceof AzimovScrollView) {
            final AzimovScrollView scrollView = (AzimovScrollView) firstTab;
            if (!scrollView.canScroll() && mHeader.getTranslationY() < 0) {
                mHeader.animate().translationY(0.0f).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
                mHeaderContent.animate().alpha(1.0f).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();

                setActionBarTitleAlpha(0f);
            }
        }
    }

    /**
     * Reset the scroll
     */
    private void resetScroll() {
        // Called after initTabs from the pre-draw listener. If the pager opened on a later tab,
        // the header collapses at once, with no animation, and the first tab is scrolled to match.
        if (mSectionPager != null && mSectionPager.getCurrentItem() > 0) {
            mHeader.setTranslationY(getMinScroll());
            mHeaderContent.setAlpha(0.0f);
            adjustFirstTabScroll();

            setActionBarTitleAlpha(1f);
        }
    }

    /**
     * Init background
     */
    private void initBackground() {
        // Posted even when already on the main thread, so the background changes after the current
        // main-thread task has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Reflect.setViewBackgroundDrawable(
                    mBaseView, Theme.DrawableBuilder.with(Controller.getContext()).res(
                        R.color.details_bg).build());
            }
        });
    }

    /**
     * Init the menu
     */
    private void initMenu() {
        // onStart and onStop use mShareController without a null check; this runs in
        // onViewCreated, which comes before onStart.
        mShareController = new ShareControllerImpl(mDetailsController.getDataObject());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Both controllers are null after onDestroy, so a late menu rebuild adds only the base
        // items.
        if (mShareController != null) {
            mShareController.createMenu(menu, inflater);
        }

        if (mDetailsController != null) {
            mDetailsController.createMenu(menu);
        }
    }

    /**
     * Init the tabs
     */
    private synchronized void initTabs() {
        // update all caps mode from theme settings
        mTabStrip.setAllCaps(Theme.GetDimension.with(getApplicationContext()).res(R.integer.sliding_tab_event_textUppercase).getDimensionInt() == 1);

        // The adapter fixes its page count when it is built, so a new adapter is made on every
        // call to pick up the current number of tabs.
        mTabPagerAdapter = getPagerAdapter();
        mSectionPager.setAdapter(mTabPagerAdapter);

        // With fewer than two pages the strip is hidden and never bound to the pager, so no page
        // listener is installed either.
        if (mSectionPager.getAdapter().getCount() < 2) {
            mTabStrip.setVisibility(View.GONE);
        }
        else {
            PagerStripUtil.stylePagerSlidingStrip(mTabStrip, "details_");
            mTabStrip.setViewPager(mSectionPager);
            mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Leaving the first tab collapses the header, because only the first tab
                    // drives the header position through scroll events.
                    if (position > 0) {
                        scrollToMin();
                    }
                    else {
                        resetFirstTabScroll();
                    }

                    mTabController.onTabSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        mTabStrip.setShouldExpand(true);

        // check the current tab to initialize
        final String tab = getNav().getTab();
        int position = 0;

        if (!TextUtils.isEmpty(tab) && TextUtils.isDigitsOnly(tab)) {
            position = mTabController.getPositionByTabSerial(tab);
        }

        // set the current item
        if (position > 0) {
            // Moving to a later page goes through the pager. For position 0, the pager's starting
            // page, the tab controller is told directly.
            mSectionPager.setCurrentItem(position);
        }
        else {
            mTabController.onTabSelected(0);
        }
    }

    /**
     * Scroll to the minimal scroll
     */
    private void scrollToMin() {
        // Collapses over 300ms and fades out the header content; the first tab is scrolled to
        // match, so it lines up with the header when the user returns.
        mHeader.animate().translationY(getMinScroll()).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
        mHeaderContent.animate().alpha(0).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();

        adjustFirstTabScroll();
        setActionBarTitleAlpha(1f);
    }

    /**
     * If we have a top scroll view, adjust its scroll
     */
    private void adjustFirstTabScroll() {
        final View firstTab = mTabController.getTabViewFromCache(0);
        if (firstTab instanceof AzimovScrollView) {
            final AzimovScrollView scrollView = (AzimovScrollView) firstTab;
            // The scroll is the inverse of onScrollChanged's mapping, translation = -scrollY.
            // Example: minScroll -288 scrolls the first tab to y 288, which keeps the header fully
            // collapsed.
            scrollView.scrollTo(scrollView.getScrollX(), -getMinScroll());
        }
    }

    /**
     * Get the pager adapter
     *
     * @return The pager adapter
     */
    private PagerAdapter getPagerAdapter() {
        return new DetailsPager();
    }

    @Override
    public WeakReference<Fragment> getFragment() {
        // Makes a new weak reference on every call, so callers do not keep the fragment alive.
        return new WeakReference<Fragment>(this);
    }

    @Override
    public IBinder getWindowToken() {
        final View baseView = getView();
        // Null before the view is created or after it is destroyed.
        return baseView == null ? null : baseView.getWindowToken();
    }

    @Override
    public BottomBarView getBottomBar() {
        return BottomBarUtil.getBottomBar(getView(), R.id.bbv_bottom_bar);
    }

    @Override
    public void showBottomBar(boolean show) {
        getBottomBar().setVisibility(View.VISIBLE);
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.SLAVE;
    }

    /**
     * Called when the scroll y changes
     *
     * @param onScrollChangeEvent The event
     */
    @Subscribe
    public void onScrollChanged(OnDetailListScrollEvent onScrollChangeEvent) {
        // Only the first tab moves the header, and not while the keyboard is open. Example with
        // minScroll -288: scrollY 144 gives translation -144 and ratio 0.5, so content alpha is
        // 0.5 and title alpha clamp(2.5 - 4) = 0. The title starts to appear at ratio 0.8 and is
        // fully shown at 1, scrollY 288. A negative scrollY clamps to translation 0.
        if (mSectionPager.getCurrentItem() == 0 && !mKeyboardIsVisible) {
            final int minScroll = getMinScroll();
            final int translationY = MathUtil.clamp(-onScrollChangeEvent.getScrollY(), minScroll, 0);
            mHeader.setTranslationY(translationY);

            float ratio = MathUtil.clamp(mHeader.getTranslationY() / minScroll, 0f, 1f);
            mHeaderContent.setAlpha(1f - ratio);

            setActionBarTitleAlpha(MathUtil.clamp(5f * ratio - 4f, 0f, 1f));
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // camera permission for taking a photo
        if (requestCode == DangerousPermissionHelper.PERMISSION_REQUEST_CAMERA) {
            if (mCameraPermissionHelper.isPermissionRequestGranted(grantResults)) {
                openCameraIntent();
            } else {
                mCameraPermissionHelper.showPermissionWarning(getActivity(), requestCode);
            }
        }
        // storage permission for picking from the gallery
        else if (requestCode == DangerousPermissionHelper.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE) {
            if (mStoragePermissionHelper.isPermissionRequestGranted(grantResults)) {
                openGalleryIntent();
            } else {
                mStoragePermissionHelper.showPermissionWarning(getActivity(), requestCode);
            }
        }
        // storage permission for saving a camera photo
        else if(requestCode == DangerousPermissionHelper.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if(!mStoragePermissionHelper.isPermissionRequestGranted(grantResults)) {
                mStoragePermissionHelper.showPermissionWarning(getActivity(), requestCode);
            }
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For this request code the result code is the option the user chose in the header's
        // picture options, not a success flag.
        if (requestCode == REQUEST_PROFILE_PICTURE) {

            // pick from gallery
            if (resultCode == HeaderSectionImpl.RESULT_GALLERY) {
                if(mStoragePermissionHelper.isPermissionEnabledByUser()){
                    openGalleryIntent();
                }
                else {
                    mStoragePermissionHelper.requestPermission(R.string.error_message_gallery_storage, this, DangerousPermissionHelper.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
                }
            }
            // take a photo
            else if (resultCode == HeaderSectionImpl.RESULT_CAMERA) {
                if(mCameraPermissionHelper.isPermissionEnabledByUser()) {
                    openCameraIntent();
                } else {
                    mCameraPermissionHelper.requestPermission(R.string.error_message_camera_take_photo, this, DangerousPermissionHelper.PERMISSION_REQUEST_CAMERA);
                    // A camera request without permission asks for both the camera and the storage
                    // permission; only the camera result opens the camera.
                    mStoragePermissionHelper.requestPermission(R.string.error_message_camera_storage, this, DangerousPermissionHelper.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }
            // import from a social network
            else if (resultCode == 9453 && data != null) {

                String source = data.getType();

                try {
                    // The intent type names a SocialNetwork constant in any letter case: "xyz"
                    // becomes "XYZ". A null type becomes "", which valueOf rejects; the
                    // IllegalArgumentException is caught and logged, and no dialog is shown.
                    SocialNetwork networkToImport = SocialNetwork.valueOf(source == null ? "" : source.toUpperCase(Locale.US));
                    final DialogFragment dialog = DialogController.showLoadingDialog();
                    AttendeeApi.getInstance().importPhoto(getActivity(), networkToImport, new OnFinishListener() {
                        @Override
                        public void onFinish(Boolean success) {
                            // A null success counts as failure; the loading dialog is dismissed in
                            // both cases.
                            if (success != null && success) {
                                AlertUtil.getPopupAlert().text(R.string.change_photo_import_success).show();
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
                catch(IllegalArgumentException ex){
                    Log.e(this, "Invalid source", ex);
                }
            }
            // remove the photo
            else if(resultCode == HeaderSectionImpl.RESULT_REMOVE) {

                if(NetworkUtil.isInternetConnected()){
                    // The header picture is cleared at once, before the server call completes.
                    HeaderSectionImpl headerSection = mDetailsController.getHeaderSection();
                    if(headerSection != null){
                        headerSection.clearMainPicture();
                    }
                    AttendeeApi.getInstance().removePhoto(new OnFinishListener() {
                        @Override
                        public void onFinish(Boolean success) {
                            // On success the stored picture URLs are set to empty strings, so
                            // later readers of these preferences find no picture.
                            if(success){
                                //Remove picture urls from preferences
                                Sync.getExtPreferences().getSharedPrefs().edit()
                                        .putString("external_user_picture_url", "")
                                        .putString("external_user_picture_big_url", "")
                                        .apply();
                            }
                            // The alert is posted to the UI thread because onFinish may run on
                            // another thread.
                            Util.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(success){
                                        AlertUtil.getPopupAlert().text(R.string.change_photo_remove_success).show();
                                    }
                                }
                            });
                        }
                    });
                }
                else {
                    // If there is no internet, tell the user
                    AlertUtil.getPopupAlert().text(R.string.error_no_internet).show();
                }
            }
        }

        // Started for every result, including the profile options above; it does work only for
        // gallery and camera results, and decoding and saving stay off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
            if (requestCode == REQUEST_CODE_GALLERY && data != null) {
                Uri selectedImage = data.getData();
                // If the URI maps to a file path, the file is decoded. Otherwise the image is
                // decoded from the URI and saved to a new file when write permission is held, so
                // the upload has a path.
                mPicturePath = ImageUtil.getGalleryPath(selectedImage);

                if (mPicturePath != null){
                    mUploadBitmap = ImageUtil.decodeBitmapAtScreenSize(new File(mPicturePath));
                }
                else {
                    mUploadBitmap = ImageUtil.decodeBitmapAtScreenSize(selectedImage);
                    if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        mStoragePermissionHelper.showPermissionWarning(getActivity(), requestCode);
                    }
                    else {
                        mPicturePath = ImageUtil.saveBitmapToPath(mUploadBitmap);
                    }
                }

                if(mUploadBitmap != null){
                    sendAnalyticEvent(new GenericAnalyticEvent(getNav(), "Picked PSN Post Image", "from library"));
                }
                // Called even when decoding failed; updateLoadProfileImage does nothing for a null
                // bitmap.
                updateLoadProfileImage();
            }
            else if (requestCode == REQUEST_CODE_IMAGE && resultCode == Activity.RESULT_OK && mTempImage != null) {
                    try {
                        mUploadBitmap = ImageUtil.decodeBitmapAtScreenSize(mTempImage);
                        // Portrait shots are made square with rounded corners; a 1080x1920 image
                        // is squared, while a 1920x1080 one is kept as it is.
                        if (mUploadBitmap != null && mUploadBitmap.getHeight() > mUploadBitmap.getWidth()) {
                            mUploadBitmap = ImageUtil.squareImageWithRoundCorners(mUploadBitmap);
                        }
                        mPicturePath = mTempImage.getPath();
                        updateLoadProfileImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Open gallery intent for getting picture from gallery
     */
    private void openGalleryIntent() {
        // create Intent to pick an image and return control to the calling application
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The pick result arrives in onActivityResult with REQUEST_CODE_GALLERY and is handled on
        // the background thread there.
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * Open camera intent for capturing profile picture
     */
    private void openCameraIntent() {
        // create Intent to take a picture and return control to the calling application
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The temp file lives in a profile subfolder of the app cache, named by a string resource;
        // a failed mkdirs shows an alert instead.
        boolean hasFolder = false;

        File appCacheDir = getContext().getCacheDir();
        if (appCacheDir != null) {
            appCacheDir = new File(appCacheDir, getString(R.string.cache_profile));

            if (!appCacheDir.exists()) {
                if (appCacheDir.mkdirs()) {
                    hasFolder = true;
                }
                else {
                    AlertUtil.getPopupAlert().text(R.string.error_message_camera_storage).show();
                }
            }
            else {
                hasFolder = true;
            }
        }

        if (hasFolder) {
            try {
                // createTempFile adds a unique part between prefix and suffix, so repeated
                // captures do not overwrite each other.
                mTempImage = File.createTempFile("temp_user_profile", ".jpg", appCacheDir);
            }
            catch (IOException e) {
                Log.e(TAG, "openCameraIntent", e);
                AlertUtil.getPopupAlert().text(R.string.error_creating_picture).show();
            }
        }

        // The camera is only launched when a temp file is set, because the REQUEST_CODE_IMAGE
        // result is read from mTempImage.
        if (mTempImage != null) {
            // EXTRA_OUTPUT tells the camera app to write the full image to this URI rather than
            // return a thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getUriForAppFile(Controller.getContext(), mTempImage));
            startActivityForResult(intent, REQUEST_CODE_IMAGE);
        }
    }

    /**
     * Update profile image on the server
     */
    private void updateLoadProfileImage() {
        // The decoded picture is shown in the header at once, then the file at mPicturePath is
        // uploaded.
        if (mUploadBitmap != null) {
            setTempHeaderPicture(mUploadBitmap);
            AttendeeApi.getInstance().importPhoto(mPicturePath, new OnFinishListener() {
                @Override
                public void onFinish(Boolean success) {
                    if (getActivity() != null) {
                        if (success != null && success) {
                            // After a successful upload the camera temp file is deleted and
                            // cleared, so onSaveInstanceState no longer saves its path. A gallery
                            // upload leaves mTempImage untouched.
                            if (mTempImage != null) {
                                mTempImage.delete();
                                mTempImage = null;
                            }
                        }
                        else {
                            //Show dialog if something bad happened
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.attendee_saving_failed)
                                    .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Set picture on main thread
     * @param bitmap The picture to show in the header
     */
    private void setTempHeaderPicture(final Bitmap bitmap) {
        // Header changes must happen on the main thread. After onDestroy the controller is null,
        // so a RefreshDetailSections event is posted instead.
        final Runnable setPicture = new Runnable() {
            @Override
            public void run() {
                if(mDetailsController == null) {
                    BusProvider.post(new RefreshDetailSections());
                } else {
                    HeaderSectionImpl headerSection = mDetailsController.getHeaderSection();
                    if (headerSection != null) {
                        headerSection.setTempMainPicture(bitmap);
                    }
                }
            }
        };

        //If isn't on main thread, run on main thread
        if(Looper.myLooper()!= Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(setPicture);
        } else {
            setPicture.run();
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Bus events reach this fragment only while it is resumed; onPause unregisters it.
        BusProvider.register(this);
        // The flag is static, so it is shared by every instance; the first one to resume reloads
        // its sections and clears it for all.
        if (sReloadFlag) {

            refreshSections();
            sReloadFlag = false;
        }
        initKeyboardListener(getView());
    }

    @Subscribe
    public void refreshSections(RefreshDetailSections refresh) {
        refreshSections();
    }

    /**
     * Refresh the sections on profile update
     */
    @Subscribe
    public void onAttendeeProfileUpdate(AttendeeApi.OnAttendeeProfileUpdated update) {
        // Only the profile shown here reacts, when its serial matches the attendee the API holds
        // as current.
        if (getNav().getIntSerial() == AttendeeApi.getInstance().getCurrentAttendeeId()) {
            refreshSections();
        }
    }

    /**
     * Refresh the sections
     */
    private synchronized void refreshSections() {
        // Reindexing must follow the reload so the tab controller sees the new sections. This runs
        // on the thread that posted the event.
        mDetailsController.reloadSections();
        mTabController.indexSections(mDetailsController.getSections());
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so no bus event reaches the fragment while it pauses.
        BusProvider.unregister(this);
        super.onPause();

        if (mKeyboardListener != null) {
            mKeyboardListener.removeListener();
        }
    }

    @Override
    public void onDestroy() {
        // The pre-draw listener is still attached if the header never drew, for example when
        // leaving during loading.
        if (mHeader != null && mHeader.getViewTreeObserver() != null) {
            mHeader.getViewTreeObserver().removeOnPreDrawListener(mHeaderPreDraw);
        }

        if (mDetailsController != null) {
            mDetailsController.onDestroy();
        }

        if (mTabController != null) {
            mTabController.onDestroy();
        }

        // Nulled only after their own onDestroy calls. Code that still runs later, such as the
        // loading thread and setTempHeaderPicture, checks for null.
        mDetailsController = null;
        mTabController = null;
        mShareController = null;
        mTabPagerAdapter = null;
        mKeyboardListener = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // set the action bar transparency
        if(isActionBarTransparencyEnabled()){
            // Switches the activity's action bar to transparent overlay mode so the header can
            // show beneath it.
            getDualPanelActivity().enableTransparentOverlayActionBar();
        }

        mShareController.onStart(getActivity());
    }

    @Override
    public void onStop() {
        mShareController.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path outlives process death while the camera app is open. onCreate restores it, so
        // the REQUEST_CODE_IMAGE result can still find the photo.
        if (mTempImage != null) {
            outState.putString(STATE_TEMP_IMAGE_PATH, mTempImage.getPath());
        }
    }


    /**
     * Pager adapter
     */
    private class DetailsPager extends PagerAdapter {

        /**
         * Counts the number of items
         */
        int mCount = 0;

        /**
         * DetailsPager Constructor
         */
        public DetailsPager() {
            // The count is read once here, so changing the number of tabs needs a new adapter from
            // initTabs; after onDestroy it stays 0.
            if (mTabController != null) {
                mCount = mTabController.getNumberOfTabs();
            }
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return mTabController.getTabName(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page 0 gets the full header height. Later pages get only the collapsed header's
            // visible height, minScroll plus the initial height: with minScroll -288 and header
            // 600px that is 312px.
            final int dummyHeaderHeight;
            if (position == 0) {
                dummyHeaderHeight = mHeaderInitialHeight;
            }
            else {
                dummyHeaderHeight = getMinScroll() + mHeaderInitialHeight;
            }

            final View tabView = mTabController.getTabViewFor(position, dummyHeaderHeight);

            if (position == 0) {
                // Syncs the header with page 0's current scroll right away; a fresh view at
                // scrollY 0 shows the header fully expanded.
                onScrollChanged(new OnDetailListScrollEvent(tabView.getScrollY()));
            }

            container.addView(tabView);

            return tabView;
        }
    }
}
