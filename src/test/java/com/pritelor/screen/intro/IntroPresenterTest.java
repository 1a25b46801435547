package com.pritelor.screen.intro;

import static com.selbero.azimov.AttendeeTestApp.account;
import static com.selbero.azimov.AttendeeTestApp.current;
import static com.selbero.azimov.AttendeeTestApp.idle;
import static com.selbero.azimov.AttendeeTestApp.login;
import static com.selbero.azimov.AttendeeTestApp.start;
import static com.selbero.azimov.AttendeeTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pritelor.core.model.Product;
import com.selbero.azimov.AttendeeTestApp;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.model.Intro.IntroType;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.Sync;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import eventserver.EventServer;

/** Intro pages' actions through IntroPresenter, on the started app's screen; pages move on by bus events. */
@RunWith(RobolectricTestRunner.class)
public class IntroPresenterTest {
    public static class Pages {
        final List<Boolean> skipped = new ArrayList<>();

        @Subscribe
        public void onNext(OnNextIntroPage page) {
            skipped.add(page.skipped);
        }
    }

    private EventServer mServer;
    private DualPanelActivity mActivity;
    private Fragment mScreen;
    private final Pages mPages = new Pages();
    private int mTitleUpdates;
    private final List<IntroPresenter> mAttached = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = AttendeeTestApp.server();
        mActivity = start();
        mScreen = current(mActivity);
        BusProvider.register(mPages);
    }

    @After
    public void tearDown() {
        BusProvider.unregister(mPages);
        for (IntroPresenter presenter : mAttached) {
            presenter.detachView();
        }
        AttendeeTestApp.finish();
        mServer.stop();
    }

    private IntroPresenter page(IntroType type) {
        IntroPresenter presenter = new IntroPresenter(new Nav("/intro"), new Intro(type, "Go"));
        presenter.attachView(() -> mTitleUpdates++);
        mAttached.add(presenter);
        return presenter;
    }

    private void act(IntroPresenter presenter) {
        presenter.takeAction(mScreen, presenter.getIntro());
        idle();
    }

    @Test
    public void plainSkipLoginAndBadgePages() {
        act(page(IntroType.PLAIN));
        page(IntroType.PLAIN).skipToNextIntroPage();
        page(IntroType.PLAIN);
        act(page(IntroType.LOGIN));
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("login"));
        assertEquals(2, mPages.skipped.size());
        login();
        waitFor(() -> mPages.skipped.size() == 3);
        // the three other pages attached show the user's name in their title instead
        assertEquals(3, mTitleUpdates);

        account.badgeCode = "B-7";
        act(page(IntroType.ACTIVATE_BADGE));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("B-7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> mPages.skipped.size() == 4);
        assertEquals("[false, true, false, false]", mPages.skipped.toString());
    }

    @Test
    public void optInAndImportAgainstServer() throws Exception {
        login();
        act(page(IntroType.ATTENDEES_OPTIN));
        waitFor(() -> mPages.skipped.size() == 1);
        assertEquals("true", account.optIns.get("attendee_list"));
        act(page(IntroType.IMPORT_LINKEDIN));
        waitFor(() -> mPages.skipped.size() == 2);

        // the server ends the session: the opt-in is refused
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.getBaseUrl() + "api/v2/" + Model.getPid() + "/attendee/logout").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", Sync.getToken(Model.getPid()));
        c.getOutputStream().write("{}".getBytes());
        assertEquals(200, c.getResponseCode());
        act(page(IntroType.ATTENDEES_OPTIN));
        waitFor(() -> mActivity.getString(R.string.generic_error_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, mPages.skipped.size());
    }

    @Test
    public void beaconAndLocationPagesWaitForPermission() {
        IntroPresenter beacon = page(IntroType.IBEACON);
        act(beacon);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        beacon.onRequestPermissionsResult(1, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, mPages.skipped.size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        beacon.onRequestPermissionsResult(1, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Product.getInstance().getBeaconManager().isUserEnabled());
        act(page(IntroType.LOCATION));
        assertEquals(2, mPages.skipped.size());
    }
}
