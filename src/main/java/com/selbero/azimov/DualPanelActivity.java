/*
 * Hosts the side menu and one content frame, and routes every navigation through showNav.
 * Navigations come from the intent data on a fresh start and from ReplaceInfo events on the Otto
 * bus while resumed. showNav lets the debug prefs and the product intercept a Nav, starts a
 * separate activity for activity Navs, and otherwise places the fragment in the content frame
 * tagged master or slave. The drawer, database download and product controllers receive each
 * lifecycle callback in list order and get the first chance at a back press. The database download
 * controller reports back through the DualPanelView methods: the prompt dialog, the progress bar
 * and the loader.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.WindowCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritelor.core.model.Prefs;
import com.pritelor.core.model.Product;
import com.pritelor.core.util.ActivityUtil;
import com.pritelor.screen.intro.Intro_Fragment;
import com.selbero.azimov.controllers.DBDownloadControllerImpl;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.controllers.DrawerControllerImpl;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.DatabaseProgressObserver;
import com.selbero.azimov.interfaces.DualPanelView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.pojo.otto.ClearDBPrompt;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.IActionableAlertBuilder;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the side menu, and one content panel that shows the screen of the current Nav.
 * A screen whose placement is SLAVE (e.g. a details page) is stacked over the current one (side
 * "slave", back returns); any other screen replaces the content (side "master"). The Nav to show
 * first is the intent data, else the side menu's first item.
 */
public class DualPanelActivity extends AppCompatActivity implements DualPanelView {

    private static final String TAG = "com.selbero.azimov.DualPanelActivity";
    /**
     * Bundle key for the drawer scroll position, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_DRAWER_SCROLL = "drawer_scroll_position";
    /**
     * Used both as the fragment tag and as the value of the fragment's "side" argument;
     * getFragmentBySide finds fragments by these tags.
     */
    private static final String SIDE_MASTER = "master";
    private static final String SIDE_SLAVE = "slave";

    private DrawerControllerImpl mDrawerController;
    private DBDownloadControllerImpl mDBDownloadController;
    /**
     * Callbacks are dispatched in list order, so the drawer comes first, then the download
     * controller, then the product's own controllers.
     */
    private final List<LifeCycleObserver> mControllers = new ArrayList<>();
    /**
     * ReplaceInfo of the current master screen; it is set from the intent in onCreate and replaced
     * by each master showNav, but not by slaves.
     */
    private ReplaceInfo mInfo;
    /**
     * The database download dialog while one exists; it guards against showing a second prompt and
     * is cleared by a ClearDBPrompt event.
     */
    private AlertDialog mDownloadPrompt;
    private View mRoot;
    /**
     * Top padding of the root as laid out, which is the offset below the action bar;
     * restoreActionBar compares the current padding against it.
     */
    private int mActionBarPadding;

    // Held here because the download progress listener keeps its observers weakly.
    private final DatabaseProgressObserver mProgressObserver = new DatabaseProgressObserver() {
        @Override
        public void onProgress(final int progress) {
            // Progress may be reported off the main thread, so the view update is posted through
            // Util.runOnUiThread.
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDbProgress(progress);
                }
            });
        }

        @Override
        public void onDatabaseDownloadError(String error) {
            // A failed download only hides the progress bar; the error text is not shown here.
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearDBProgressView();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content sits below the action bar (root padding) unless a screen asks for the
        // transparent overlay action bar. Requested first: restored fragments may install the
        // action bar during super.onCreate.
        supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dual_panel);
        mRoot = findViewById(R.id.dual_panel_root);
        // Read right after layout, before enableTransparentOverlayActionBar can set the padding to
        // zero.
        mActionBarPadding = mRoot.getPaddingTop();
        DialogController.trackActivities(this);

        mInfo = readInfo();
        // A fresh start opens the drawer at the top; a re-creation restores the saved scroll
        // offset.
        int scrollPosition = savedInstanceState == null ? 0 : savedInstanceState.getInt(KEY_DRAWER_SCROLL);
        mDrawerController = new DrawerControllerImpl(this, scrollPosition);
        // Closing the drawer re-reads the title of the screen currently in the content frame.
        mDrawerController.setOnCloseListener(() -> updateTitle());
        // The controller receives the view through a WeakReference, which by itself does not keep
        // this activity reachable.
        mDBDownloadController = new DBDownloadControllerImpl(new WeakReference<DualPanelView>(this), savedInstanceState);
        mControllers.add(mDrawerController);
        mControllers.add(mDBDownloadController);
        // Product controllers come last, so they see a back press only when neither the drawer nor
        // the download controller consumed it.
        mControllers.addAll(Product.getInstance().getCustomActivityControllers(this));
        // Pushing or popping a slave changes which fragment sits in the content frame, so the
        // title is re-read.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> updateTitle());

        // Controllers get onCreate before the first showNav below, which calls into the drawer
        // controller.
        for (LifeCycleObserver controller : mControllers) {
            controller.onCreate(savedInstanceState);
        }
        // After a re-creation the fragment manager restores the shown screens.
        if (savedInstanceState == null) {
            showNav(mInfo);
            // Runs only on a fresh start, after the first screen has been placed.
            Intro_Fragment.showOnce(this);
        }
    }

    private ReplaceInfo readInfo() {
        // An intent URI, such as one passed on by Loader, wins; without data the first item of the
        // navigation tabs is shown.
        Nav nav = getIntent().getData() != null ? new Nav(getIntent().getData())
                : NavigationTabs.getInstance(this).getFirstNav();
        return new ReplaceInfo(nav);
    }

    /**
     * Delivered only while registered on the bus, that is between onResume and onPause.
     */
    @Subscribe
    public void onReplaceInfo(final ReplaceInfo info) {
        // Posts may come from worker threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity starts no fragment transactions.
                if (!isFinishing()) {
                    showNav(info);
                }
            }
        });
    }

    /**
     * Closes the download prompt on request from elsewhere; nulling the field lets
     * showNetworkDownloadDialog build a new one later.
     */
    @Subscribe
    public void onClearDBPrompt(ClearDBPrompt clear) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDownloadPrompt != null) {
                    mDownloadPrompt.dismiss();
                    mDownloadPrompt = null;
                }
            }
        });
    }

    /**
     * Shows the screen of a Nav, unless the debug prefs or the product handle the Nav.
     */
    private void showNav(ReplaceInfo info) {
        Nav nav = info.getNav();
        // The debug line is updated even when the Nav is then handled by the prefs or the product.
        setDebugText(nav);
        // The product is asked only when the debug prefs did not handle the Nav; either one
        // returning true leaves the screen unchanged.
        if (Prefs.getInstance().handleNav(nav) || Product.getInstance().handleNav(nav)) {
            return;
        }
        if (nav.isActivity()) {
            // Starts the class named by the Nav, with the Nav URI as data; the content frame is
            // left as it is.
            startActivity(new Intent(this, Util.getClassFromString(nav.getClassName())).setData(nav.toUri()));
            return;
        }
        Fragment fragment = info.getReplacement();
        // Without a replacement fragment the Nav is only logged, and the current screen stays.
        if (fragment == null) {
            Log.e(TAG, "no screen for " + nav);
            return;
        }
        // Any fragment that is not an AzimovFragment is treated as master.
        boolean slave = fragment instanceof AzimovFragment
                && ((AzimovFragment) fragment).getFragmentPlacement() == FragmentPlacement.SLAVE;
        fragment.getArguments().putString("side", slave ? SIDE_SLAVE : SIDE_MASTER);

        // A transparent overlay action bar belongs to the screen being replaced, so it ends here.
        restoreActionBar();
        FragmentManager fm = getSupportFragmentManager();
        if (slave) {
            // A slave is pushed onto the back stack, so back brings the previous screen back. It
            // is committed allowing state loss, so a bus event arriving after state was saved does
            // not throw, but that change may not survive re-creation.
            fm.beginTransaction().replace(R.id.content_frame, fragment, SIDE_SLAVE)
                    .addToBackStack(null).commitAllowingStateLoss();
        } else {
            // A master first pops every back stack entry inclusively: with master A, then slaves B
            // and C, showing master D leaves D alone with an empty stack, and back then leaves the
            // activity.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Committed synchronously, so the title and drawer updates below already see the new
            // fragment in the content frame.
            fm.beginTransaction().replace(R.id.content_frame, fragment, SIDE_MASTER).commitNowAllowingStateLoss();
            // A re-created activity shows (and the menu highlights) the current screen.
            setIntent(new Intent(getIntent()).setData(nav.toUri()));
            mInfo = info;
            mDrawerController.onAttach();
        }
        // The drawer is told about every replacement, slave or master.
        mDrawerController.onReplaceFragment();
        updateTitle();
    }

    /**
     * Only an AzimovFragment with a non-null title changes the title; otherwise the previous title
     * stays.
     */
    private void updateTitle() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof AzimovFragment) {
            CharSequence title = ((AzimovFragment) fragment).getTitle();
            if (title != null) {
                setTitle(title);
            }
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The drawer state is synced after super.onPostCreate has applied the restored state.
        mDrawerController.syncState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (LifeCycleObserver controller : mControllers) {
            controller.onRestore(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_DRAWER_SCROLL, getDrawerScrollPosition());
        for (LifeCycleObserver controller : mControllers) {
            controller.onSave(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifeCycleObserver controller : mControllers) {
            controller.onStart();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (LifeCycleObserver controller : mControllers) {
            controller.onRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is limited to the resumed state, so navigations from the bus are never
        // applied while the activity is paused.
        BusProvider.register(this);
        for (LifeCycleObserver controller : mControllers) {
            controller.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before the controllers pause, so no bus event reaches the activity during
        // teardown.
        BusProvider.unregister(this);
        for (LifeCycleObserver controller : mControllers) {
            controller.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Teardown callbacks reach the controllers before super; start-up callbacks call super
        // first.
        for (LifeCycleObserver controller : mControllers) {
            controller.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (LifeCycleObserver controller : mControllers) {
            controller.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerController.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerController.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The first controller that returns true consumes the press; then the current screen gets
        // a chance; only then does the default back run.
        for (LifeCycleObserver controller : mControllers) {
            if (controller.onBackPress()) {
                return;
            }
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof AzimovFragment && ((AzimovFragment) fragment).onBackPress()) {
            return;
        }
        // The default back may pop a slave that used the transparent overlay, so the normal action
        // bar is restored first.
        restoreActionBar();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityUtil.handleListenedActivityResult(this, requestCode, resultCode, data);
    }

    public void setLogo(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setLogo(resId);
        }
    }

    /**
     * One panel is shown at a time in this layout.
     */
    public boolean isDualPane() {
        return false;
    }

    /**
     * Lets the current screen show under a transparent action bar, until the next screen change.
     */
    public void enableTransparentOverlayActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mRoot.setPadding(0, 0, 0, 0);
        }
    }

    private void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Acts only while the overlay is active, that is when the padding differs from the saved
        // value, so the background is not rebuilt on every screen change.
        if (actionBar != null && mRoot.getPaddingTop() != mActionBarPadding) {
            actionBar.setBackgroundDrawable(Theme.DrawableBuilder.with(this).res(R.drawable.actionbar_bg).build());
            mRoot.setPadding(0, mActionBarPadding, 0, 0);
        }
    }

    @Override
    public Fragment getFragmentBySide(Side side) {
        // Side.right maps to the slave tag, and any other side maps to the master tag.
        return getSupportFragmentManager().findFragmentByTag(side == Side.right ? SIDE_SLAVE : SIDE_MASTER);
    }

    @Override
    public void switchDB() {
        // The open database is closed before openAvailableDatabase opens one again.
        Database.close();
        Database.openAvailableDatabase(this);
    }

    @Override
    public void setDebugText(@Nullable Nav payload) {
        TextView debug = (TextView) findViewById(R.id.tv_debug);
        // Shown only for a non-null Nav in debug mode or a debug build; otherwise it is hidden and
        // its text is cleared.
        boolean show = payload != null && Prefs.getInstance().getDebugModeOrBuild();
        debug.setVisibility(show ? View.VISIBLE : View.GONE);
        debug.setText(show ? payload.toString() : null);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ReplaceInfo getInfoFromExtras() {
        return mInfo;
    }

    @Override
    public void showMaster(boolean show) {
        setFragmentVisible(getFragmentBySide(Side.left), show);
    }

    @Override
    public boolean isSlaveVisible() {
        Fragment slave = getFragmentBySide(Side.right);
        // False when no slave is present or its view is not visible.
        return slave != null && slave.isVisible();
    }

    @Override
    public void showSlave(boolean show) {
        setFragmentVisible(getFragmentBySide(Side.right), show);
    }

    private static void setFragmentVisible(@Nullable Fragment fragment, boolean show) {
        // Does nothing when the fragment is missing or has no view yet.
        if (fragment != null && fragment.getView() != null) {
            fragment.getView().setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showLoader(boolean show) {
        findViewById(R.id.pb_loader).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showNetworkDownloadDialog(final String baseUrl) {
        // While a prompt is showing, further requests are ignored.
        if (mDownloadPrompt != null && mDownloadPrompt.isShowing()) {
            return;
        }
        // The dialog cannot be cancelled, so the controller always gets an answer: accept with the
        // base URL, or a cancel with reason User.
        mDownloadPrompt = new AlertDialog.Builder(this)
                .setMessage(R.string.shell_db_download_prompt)
                .setCancelable(false)
                .setPositiveButton(R.string.shell_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDBDownloadController.onDatabaseNetworkPromptAccept(baseUrl);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDBDownloadController.onDatabaseNetworkPromptCancel(IActionableAlertBuilder.Reason.User);
                    }
                })
                .show();
    }

    @Override
    public void updateDbProgress(int progress) {
        ProgressBar bar = (ProgressBar) findViewById(R.id.pb_db_progress);
        // The bar shows below 100: a progress of 42 makes it visible at 42, and 100 or more hides
        // it.
        bar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        bar.setProgress(progress);
    }

    @Override
    public void clearDBProgressView() {
        findViewById(R.id.pb_db_progress).setVisibility(View.GONE);
    }

    @Override
    public void showAppUpgradeMessage() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.shell_app_upgrade_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public DatabaseProgressObserver getDatabaseProgressObserver() {
        // Returns the field, so the observer stays strongly held for as long as the activity
        // exists.
        return mProgressObserver;
    }

    /**
     * This host has no helper overlay.
     */
    @Override
    public boolean hasHelper() {
        return false;
    }

    @Override
    public int getDrawerScrollPosition() {
        View scrollView = findViewById(R.id.scroll_view);
        // 0 when the layout has no scroll view.
        return scrollView == null ? 0 : scrollView.getScrollY();
    }
}
