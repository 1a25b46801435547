package com.pritelor.player;

import static com.pritelor.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import com.pritelor.AppTestUtil;
import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.pritelor.player.service.AudioService;
import com.pritelor.player.service.AudioServiceManager;
import com.pritelor.player.service.TourAudioService;
import com.pritelor.tour.model.TourDbHelper;
import com.pritelor.tour.model.TourStopProgress;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.fragments.Discover_Fragment;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.userData.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TourAudioTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final TourDbHelper mHelper = new TourDbHelper();
    private DualPanelActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mActivity = AppTestUtil.startApp();
        UserData.getInstance().getdb().execSQL("DELETE FROM tour_stop_progress");
    }

    @After
    public void tearDown() {
        AppTestUtil.stopApp();
    }

    private void save(long stop, long seconds, boolean complete) {
        TourStopProgress progress = new TourStopProgress(stop, 10);
        progress.setProgressSeconds(seconds);
        progress.setIsComplete(complete);
        mHelper.saveTourStopProgress(progress);
    }

    /** Taps the play row of the stop's details and runs the service it starts. */
    private ServiceController<TourAudioService> play(long stop) throws Exception {
        Uri audio = Uri.parse("file:///tour/stop" + stop + ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, audio), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MatrixCursor row = new MatrixCursor(new String[]{"_id", "value", "title", "subtitle", "link", "picture_url", "table", "serial_ref"});
        row.addRow(new Object[]{1, null, null, null, audio.toString(), null, "v", stop});
        row.moveToFirst();
        DataExtensionAdapter adapter = new DataExtensionAdapter(mActivity, row, null,
                DetailsDisplay.EStyle.TOUR_STOP_ACTION, false, null, null, null, new Venue(stop));
        adapter.getView(0, null, new FrameLayout(mActivity)).findViewById(R.id.btn_action).performClick();

        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(TourAudioService.class.getName(), intent.getComponent().getClassName());
        assertEquals(stop, intent.getLongExtra(TourAudioService.EXTRA_TOUR_STOP_SERIAL, -1));
        assertEquals("Artist Alley Audio Tour", intent.getStringExtra("AudioService.extra.SUBTITLE"));
        ServiceController<TourAudioService> service = Robolectric.buildService(TourAudioService.class, intent)
                .create().startCommand(0, 1);
        waitFor(() -> binder(service).isPrepared());
        return service;
    }

    private static AudioService.AudioServiceBinder binder(ServiceController<TourAudioService> service) {
        return (AudioService.AudioServiceBinder) service.get().onBind(null);
    }

    private void playToEnd(ServiceController<TourAudioService> service) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> mHelper.getTourStopProgress(12, 10).isComplete());
        service.destroy();
    }

    @Test
    public void stopResumesFromSavedPositionAndSavesItOnStop() throws Exception {
        save(12, 30, false);
        ServiceController<TourAudioService> service = play(12);
        assertEquals(30_000, binder(service).getCurrentPosition());
        assertEquals(AudioServiceManager.AudioServiceType.TOUR,
                Product.getInstance().getAudioServiceManager().getCurrentServiceType());

        binder(service).seekTo(45_500);
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        assertEquals(45, mHelper.getTourStopProgress(12, 10).getProgressSeconds());

        // a stop never played is marked started (1 s) once ready
        ServiceController<TourAudioService> first = play(14);
        assertEquals(1, mHelper.getTourStopProgress(14, 10).getProgressSeconds());
        first.destroy();
    }

    @Test
    public void endOfStopMarksItCompleteAndPostsTheNextStop() throws Exception {
        save(11, 0, true);
        playToEnd(play(12));

        assertEquals(0, mHelper.getTourStopProgress(12, 10).getProgressSeconds());
        waitFor(() -> "13".equals(((AzimovFragmentImpl) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getNav().getSerial()));
        assertEquals(SEMANTICS.audioTourNextStopConfirmationMessage(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endOfTheLastStopPostsTheDiscoverPage() throws Exception {
        save(11, 0, true);
        save(13, 0, true);
        save(14, 0, true);
        playToEnd(play(12));

        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Discover_Fragment);
        assertEquals("artist-alley", ((Discover_Fragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getNav().getGroupId());
        assertEquals(SEMANTICS.audioTourEndConfirmationMessage(), ShadowToast.getTextOfLatestToast());
        assertTrue(mHelper.getTourStatus(new Venue(10)) == com.pritelor.tour.TourStatus.COMPLETE);
    }
}
