/*
 * Drives the activity's two drawers: a left navigation menu built from the navigation tabs, and a
 * right drawer whose fragment comes from the AzimovFragment currently shown. The constructor sets
 * up the action bar, a back-stack listener and an Otto bus subscription, then builds the menu.
 * Login, logout and new-database events rebuild the menu, while push and attendee-db events only
 * refresh the views of existing items. Opening and closing the left drawer swaps the action bar
 * between an "open" custom view with a themed logo and the normal title and logo, and restarts or
 * rewinds an optional GIF. Right drawer lock modes are set in posted runnables, so they take
 * effect in posting order after layout.
 */
package com.selbero.azimov.controllers;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.INFO;
import com.pritelor.core.model.Product;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.DrawerController;
import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.multievent.MultiEventPicker;
import com.selbero.azimov.otto.DrawerOpenRequest;
import com.selbero.azimov.otto.PushStatusChanged;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Implementation of a drawer base class used to encapsulate common drawer code
 */
public class DrawerControllerImpl implements DrawerController {

    /**
     * Tag used when the right drawer fragment is committed, so setRightDrawer can find and remove
     * it when the next fragment offers no drawer.
     */
    private static final String TAG_RIGHT_DRAWER = "right_drawer";

    /**
     * Created in initDrawerListener; it handles the home button and forwards left drawer open and
     * close callbacks into this class.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private ViewGroup mLeftDrawer;
    private DualPanelActivity mActivity;
    private DrawerLayout mDrawerLayout;
    /**
     * Set only when the side menu animation is configured and the layout has the view; every use
     * checks it for null.
     */
    @Nullable
    private GifImageView mGivAnimation;
    /**
     * Together with mPinnedMenuItems, replaced on each initDrawerItems run; refreshMenuItems only
     * refreshes the views of whatever these lists hold.
     */
    private List<MenuItemInterface> mNonPinnedMenuItems = new ArrayList<>();
    private List<MenuItemInterface> mPinnedMenuItems = new ArrayList<>();
    /**
     * Vertical offset reapplied to the drawer's scroll view after every menu rebuild.
     */
    private final int mScrollPosition;
    /**
     * Nav from the activity's launch extras; each created menu item receives it through
     * setSelected to mark the current screen.
     */
    private final Nav mCurrentNav;

    /**
     * Called after the left drawer finishes closing and by onReplaceFragment when the left drawer
     * is not open; those paths call it without a null check.
     */
    private OnCloseListener mCloseListener;

    /**
     * Sets up the drawer state for the activity; the scroll position is kept so each menu rebuild
     * can restore the offset.
     */
    public DrawerControllerImpl(DualPanelActivity activity, int scrollPosition) {
        mActivity = activity;
        mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        ActionBar actionbar = mActivity.getSupportActionBar();
        // The support action bar may be missing, in which case the up button setup and the custom
        // view are skipped.
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mLeftDrawer = (ViewGroup) mActivity.findViewById(R.id.left_drawer);
        mScrollPosition = scrollPosition;
        mCurrentNav = activity.getInfoFromExtras().getNav();

        // Each back stack push or pop works out the right drawer again from the fragment now on
        // screen.
        mActivity.getSupportFragmentManager().addOnBackStackChangedListener(
            new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateRightDrawer();
            }
        });

        // The right drawer starts locked closed; setRightDrawer unlocks it only when a fragment
        // provides a drawer.
        closeRightDrawer();

        BusProvider.register(this);
        // Creates the toggle and attaches it as a drawer listener before the menu and action bar
        // views are built.
        initDrawerListener();
        populateMenuDrawer();
        setDrawerBackground();
        setActionBarCustomView(actionbar);
        initSearchImage();

        // Posted so the check runs after layout; if the left drawer is already open, the
        // open-state action bar and animation setup is applied right away.
        mDrawerLayout.post(new Runnable() {
            public void run() {
                if (isDrawerOpen(Gravity.LEFT)) {
                    onDrawerOpen();
                }
            }
        });
        enableAd();
        enableAnimation();
    }


    /**
     * Runs only when search in the side menu is enabled. A themed icon replaces the layout image
     * only if the theme supplies one, and a click posts a Nav to "/search" through
     * ReplaceInfoUtil.
     */
    private void initSearchImage() {

        if (CONFIG.showSideMenuSearch()) {

            ImageView imageView = (ImageView) mActivity.findViewById(R.id.iv_search);
            if (imageView != null) {
                Drawable drawable = Theme.getDrawable("side_menu_search", true);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReplaceInfoUtil.post(new Nav("/search"));
                    }
                });
            }
        }
    }

    /**
     * The ad image and its visibility are set only when the config has a side menu ad and the
     * layout contains the view.
     */
    private void enableAd() {
        if (CONFIG.hasSideMenuAd()) {
            ImageView adView = (ImageView) mActivity.findViewById(R.id.img_ad);
            if (adView != null) {
                adView.setImageResource(R.drawable.side_menu_ad);
                adView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decodes the GIF, then rewinds and stops it so it rests on its first frame until onDrawerOpen
     * resets it.
     */
    private void enableAnimation() {

        if (CONFIG.showSideMenuAnimation()) {

            mGivAnimation = (GifImageView) mActivity.findViewById(R.id.giv_animation);
            if (mGivAnimation != null) {
                try {
                    GifDrawable gifFromResource = new pl.droidsonroids.gif.GifDrawable(
                            mActivity.getResources(), R.drawable.side_menu_animation);
                    gifFromResource.setLoopCount(0);
                    gifFromResource.seekTo(0);
                    gifFromResource.stop();

                    mGivAnimation.setImageDrawable(gifFromResource);
                } catch (IOException e) {
                    // If decoding throws, the resource is set as a plain image, so later
                    // GifDrawable instanceof checks fail and the image stays static.
                    mGivAnimation.setImageResource(R.drawable.side_menu_animation);
                }

                mGivAnimation.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates the "open" action bar layout to fill the bar, aligned left; onDrawerOpen shows it
     * by enabling custom display.
     */
    private void setActionBarCustomView(@Nullable ActionBar actionBar) {

        if (actionBar != null) {
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);

            View v = LayoutInflater.from(mActivity).inflate(R.layout.actionbar_open, null);
            actionBar.setCustomView(v, lp);
        }
    }

    /**
     * update the right drawer
     */
    public void updateRightDrawer() {
        // close drawer when switching between tabs
        closeRightDrawer();

        // get primary fragment
        Fragment primaryFragment = mActivity.getFragmentBySide(Side.left);

        // In dual-pane mode the left-side fragment provides the right drawer. Otherwise, including
        // when no left fragment exists, the right-side fragment is asked. If neither exists, the
        // drawer stays locked closed by the call above.
        if (primaryFragment != null && mActivity.isDualPane()) {
            setRightDrawer(primaryFragment);
        } else {
            // get secondary fragment
            Fragment secondaryFragment = mActivity.getFragmentBySide(Side.right);
            if (secondaryFragment != null) {
                setRightDrawer(secondaryFragment);
            }
        }
    }

    /**
     * If the left menu is open it is only closed, and onDrawerCompletelyClosed later calls the
     * close listener when an action bar exists; otherwise the listener is called at once.
     */
    @Override
    public void onReplaceFragment() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mCloseListener.onClose();
        }
    }

    @Override
    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    /**
     * Unlike the no-argument version, this does not lock the drawer first; a null info or a null
     * replacement leaves the current drawer as it is.
     */
    @Override
    public void updateRightDrawer(ReplaceInfo info) {
        // verify we have valid replace info
        if (info != null) {

            // get the replacement fragment
            Fragment replaceFragment = info.getReplacement();

            // verify we were able to get the fragment
            if (replaceFragment != null) {
                setRightDrawer(replaceFragment);
            }
        }
    }

    /**
     * Set the right drawer moved off screen or go away
     *
     * @param fragment Fragment to attempt to set as the right drawer
     */
    private void setRightDrawer(Fragment fragment) {
        // check for a valid rightDrawer
        if (fragment instanceof AzimovFragment) {
            // Fragments that are not AzimovFragment are ignored, leaving any existing right drawer
            // and its lock mode unchanged.
            AzimovFragment frag = (AzimovFragment) fragment;
            Fragment rightDrawer = frag.getRightDrawer();

            if (rightDrawer != null) { // only set it there drawer is not null
                FragmentTransaction trans = mActivity.getSupportFragmentManager().beginTransaction();
                // Replacing under the fixed tag keeps at most one right drawer fragment in the
                // container.
                trans.replace(R.id.right_drawer, rightDrawer, TAG_RIGHT_DRAWER);
                trans.commit();

                // Posted after the lock-closed runnable that closeRightDrawer queued on the same
                // view, so the unlock runs later and wins.
                mDrawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
                    }
                });
            } else { // remove any existing drawer
                // Removes the previous drawer fragment; the drawer stays locked closed from
                // closeRightDrawer.
                Fragment oldRightDrawer = mActivity.getSupportFragmentManager().findFragmentByTag(TAG_RIGHT_DRAWER);
                if (oldRightDrawer != null) {
                    mActivity.getSupportFragmentManager().beginTransaction().remove(oldRightDrawer).commit();
                }
            }
        }
    }

    /**
     * Chooses close or open from the request type. Example: toggle on the left gravity while that
     * drawer is open gives close = true, so it closes. The default of true means any other type
     * closes.
     */
    @Subscribe
    public void onDrawerOpenRequest(final DrawerOpenRequest openRequest) {

        boolean close = true;
        switch (openRequest.requestType) {
            case open:
                close = false;
                break;
            case close:
                close = true;
                break;
            case toggle:
                close = mDrawerLayout.isDrawerOpen(openRequest.gravity);
                break;
        }

        if (close) {
            mDrawerLayout.closeDrawer(openRequest.gravity);
        } else {
            mDrawerLayout.openDrawer(openRequest.gravity);
        }

        // apply the requested lock mode after the drawer state change
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // A lock request sets LOCKED_CLOSED for that gravity; otherwise the gravity is
                // unlocked.
                if (openRequest.lock) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                            openRequest.gravity);
                } else {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, openRequest.gravity);
                }
            }
        });
    }

    /**
     * A push status change only refreshes the existing item views; the item lists are not rebuilt.
     */
    @Subscribe
    public void onPushReceived(PushStatusChanged received) {
        refreshMenuItems();
    }

    /**
     * As with push events, only the current item views are refreshed.
     */
    @Subscribe
    public void onAttendeeDBReady(AttendeeApi.OnAttendeeDbReady ready) {
        refreshMenuItems();
    }

    /**
     * Logout rebuilds the whole menu, both sections and the event row, from the current tabs.
     */
    @Subscribe
    public void onLogout(AttendeeApi.OnAttendeeLogout logout) {
        populateMenuDrawer();
    }

    /**
     * Login triggers the same full rebuild as logout.
     */
    @Subscribe
    public void onLogin(AttendeeApi.OnAttendeeLogin login) {
        populateMenuDrawer();
    }

    /**
     * Refresh all Menu items
     */
    private void refreshMenuItems() {
        // loop through menu items and refresh views
        for (MenuItemInterface item : mPinnedMenuItems) {
            item.refreshView();
        }

        for (MenuItemInterface item : mNonPinnedMenuItems) {
            item.refreshView();
        }
    }

    /**
     * A newly opened database rebuilds the menu from the tabs it provides.
     */
    @Subscribe
    public void onDatabaseReady(Model.OnNewDatabaseOpen ready) {
        populateMenuDrawer();
    }

    /**
     * Uses the application context from Controller instead of the activity to build the background
     * drawable.
     */
    private void setDrawerBackground() {
        Drawable menuDrawerBgDrawable = Theme.DrawableBuilder.with(Controller.getContext())
                .res(R.color.menudrawer_bg).build();

        Reflect.setViewBackgroundDrawable(mLeftDrawer, menuDrawerBgDrawable);
    }

    /**
     * Colors are read once per rebuild; the event row uses its own text color, separate from the
     * item color.
     */
    private void populateMenuDrawer() {
        int drawerTextColor = Theme.getColor(mActivity, R.color.menudrawer_textColor);
        int drawerPidTextColor = Theme.getColor(mActivity, R.color.menudrawer_pid_textColor);

        initDrawerMultieventGuide(drawerPidTextColor);
        initDrawerItems(drawerTextColor);
    }

    private void initDrawerItems(int drawerTextColor) {
        // Both lists come from the same tab list, and isSectionPinned places each tab in exactly
        // one of them.
        ArrayList<NavigationItem> tabs = NavigationTabs.getInstance(mActivity).getTabs();

        float textSize = Theme.getDimensionSp("menudrawer_textSize", R.dimen.menudrawer_textSize);
        // An integer resource used as a flag; setDisplayStyles treats only 1 as uppercase.
        int uppercase = Theme.getDimensionIntRes("menudrawer_textUppercase", R.integer.menudrawer_textUppercase);

        // create all the non pinned menu items
        mNonPinnedMenuItems = createNonPinnedMenuItems(tabs, textSize, drawerTextColor,
                uppercase);

        // create all the pinned items
        mPinnedMenuItems = createPinnedMenuItems(tabs, textSize, drawerTextColor,
                uppercase);

        // Views are attached only after both lists exist, and the scroll offset is restored after
        // the views are added.
        createNonPinnedSection();
        createPinnedSection();
        scrollToLastPosition();
    }

    private void scrollToLastPosition() {
        // The scroll view is looked up in the whole activity, not inside mLeftDrawer.
        final View scrollView = mActivity.findViewById(R.id.scroll_view);

        // Need to run it in post because it's updated after it's created
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, mScrollPosition);
            }
        });
    }

    /**
     * The container is cleared first so repeated rebuilds don't add duplicate views.
     */
    private void createPinnedSection() {
        // Set up pinned section
        ViewGroup pinnedSection = (ViewGroup) mLeftDrawer.findViewById(R.id.pinned_section);
        pinnedSection.removeAllViews();

        for (MenuItemInterface item : mPinnedMenuItems) {
            View pinnedView = item.getView();
            pinnedSection.addView(pinnedView);
        }

        // The pinned background is set only when at least one pinned item exists; with none, the
        // section keeps whatever background it had.
        if (mPinnedMenuItems.size() > 0) {
            Drawable menuDrawerPinnedBgDrawable = Theme.DrawableBuilder.with(mActivity)
                    .res(R.color.menudrawer_pinned_bg).build();
            Reflect.setViewBackgroundDrawable(pinnedSection, menuDrawerPinnedBgDrawable);
        }
    }

    private List<MenuItemInterface> createPinnedMenuItems(
            ArrayList<NavigationItem> tabs, float textSize, int drawerTextColor, int uppercase) {

        List<MenuItemInterface> pinnedItems = new ArrayList<MenuItemInterface>();

        for (NavigationItem tab : tabs) {

            // Pinned tabs never get section headers, unlike the non-pinned list.
            if (tab.isSectionPinned()) {

                MenuItemInterface menuItem = Product.getInstance()
                        .getMenuItemFactory()
                        .getMenuItemFromTab(tab);

                setDisplayStyles(textSize, drawerTextColor, uppercase, menuItem);
                pinnedItems.add(menuItem);

                // callout the selected menu item
                menuItem.setSelected(mCurrentNav);
            }
        }

        return pinnedItems;
    }

    /**
     * Applies case, size and color to one item; any uppercase value other than 1 turns uppercase
     * off. The returned item is ignored by the callers.
     */
    private MenuItemInterface setDisplayStyles(float textSize, int drawerTextColor, int uppercase, MenuItemInterface item) {
        item.setUpperCase(uppercase == 1);
        item.setTextSize(textSize);
        item.setTextColor(drawerTextColor);

        return item;
    }

    private List<MenuItemInterface> createNonPinnedMenuItems(
            ArrayList<NavigationItem> tabs, float textSize, int drawerTextColor, int uppercase) {

        List<MenuItemInterface> nonPinnedItems = new ArrayList<MenuItemInterface>();

        // The header color may be null; then headers keep the factory's default color and case,
        // and only the header text size is applied.
        Integer headerTextColor = Theme.GetColor.with(mActivity).res(R.color.menudrawer_header_textColor)
                .getColor();

        float headerTextSize = Theme.getDimensionSp("menudrawer_header_textSize", R.dimen.menudrawer_header_textSize);
        int headerUppercase = Theme.getDimensionIntRes("menudrawer_header_textUppercase",
                R.integer.menudrawer_header_textUppercase);


        // A header goes before a non-pinned tab when it is first in the list or its section serial
        // differs from the tab just before it in the full list, pinned or not. Example: non-pinned
        // serials [1,1,2] get headers at index 0 and 2. An empty section name suppresses the
        // header.
        for (int i = 0; i < tabs.size(); i++) {

            NavigationItem currentTab = tabs.get(i);

            if (!currentTab.isSectionPinned()) {
                NavigationItem previousTab = null;
                if (i > 0) {
                    previousTab = tabs.get(i - 1);
                }

                boolean headerNeeded = false;
                if (previousTab == null) {
                    headerNeeded = true;
                } else {
                    if (currentTab.getSectionSerial() != previousTab.getSectionSerial()) {
                        headerNeeded = true;
                    }

                }

                if (headerNeeded && !TextUtils.isEmpty(currentTab.getSectionName())) {
                    MenuItemInterface headerItem = Product.getInstance()
                            .getMenuItemFactory()
                            .getHeaderFromTab(currentTab);

                    if (headerTextColor != null) {
                        setDisplayStyles(headerTextSize, headerTextColor, headerUppercase, headerItem);
                        headerItem.setTextColor(headerTextColor);
                    }
                    headerItem.setTextSize(headerTextSize);

                    nonPinnedItems.add(headerItem);

                }

                MenuItemInterface menuItem = Product.getInstance()
                        .getMenuItemFactory()
                        .getMenuItemFromTab(currentTab);

                // Marked selected before styling, while pinned items are styled first; both
                // receive the same current Nav.
                menuItem.setSelected(mCurrentNav);
                setDisplayStyles(textSize, drawerTextColor, uppercase, menuItem);
                nonPinnedItems.add(menuItem);
            }

        }

        return nonPinnedItems;
    }

    // Set up navigation section
    private void createNonPinnedSection() {
        // Cleared before adding so rebuilds replace the navigation rows instead of appending to
        // them.
        ViewGroup navItems = (ViewGroup) mLeftDrawer.findViewById(R.id.navigation_items_layout);
        navItems.removeAllViews();

        for (MenuItemInterface item : mNonPinnedMenuItems) {
            View navigationItemView = item.getView();
            navItems.addView(navigationItemView);
        }
    }

    /**
     * Shown only when the multi-db picker boolean resource is true; when false the row keeps its
     * layout visibility. The parameter receives the event row text color from populateMenuDrawer.
     */
    private void initDrawerMultieventGuide(int drawerTextColor) {
        View pidLayout = mActivity.findViewById(R.id.row_menudrawer_pid);

        boolean isMultiDb = mActivity.getResources().getBoolean(R.bool.CONFIG_multi_db_picker);

        if (isMultiDb) {
            pidLayout.setVisibility(View.VISIBLE);
            pidLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the event row opens the multi-event picker for switching events.
                    new MultiEventPicker(mActivity).launchPicker();
                }
            });

            Drawable d = Theme.getDrawableSelector(mActivity, R.drawable.menudrawer_home_icon);
            ImageView iv_home_icon = (ImageView) pidLayout.findViewById(R.id.menudrawer_home_icon);
            iv_home_icon.setImageDrawable(d);

            TextView tv_pid = (TextView) pidLayout.findViewById(R.id.menudrawer_pid);
            tv_pid.setTextColor(drawerTextColor);

            View divider = pidLayout.findViewById(R.id.divider);
            Reflect.setViewBackgroundDrawable(divider,
                    Theme.DrawableBuilder.with(mActivity).res(R.color.menudrawer_divider).build());


            Drawable placeholder = Theme.DrawableBuilder.with(mActivity).res(R.drawable.placeholder_generic).build();
            ImageView img = (ImageView) pidLayout.findViewById(R.id.menudrawer_pid_icon);
            // The thumbnail comes from the cached "picture_thumb" value for the current pid, with
            // a generic placeholder; when disabled the icon view is hidden.
            if (CONFIG.showSideMenuPidIcon()) {
                ImageUtil.PopulateImageView
                        .with(img, (CachePidTable.getInstance(mActivity)
                                .getStringFromPid(Model.getPid(), "picture_thumb")))
                        .placeholder(placeholder)
                        .run();
            } else {
                img.setVisibility(View.GONE);
            }

            // Same view as tv_pid above, so the event name is shown in the event row text color.
            TextView pidMenuEventName = (TextView) pidLayout.findViewById(R.id.menudrawer_pid);
            pidMenuEventName.setText(INFO.eventName());

            Drawable menuDrawerPidBg = Theme.DrawableBuilder.with(mActivity)
                    .name("menudrawer_pid_bg")
                    .res(R.color.menudrawer_pid_bg).build();
            Reflect.setViewBackgroundDrawable(pidLayout, menuDrawerPidBg);
        }
    }

    /**
     * The open and close strings serve as the toggle's accessibility descriptions.
     */
    private void initDrawerListener() {
        // set DrawerToggle for nav drawer
        mDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout,
                R.string.open, R.string.close) {
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {

                // The keyboard is hidden only when the toggle consumed the item, meaning the home
                // button changed the drawer.
                boolean retValue = super.onOptionsItemSelected(item);

                if (retValue) {
                    Util.hideKeyboard(mActivity, mLeftDrawer);
                }

                return retValue;
            }

            // The action bar and the close listener follow the left menu, not the right drawer.
            @Override
            public void onDrawerClosed(View view) {
                // Right drawer close callbacks are filtered out, so only the left menu restores
                // the action bar.
                if (view == mLeftDrawer) {
                    onDrawerCompletelyClosed();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerView == mLeftDrawer) {
                    onDrawerOpen();
                }
            }
        };

        // set drawer toggle
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Restores the normal action bar background, logo and title. All of this, including the close
     * listener call and the GIF rewind, runs only when an action bar exists.
     */
    private void onDrawerCompletelyClosed() {
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setBackgroundDrawable(
                    Theme.DrawableBuilder.with(mActivity.getApplicationContext())
                            .res(R.drawable.actionbar_bg).build());

            mActivity.setLogo(R.drawable.action_bar_icon);
            mActivity.supportInvalidateOptionsMenu();
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setDisplayShowCustomEnabled(false);

            mCloseListener.onClose();

            // Rewinds and stops the GIF so the next open starts from the first frame.
            if (CONFIG.showSideMenuAnimation() && mGivAnimation != null) {
                Drawable d = mGivAnimation.getDrawable();

                if (d instanceof GifDrawable) {
                    GifDrawable gifDrawable = (GifDrawable)d;
                    gifDrawable.setLoopCount(0);
                    gifDrawable.seekTo(0);
                    gifDrawable.stop();
                }
            }
        }
    }

    /**
     * Starts with LEFT; when the left drawer is open, as it is after onDrawerOpened, gravity
     * becomes RIGHT and an open right drawer is closed. If left is not open, nothing is closed.
     */
    private void onDrawerOpen() {
        // close any detail drawer
        int gravity = Gravity.LEFT;
        if (isDrawerOpen(gravity)) {
            gravity = Gravity.RIGHT;
        }

        if (isDrawerOpen(gravity)) {
            mDrawerLayout.closeDrawer(gravity);
        }

        if (CONFIG.showSideMenuAnimation() && mGivAnimation != null) {
            Drawable d = mGivAnimation.getDrawable();

            // reset restarts playback from the beginning each time the menu opens.
            if (d instanceof GifDrawable) {
                ((GifDrawable)d).reset();
            }
        }

        // update action bar
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {

            // The themed open background applies only if the theme defines one; otherwise the
            // current background stays.
            Drawable openDrawable = Theme.DrawableBuilder.with("actionbar_open_bg").build();
            if (openDrawable != null) {
                actionbar.setBackgroundDrawable(openDrawable);
            }

            // set the logo
            Drawable logo = Theme.getDrawable("actionbar_open_logo", true);
            // Falls back to the default action bar icon when the theme has no open logo.
            if (logo == null) {
                logo = ContextCompat.getDrawable(mActivity, R.drawable.action_bar_icon);
            }

            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);

            // If the custom view lacks img_open, the open layout is inflated again before setting
            // the logo.
            ImageView img = (ImageView) actionbar.getCustomView().findViewById(R.id.img_open);
            if (img == null) {
                setActionBarCustomView(actionbar);
                img = (ImageView) actionbar.getCustomView().findViewById(R.id.img_open);
            }
            img.setImageDrawable(logo);
        }

        mActivity.supportInvalidateOptionsMenu();
    }

    @Nullable
    private ActionBar getActionBar() {
        return mActivity.getSupportActionBar();
    }

    /**
     * Posted so the lock applies after pending layout work and before any unlock that
     * setRightDrawer posts later.
     */
    private void closeRightDrawer() {
        // Set right drawer to locked closed. cannot be opened by the user
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            }
        });
    }

    /**
     * When the toggle consumes a home tap while the right drawer is visible, both drawers are
     * closed, so the tap dismisses everything instead of just toggling the left drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // try to handle clicks from the drawer itself
        boolean retValue = false;
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            if (mDrawerLayout.isDrawerVisible(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
            retValue = true;
        }

        return retValue;
    }

    @Override
    public boolean isDrawerOpen(int gravity) {
        return mDrawerLayout.isDrawerOpen(gravity);
    }

    @Override
    public void syncState() {
        mDrawerToggle.syncState();
    }

    @Override
    public void onCreate(Bundle savedState) {
        // ---- No op!
    }

    @Override
    public void onRestore(Bundle savedState) {
        // ---- No op!
    }

    @Override
    public void onSave(Bundle stateToSave) {
        // ---- No op!
    }

    /**
     * The left drawer is always closed on stop, which also leads to onDrawerCompletelyClosed once
     * it finishes closing.
     */
    @Override
    public void onStop() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onStart() {
        // ---- No op!
    }

    /**
     * The menu is rebuilt on restart so tabs changed while stopped are shown.
     */
    @Override
    public void onRestart() {
        populateMenuDrawer();
    }

    @Override
    public void onAttach() {
        // Runs the right drawer lookup again, using the tag-based removal and lock logic in
        // setRightDrawer.
        updateRightDrawer();
    }

    @Override
    public void onResume() {
        // Pairs with the unregister in onPause, so bus events reach this controller only while
        // resumed.
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        BusProvider.unregister(this);
    }

    @Override
    public void onDestroy() {
        // ---- No op!
    }

    /**
     * Forwards configuration changes to the toggle so its indicator state stays correct.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // sync toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The left drawer takes priority, and at most one drawer is closed per press. isDrawerVisible
     * also counts a partly dragged drawer. A false result leaves the back press to the caller.
     */
    @Override
    public boolean onBackPress() {
        boolean handled = true;

        if (mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);

        } else if (mDrawerLayout.isDrawerVisible(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);

        } else {
            handled = false;
        }

        return handled;
    }
}
