/*
 * Tests the app's background audio under Robolectric. Most tests start audio through the shared
 * audio service manager, build the started service themselves from the intent the manager sent,
 * and then act on it through notification buttons, its binder, audio-focus callbacks, shadow
 * media-player errors or the details page's player bar. setUp records each start and stop the
 * manager reports in mEvents, and records every MediaPlayer created in mPlayers, so assertions can
 * check event order and reach the player behind a service. Because each test owns its service
 * controller, it calls destroy itself after the manager asks the service to stop.
 */
package com.pritelor.player.service;

import static com.pritelor.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlayer;
import com.pritelor.AppTestUtil;
import com.pritelor.core.model.Product;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.model.Venue;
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
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Background audio (GenericAudioService through the app's manager) and its control from the details page. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Ids that notification() looks up; the service must post its playback and error notifications
     * under these same ids, or the lookups return null.
     */
    private static final int MEDIA_NOTIFICATION = 4301;
    private static final int ERROR_NOTIFICATION = 4302;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Entries such as "started GENERIC", in the order the manager reported them; tests compare
     * whole lists or sublists, so the order matters.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Every MediaPlayer the shadow creates after setUp, oldest first, so index 0 belongs to the
     * first service a test starts and the last entry to the newest.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private final AudioServiceManager.EventListener mListener = new AudioServiceManager.EventListener() {
        @Override
        public void onAudioServiceStarted(AudioServiceManager.AudioServiceType type) {
            mEvents.add("started " + type);
        }

        @Override
        public void onAudioServiceStopped(AudioServiceManager.AudioServiceType type) {
            mEvents.add("stopped " + type);
        }
    };
    private DualPanelActivity mActivity;
    private AudioServiceManager mManager;

    @Before
    public void setUp() throws Exception {
        // The app must be running before the manager is fetched, because the manager comes from
        // the product singleton.
        mActivity = AppTestUtil.startApp();
        mManager = Product.getInstance().getAudioServiceManager();
        mManager.addEventListener(mListener);
        // The create-listener catches players that the service builds internally and would
        // otherwise be unreachable, for error injection and volume checks.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void tearDown() {
        // Removing the listener keeps it from recording events into a later test's run, since the
        // manager outlives this test instance.
        mManager.removeEventListener(mListener);
        AppTestUtil.stopApp();
    }

    /** Starts the audio through the app's manager and runs the service it starts (bindable as Android would). */
    private ServiceController<GenericAudioService> play(String uri, String title) throws Exception {
        Uri audio = Uri.parse(uri);
        // Registers a 60,000 ms duration with no preparation delay for this source, so the shadow
        // player can open it; the seek and time-display checks below rely on this 60-second
        // length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, audio), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        mManager.startAudioService(new GenericAudioServiceLaunchData.Builder(audio, title)
                .setSubtitle("Main hall").setContentNav(new Nav(new Venue(2))).build());
        // Robolectric records startService calls instead of running them, so the test takes the
        // manager's intent and builds the service from it.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(GenericAudioService.class.getName(), intent.getComponent().getClassName());
        ServiceController<GenericAudioService> service = Robolectric.buildService(GenericAudioService.class, intent).create();
        // Registers the service's binder for this component so that any bindService call the app
        // makes, such as from the details page, is connected to this same instance.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, GenericAudioService.class), service.get().onBind(null));
        // Start id 1 for the first command; tap() and later loads reuse the controller with start
        // id 2.
        return service.startCommand(0, 1);
    }

    /**
     * Calling onBind again returns the service's binder, which is how the tests read player state
     * and seek.
     */
    private static AudioService.AudioServiceBinder binder(ServiceController<GenericAudioService> service) {
        return service.get().onBind(null);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Finds a notification action by its icon resource, which is the only way the tests tell play,
     * pause, rewind and fast-forward apart.
     */
    private static PendingIntent button(Notification notification, int icon) {
        for (Notification.Action action : notification.actions) {
            if (action.getIcon() != null && action.getIcon().getResId() == icon) {
                return action.actionIntent;
            }
        }
        // Failing here doubles as an assertion that the notification does not offer that button.
        throw new AssertionError("no button " + icon);
    }

    /** Delivers a notification button's intent to the service, as Android does when it is tapped. */
    private static void tap(ServiceController<GenericAudioService> service, PendingIntent button) {
        // The saved intent is what the system would deliver when the button fires; the next line
        // checks it targets this service.
        Intent intent = shadowOf(button).getSavedIntent();
        assertEquals(GenericAudioService.class.getName(), intent.getComponent().getClassName());
        service.withIntent(intent).startCommand(0, 2);
        // Idles the main looper so that work the service posts while handling the command has run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean wakeLockHeld() {
        // Reads only the most recently created wake lock, so these checks assume the service under
        // test created the latest one.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    /**
     * Counts Wi-Fi locks still held; the tests expect one while streaming an http(s) source and
     * zero otherwise.
     */
    private int wifiLocks() {
        return shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    private AudioManager audioManager() {
        return (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void audioPlaysInTheBackgroundUnderAMediaNotificationThatControlsIt() throws Exception {
        ServiceController<GenericAudioService> service = play("https://media.example/talk.mp3", "Opening talk");
        waitFor(() -> binder(service).isPrepared());
        assertEquals(Collections.singletonList("started GENERIC"), mEvents);
        assertEquals(AudioServiceManager.AudioServiceType.GENERIC, mManager.getCurrentServiceType());

        Notification playing = notification(MEDIA_NOTIFICATION);
        assertEquals("Opening talk", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Main hall", playing.extras.getString(Notification.EXTRA_TEXT));
        // While playing, the notification is marked ongoing so it cannot be swiped away.
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(binder(service).getPlayWhenReady());
        assertTrue(wakeLockHeld());
        // One lock because the source is a network URL.
        assertEquals("streamed audio holds the Wi-Fi lock", 1, wifiLocks());

        // Pausing releases both locks and clears the ongoing flag, which makes the notification
        // dismissable and brings the deleteIntent below into play.
        tap(service, button(playing, android.R.drawable.ic_media_pause));
        assertFalse(binder(service).getPlayWhenReady());
        assertFalse(wakeLockHeld());
        assertEquals(0, wifiLocks());
        Notification paused = notification(MEDIA_NOTIFICATION);
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);

        // Fast-forward works while paused: from position 0 it moves by 10,000 ms to 10,000.
        tap(service, button(paused, android.R.drawable.ic_media_ff));
        // The buttons are taken from the paused notification, which offers play where the playing
        // one offered pause.
        assertEquals(10_000, binder(service).getCurrentPosition());
        tap(service, button(paused, android.R.drawable.ic_media_play));
        assertTrue(binder(service).getPlayWhenReady());
        assertTrue(wakeLockHeld());

        // swiping the notification away cancels the audio: the manager stops the service
        tap(service, notification(MEDIA_NOTIFICATION).deleteIntent);
        // The delete intent reaches the service, which has the manager stop it, producing the
        // "stopped" event and a stopService call.
        assertEquals(Arrays.asList("started GENERIC", "stopped GENERIC"), mEvents);
        assertEquals(GenericAudioService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertNull(mManager.getCurrentServiceType());
        // destroy is needed because Robolectric does not destroy a service on stopService; the
        // notification, locks and audio focus are released only on destruction.
        service.destroy();
        assertNull(notification(MEDIA_NOTIFICATION));
        assertFalse(wakeLockHeld());
        assertEquals(0, wifiLocks());
        // The service itself is the focus listener, so abandoning focus passes the service
        // instance.
        assertEquals(service.get(), shadowOf(audioManager()).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void localAudioLoadedAfterAStreamReleasesTheWifiLock() throws Exception {
        ServiceController<GenericAudioService> service = play("https://media.example/talk.mp3", "Opening talk");
        waitFor(() -> binder(service).isPrepared());
        assertEquals(1, wifiLocks());

        // the same running service loads a local file next
        Uri local = Uri.parse("file:///audio/talk.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, local), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // A new load command to the running service replaces the stream with a local file; the
        // Wi-Fi lock taken for the stream must be released, while the wake lock stays held for
        // playback.
        service.withIntent(new GenericAudioServiceLaunchData.Builder(local, "Talk").build().getIntent()).startCommand(0, 2);
        waitFor(() -> binder(service).isPrepared());
        assertTrue(wakeLockHeld());
        assertEquals("local audio holds no Wi-Fi lock", 0, wifiLocks());
        service.destroy();
    }

    @Test
    public void seeksAndTheEndKeepThePositionInsideTheAudio() throws Exception {
        ServiceController<GenericAudioService> service = play("file:///audio/talk.mp3", "Talk");
        waitFor(() -> binder(service).isPrepared());
        // A file: URI needs no network, so no Wi-Fi lock is taken even on the first load.
        assertEquals("local audio takes no Wi-Fi lock", 0, wifiLocks());
        Notification notification = notification(MEDIA_NOTIFICATION);

        // Rewinding at position 0 stays at 0, so the position is not allowed below the start.
        tap(service, button(notification, android.R.drawable.ic_media_rew));
        assertEquals(0, binder(service).getCurrentPosition());
        // Seeking through the binder needs an idle of the main looper before the next step sees
        // the new position.
        binder(service).seekTo(55_000);
        shadowOf(Looper.getMainLooper()).idle();
        tap(service, button(notification, android.R.drawable.ic_media_ff));
        // 55,000 + 10,000 would be 65,000, past the 60,000 ms duration, so the position stops at
        // 59,950, 50 ms before the end.
        assertEquals(59_950, binder(service).getCurrentPosition());

        // at the end the audio rewinds to its start and pauses, releasing the wake lock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of looper time passes the remaining 50 ms; on completion the player goes back
        // to 0 and stays ready but paused.
        assertEquals(0, binder(service).getCurrentPosition());
        assertFalse(binder(service).getPlayWhenReady());
        assertEquals(ExoPlayer.STATE_READY, binder(service).getState());
        assertFalse(wakeLockHeld());
        service.destroy();
    }

    @Test
    public void audioFocusDecidesPlaybackAndVolume() throws Exception {
        // The shadow audio manager refuses the next focus request, so the service prepares the
        // audio without starting it.
        shadowOf(audioManager()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ServiceController<GenericAudioService> denied = play("file:///audio/a.mp3", "A");
        waitFor(() -> binder(denied).isPrepared());
        assertFalse("no focus, no auto-play", binder(denied).getPlayWhenReady());
        assertFalse(wakeLockHeld());
        // Only checks that the paused notification offers a play button.
        button(notification(MEDIA_NOTIFICATION), android.R.drawable.ic_media_play);

        // starting other audio stops the running service first
        shadowOf(audioManager()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // A new start through the manager stops the running service first, so "stopped" follows
        // "started" before the second start.
        ServiceController<GenericAudioService> service = play("file:///audio/b.mp3", "B");
        assertEquals(Arrays.asList("started GENERIC", "stopped GENERIC"), mEvents.subList(0, 2));
        // Destroying the first service is left to the test, and its player stays in mPlayers,
        // which is why the focus checks take the last player.
        denied.destroy();
        waitFor(() -> binder(service).isPrepared());
        assertTrue(binder(service).getPlayWhenReady());

        // The listener passed with the service's latest focus request, called directly to simulate
        // focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager()).getLastAudioFocusRequest().listener;
        MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
        // A duck-able transient loss lowers the volume to 0.1 without pausing; regaining focus
        // restores 1.0 and playback continues.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(binder(service).getPlayWhenReady());
        // A permanent loss pauses playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(binder(service).getPlayWhenReady());
        service.destroy();
    }

    @Test
    public void errorsGoToTheBoundListenerInTheForegroundAndToANotificationInTheBackground() throws Exception {
        ServiceController<GenericAudioService> service = play("file:///audio/a.mp3", "A");
        waitFor(() -> binder(service).isPrepared());
        List<Exception> errors = new ArrayList<>();
        // With a listener bound, errors are meant for it rather than for a notification.
        binder(service).setAudioEventListener(new AudioEventListener() {
            @Override
            public void onStateChanged(int state, boolean playWhenReady) {
            }

            @Override
            public void onError(Exception error) {
                errors.add(error);
            }
        });
        // MEDIA_ERROR_IO as the extra code makes the shadow player report a failure; the service
        // stops itself and reports the error once.
        shadowOf(mPlayers.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        waitFor(() -> mEvents.contains("stopped GENERIC"));
        assertEquals(1, errors.size());
        assertNull(notification(ERROR_NOTIFICATION));
        service.destroy();

        // in the background
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        // With no running processes reported, the app counts as not in the foreground, so the next
        // error is expected as a notification instead.
        shadowOf(am).setProcesses(Collections.emptyList());
        ServiceController<GenericAudioService> background = play("file:///audio/b.mp3", "B");
        waitFor(() -> binder(background).isPrepared());
        // Index 1 is the player of the second service started in this test; index 0 belonged to
        // the first.
        shadowOf(mPlayers.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        waitFor(() -> notification(ERROR_NOTIFICATION) != null);
        assertEquals(mApp.getString(R.string.audio_error_message),
                notification(ERROR_NOTIFICATION).extras.getString(Notification.EXTRA_TEXT));
        // The error notification replaces the playback one, and the service still reports a stop.
        assertNull(notification(MEDIA_NOTIFICATION));
        assertEquals("stopped GENERIC", mEvents.get(mEvents.size() - 1));
        background.destroy();

        // a load without a title is refused with the error, and never reported as started
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Clearing the notifications and events lets the next checks see only what the title-less
        // load causes.
        mEvents.clear();
        // The intent is built by hand with no title, bypassing the launch data builder, and is
        // delivered straight to a fresh service without going through the manager.
        Robolectric.buildService(GenericAudioService.class, new Intent(mApp, GenericAudioService.class)
                .setAction("AudioService.action.LOAD_AUDIO").setData(Uri.parse("file:///audio/c.mp3")))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(notification(ERROR_NOTIFICATION));
        // Refused before starting, so the manager never reports a start.
        assertTrue(mEvents.isEmpty());
    }

    private View bar(DetailsView_Fragment page) {
        // The bottom bar that hosts the player view while audio runs; it stays gone otherwise.
        return page.getView().findViewById(R.id.bbv_bottom_bar);
    }

    private static String text(View player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsPageControlsTheRunningAudioThroughTheServiceBinder() throws Exception {
        DetailsView_Fragment page = AppTestUtil.open(mActivity, new Nav(new Venue(2)));
        // With no audio running, the page shows no player bar.
        assertEquals(View.GONE, bar(page).getVisibility());

        ServiceController<GenericAudioService> service = play("file:///audio/talk.mp3", "Opening talk");
        // The player view is added to the bar only after the page binds to the service and it has
        // prepared, so both conditions are awaited together.
        waitFor(() -> binder(service).isPrepared() && bar(page).findViewById(R.id.media_player) != null);
        View player = bar(page).findViewById(R.id.media_player);
        assertEquals(View.VISIBLE, bar(page).getVisibility());
        assertEquals("Opening talk", text(player, R.id.media_title));
        // 5,500 ms of looper time lets playback advance and the time label refresh; 5,500 ms is
        // shown as 00:05 and the 60,000 ms duration as 01:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("00:05 / 01:00", text(player, R.id.media_time));
        // The play/pause button's content description names the action a tap would take, so it
        // reads pause while playing.
        assertEquals(mApp.getString(R.string.audio_pause), player.findViewById(R.id.media_play_pause).getContentDescription());

        // The click goes through the bound binder; idling lets the service apply it before the
        // check.
        player.findViewById(R.id.media_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(binder(service).getPlayWhenReady());
        assertEquals(mApp.getString(R.string.audio_play), player.findViewById(R.id.media_play_pause).getContentDescription());

        SeekBar seekBar = player.findViewById(R.id.media_seek_bar);
        // Calling the listener with fromUser true stands in for dragging the bar to 30,000 ms,
        // which seeks the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30_000, binder(service).getCurrentPosition());
        // A further second lets the periodic refresh show 00:30; playback is paused, so the
        // position stays at 30,000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:30 / 01:00", text(player, R.id.media_time));

        // Cancel stops the service, removes the player view, hides the bar and unbinds the page's
        // single connection.
        player.findViewById(R.id.media_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stopped GENERIC", mEvents.get(mEvents.size() - 1));
        assertNull(bar(page).findViewById(R.id.media_player));
        assertEquals(View.GONE, bar(page).getVisibility());
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        service.destroy();
    }

    @Test
    public void pageOpenedOverRunningAudioBindsAndShowsItsErrorsInADialog() throws Exception {
        ServiceController<GenericAudioService> service = play("file:///audio/talk.mp3", "Opening talk");
        waitFor(() -> binder(service).isPrepared());
        // Opening the page after the audio has started must still bind to the running service and
        // show its player.
        DetailsView_Fragment page = AppTestUtil.open(mActivity, new Nav(new Venue(2)));
        waitFor(() -> bar(page).findViewById(R.id.media_player) != null);

        // Unlike the foreground case with a bound listener, the page reacts to the error with a
        // dialog showing the app's error text and removes its player view.
        shadowOf(mPlayers.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.audio_error_message), shadowOf(dialog).getMessage().toString());
        assertNull(bar(page).findViewById(R.id.media_player));
        service.destroy();
    }
}
