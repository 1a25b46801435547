/*
 * Robolectric tests of tour stop audio run through the real app. Each test starts the event server
 * and the app, seeds stop progress rows for tour 10, opens a stop page, taps its play action, and
 * runs TourAudioService from the intent that tap starts. The tests then drive the service through
 * its binder and the main looper's clock. They check what the service saves in the tour database
 * and which dialog or screen follows the end of a stop.
 */
package com.pritelor.player;

import static com.pritelor.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import com.pritelor.AppTestUtil;
import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.pritelor.player.service.AudioService;
import com.pritelor.player.service.AudioServiceManager;
import com.pritelor.player.service.TourAudioService;
import com.pritelor.player.service.TourAudioServiceLaunchData;
import com.pritelor.tour.model.TourDbHelper;
import com.pritelor.tour.model.TourStopProgress;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.fragments.Discover_Fragment;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.pojo.Nav;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import eventserver.EventServer;

@RunWith(RobolectricTestRunner.class)
public class TourAudioTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes tour stop progress. The tests use it both to seed state and to check what
     * the service saved.
     */
    private final TourDbHelper mHelper = new TourDbHelper();
    private DualPanelActivity mActivity;
    private EventServer mServer;

    @Before
    public void setUp() throws Exception {
        // The server starts before the app so the launch's requests reach it. Deleting the
        // progress rows means each test sees only the rows it saves itself.
        mServer = AppTestUtil.startServer();
        mActivity = AppTestUtil.startApp();
        UserData.getInstance().getdb().execSQL("DELETE FROM tour_stop_progress");
    }

    @After
    public void tearDown() {
        AppTestUtil.stopApp();
        mServer.stop();
    }

    private void save(long stop, long seconds, boolean complete) {
        // Second argument is tour 10, the tour that stops 11 to 14 belong to in these tests.
        TourStopProgress progress = new TourStopProgress(stop, 10);
        progress.setProgressSeconds(seconds);
        progress.setIsComplete(complete);
        mHelper.saveTourStopProgress(progress);
    }

    /** Opens the stop's details page, taps its Play row and runs the service it starts. */
    private ServiceController<TourAudioService> play(long stop) throws Exception {
        AppTestUtil.open(mActivity, new Nav(new Venue(stop)));
        // open only waits for some fragment with a view. This also requires the page to be for
        // this stop and to have its action button.
        waitFor(() -> String.valueOf(stop).equals(shown().getNav().getSerial()) && shown().getView().findViewById(R.id.btn_action) != null);
        Button row = (Button) shown().getView().findViewById(R.id.btn_action);
        // Cleared so that getNextStartedService below returns the service this tap starts, not one
        // started earlier.
        shadowOf(mApp).clearStartedServices();
        assertEquals(SEMANTICS.audioTourStopActionPlayAudio(), row.getText().toString());
        row.performClick();

        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(TourAudioService.class.getName(), intent.getComponent().getClassName());
        assertEquals(stop, intent.getLongExtra(TourAudioService.EXTRA_TOUR_STOP_SERIAL, -1));
        assertEquals("Artist Alley Audio Tour", intent.getStringExtra("AudioService.extra.SUBTITLE"));
        // the stop's audio, a WAV file the event server serves
        Uri audio = intent.getData();
        try (InputStream in = new URL(audio.toString()).openStream()) {
            // The first four bytes of the served file must be the RIFF header of a WAV file, which
            // shows the intent's URI is reachable on the test server.
            assertEquals("RIFF", new String(new byte[]{(byte) in.read(), (byte) in.read(), (byte) in.read(), (byte) in.read()}));
        }
        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it. Here the audio lasts 60 000 ms and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, audio), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // startCommand with start id 1 delivers the tap's intent as the service's first command.
        ServiceController<TourAudioService> service = Robolectric.buildService(TourAudioService.class, intent)
                .create().startCommand(0, 1);
        waitFor(() -> binder(service).isPrepared());
        return service;
    }

    private AzimovFragmentImpl shown() {
        return (AzimovFragmentImpl) mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static AudioService.AudioServiceBinder binder(ServiceController<TourAudioService> service) {
        // Binds with a null intent and casts the result to AudioServiceBinder, which the tests use
        // to drive playback.
        return (AudioService.AudioServiceBinder) service.get().onBind(null);
    }

    private void playToEnd(ServiceController<TourAudioService> service) throws Exception {
        // Advances the main looper's clock 61 s, one past the 60 s duration registered in play, so
        // playback reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Fixed to stop 12 of tour 10, the only stop the tests play to its end.
        waitFor(() -> mHelper.getTourStopProgress(12, 10).isComplete());
        service.destroy();
    }

    @Test
    public void stopResumesFromSavedPositionAndSavesItOnStop() throws Exception {
        // the media notification's PendingIntents carry no mutability flag: a target below Android 12
        assertTrue(mApp.getApplicationInfo().targetSdkVersion < 31);
        save(12, 30, false);
        ServiceController<TourAudioService> service = play(12);
        // The 30 s saved earlier come back as a 30 000 ms start position.
        assertEquals(30_000, binder(service).getCurrentPosition());
        assertEquals(AudioServiceManager.AudioServiceType.TOUR,
                Product.getInstance().getAudioServiceManager().getCurrentServiceType());

        binder(service).seekTo(45_500);
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        // 45 500 ms is saved as 45 whole seconds; the fraction is dropped.
        assertEquals(45, mHelper.getTourStopProgress(12, 10).getProgressSeconds());

        // a stop never played is marked started (1 s) once ready
        ServiceController<TourAudioService> first = play(14);
        assertEquals(1, mHelper.getTourStopProgress(14, 10).getProgressSeconds());
        first.destroy();

        // audio for a venue with no parent tour (the tour itself), loaded next into the same service,
        // seeks to and saves no stop's progress
        save(12, 30, false);
        ServiceController<TourAudioService> service2 = play(12);
        Venue tour = new Venue(10);
        // A second command, with start id 2, loads the tour's own audio into the service still
        // running for stop 12.
        service2.withIntent(new TourAudioServiceLaunchData.Builder(Uri.parse("http://127.0.0.1:8089/files/tour/stop2.wav"),
                tour.name(), tour).build().getIntent()).startCommand(0, 2);
        waitFor(() -> binder(service2).isPrepared());
        assertEquals(0, binder(service2).getCurrentPosition());
        binder(service2).seekTo(20_000);
        shadowOf(Looper.getMainLooper()).idle();
        service2.destroy();
        // Stop 12 keeps the 30 s seeded above, so the seek to 20 s was saved to no stop.
        assertEquals(30, mHelper.getTourStopProgress(12, 10).getProgressSeconds());
    }

    /** The dialog shown at the end of a stop, after checking its message. */
    private static AlertDialog alert(String message) throws Exception {
        // Waits for a dialog that is showing, not one that is only created.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void endOfStopMarksItCompleteAndAsksToGoToTheNextStop() throws Exception {
        // Stop 11 is complete while 13 and 14 are not, so finishing 12 leaves the tour open and
        // the end dialog offers the next stop.
        save(11, 0, true);
        playToEnd(play(12));

        // A completed stop's saved position goes back to 0.
        assertEquals(0, mHelper.getTourStopProgress(12, 10).getProgressSeconds());
        // cancel stays on the stop's page
        alert(SEMANTICS.audioTourNextStopConfirmationMessage()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", shown().getNav().getSerial());
    }

    @Test
    public void endOfTheLastStopAsksToOpenTheDiscoverPage() throws Exception {
        // With 11, 13 and 14 complete, finishing 12 completes the tour, so the end dialog asks to
        // open the Discover page instead.
        save(11, 0, true);
        save(13, 0, true);
        save(14, 0, true);
        playToEnd(play(12));

        alert(SEMANTICS.audioTourEndConfirmationMessage()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Discover_Fragment);
        // Confirming opens Discover for the artist-alley group, and the tour is marked COMPLETE.
        assertEquals("artist-alley", ((Discover_Fragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getNav().getGroupId());
        assertTrue(mHelper.getTourStatus(new Venue(10)) == com.pritelor.tour.TourStatus.COMPLETE);
    }
}
