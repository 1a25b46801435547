/*
 * Plays one audio source at a time in a background service that is driven by intents. handleIntent
 * routes the play/pause, seek, load and cancel actions. A load stores its fields, builds the media
 * notification, fetches a thumbnail, creates the player through a factory, requests audio focus
 * and announces the start with a local broadcast. Player callbacks keep the wake and wifi locks,
 * the notification and analytics in step with playback, and pass events on to the single listener
 * held by the binder. Cancelling broadcasts a stop request and leaves the teardown to onDestroy.
 */
package com.pritelor.player.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pritelor.analytics.AnalyticsManager;
import com.pritelor.analytics.events.GenericAnalyticEvent;
import com.pritelor.core.model.Product;
import com.pritelor.core.util.Log;
import com.pritelor.player.AzimovMediaPlayer;
import com.pritelor.player.AzimovMediaPlayerFactory;
import com.pritelor.player.GenericAzimovMediaPlayerFactory;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.text.Cue;
import com.selbero.azimov.R;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;

import java.util.List;

/**
 * Generic audio service for playing audio files.
 */
public class GenericAudioService extends Service implements AudioService,
        AzimovMediaPlayer.EventListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Taken from the load intent's data. It is null until a load arrives and is passed to the
     * player factory.
     */
    protected Uri mAudioUri;

    /**
     * Read from the load intent. Title and subtitle label the notification and are served by the
     * binder, and the title also starts every analytics label.
     */
    protected String mTitle, mSubtitle, mThumbnailUrl;

    /**
     * Optional target. When it is present, tapping the notification fires its pending intent; when
     * it is null, a tap does nothing.
     */
    protected Nav mContentNav;

    /**
     * Rebuilt on every load and never cleared. onStartCommand treats null as "no audio has been
     * loaded yet".
     */
    protected MediaNotificationHelper mNotificationHelper;

    /**
     * mHasReadyOnce becomes true on the first READY state of each player and is reset by release.
     * mRequiresInternet is true only for http or https URIs and is the only gate on the wifi lock.
     */
    protected boolean mHasReadyOnce, mRequiresInternet;

    /**
     * Fetched once in onCreate. If it is null, every analytics call is skipped.
     */
    private AnalyticsManager mAnalyticsManager;

    /**
     * Null before the first good load and after release, so the intent and binder paths check it
     * before use.
     */
    protected AzimovMediaPlayer mMediaPlayer;

    private static final String TAG = GenericAudioService.class.getSimpleName();

    /**
     * Partial lock, created in onCreate, that keeps the CPU running with the screen off. It is
     * held only between acquireWakeLocks and releaseWakeLocks.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Created in onCreate and held only for streamed sources while playback is wanted.
     */
    private WifiManager.WifiLock mWifiLock;

    /**
     * One binder per service instance is handed to every client. All clients therefore share one
     * listener slot.
     */
    private GenericAudioServiceBinder mBinder;

    /**
     * Creates the locks and the binder once per service instance. Later loads reuse them instead
     * of recreating them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ".WakeLock");

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG + ".WifiLock");

        mBinder = new GenericAudioServiceBinder();

        mAnalyticsManager = Product.getInstance().getAnalyticsManager();
    }

    /**
     * Every start request, including a notification button tap, arrives here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a load action goes to handleIntent, where a null intent is ignored.
        if (mNotificationHelper == null && intent != null && !"AudioService.action.LOAD_AUDIO".equalsIgnoreCase(intent.getAction())) {
            // the service was started with something other than a load request before any audio was loaded,
            // so just cancel any leftover media notification
            PendingIntent dummyIntent = PendingIntent.getService(this, 1,
                    new Intent(this, GenericAudioService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // Built only so that cancelNotification can be called. Its pending intents point at
            // this service with no action.
            MediaNotificationHelper notificationHelper = new MediaNotificationHelper.Builder(this, dummyIntent, dummyIntent).build();
            notificationHelper.cancelNotification();
        } else {
            handleIntent(intent);
        }

        // START_NOT_STICKY keeps Android from recreating the service with a null intent after it
        // is killed, so interrupted playback does not restart by itself.
        return START_NOT_STICKY;
    }

    /**
     * Routes intents by action string. Play, pause and seek are ignored while no player exists,
     * and an unrecognised action does nothing.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        switch (action) {
            // Play/Pause when ready
            case "AudioService.action.PLAY_WHEN_READY":
            case "AudioService.action.PAUSE_WHEN_READY":
                if (mMediaPlayer != null) {
                    // Both actions share this body, so PLAY gives true and PAUSE gives false. Each
                    // change is logged with the current position.
                    boolean playWhenReady = "AudioService.action.PLAY_WHEN_READY".equals(action);
                    mMediaPlayer.setPlayWhenReady(playWhenReady);
                    onAnalyticsEvent(playWhenReady ? "Play Media" : "Pause Media", true);
                }

                break;

            // Seek Forward / Backward
            case "AudioService.action.SEEK_FORWARD":
            case "AudioService.action.SEEK_BACKWARD":
                if (mMediaPlayer != null) {
                    long duration = mMediaPlayer.getDuration();

                    // seeking is skipped when the duration is unknown
                    if (duration != -1L) {
                        // Jumps 10 s either way. An unknown duration is reported as -1, which is
                        // why the check above skips seeking in that case.
                        long seekOffset = "AudioService.action.SEEK_BACKWARD".equals(action) ? -10000L : 10000L;
                        long currentPosition = mMediaPlayer.getCurrentPosition();
                        // Clamps to between 0 and 50 ms before the end. Example with a 60000 ms
                        // track: backward from 5000 gives -5000, clamped to 0; forward from 55000
                        // gives 65000, clamped to 59950.
                        long skipTo = Math.min(Math.max(currentPosition + seekOffset, 0), duration - 50);
                        mMediaPlayer.seekTo(skipTo);
                    }
                }

                break;

            // Loading audio
            case "AudioService.action.LOAD_AUDIO":
                handleLoadAudio(intent);
                break;

            // Cancel audio
            case "AudioService.action.CANCEL_AUDIO":
                handleCancelAudio();
                break;

            default:

        }
    }

    /**
     * Stores every field before anything else, because the notification builder, the analytics
     * label and the lock code all read them.
     */
    private void handleLoadAudio(Intent intent) {
        mAudioUri = intent.getData();
        mTitle = intent.getStringExtra("AudioService.extra.TITLE");
        mSubtitle = intent.getStringExtra("AudioService.extra.SUBTITLE");
        mThumbnailUrl = intent.getStringExtra("AudioService.extra.THUMBNAIL_URL");
        mContentNav = (Nav) intent.getSerializableExtra("AudioService.extra.CONTENT_NAV");
        // The scheme check decides whether the wifi lock is taken; "http" and "https" both ignore
        // case.
        mRequiresInternet = mAudioUri != null && ("http".equalsIgnoreCase(mAudioUri.getScheme()) || "https".equalsIgnoreCase(mAudioUri.getScheme()));

        // Just a quick check to ensure that there's a uri and a title otherwise report an error
        boolean isBadIntent = mAudioUri == null || TextUtils.isEmpty(mTitle);

        // make sure we set up the notification helper first as if there's an error we'll want to notify
        createNotificationHelper();

        // No player is built here. onError reports the problem through the helper just created and
        // then broadcasts a stop request.
        if (isBadIntent) {
            onError(new Exception("Invalid Intent supplied to service. Uri and Title must not be null or empty"));
        } else {
            loadThumbnail();
            // instantiatePlayer first releases any current player, so a second load replaces the
            // audio that is already playing.
            instantiatePlayer();

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            Intent onServiceStartedIntent = new Intent(AudioServiceManager.ACTION_ON_SERVICE_STARTED);
            // The extra carries the enum constant's name, which AudioServiceType.getTypeForName
            // can turn back into the type. A subclass reports its own type through getServiceType.
            onServiceStartedIntent.putExtra(AudioServiceManager.EXTRA_SERVICE_TYPE, getServiceType().name());
            lbm.sendBroadcast(onServiceStartedIntent);

            // Logged without a position.
            onAnalyticsEvent("Load Media", false);
        }
    }

    /**
     * Builds a new helper for each load. All pending intents target the service class of
     * getServiceType, so a subclass's buttons come back to that subclass through onStartCommand.
     */
    public void createNotificationHelper() {
        // Every pending intent below uses request code 1. They stay distinct because their actions
        // differ, and FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        Class<? extends Service> serviceClass = getServiceType().serviceClass;

        // Play action
        PendingIntent playIntent = PendingIntent.getService(this, 1,
                new Intent(this, serviceClass).setAction("AudioService.action.PLAY_WHEN_READY"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Pause action
        PendingIntent pauseIntent = PendingIntent.getService(this, 1,
                new Intent(this, serviceClass).setAction("AudioService.action.PAUSE_WHEN_READY"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Seek backward action
        PendingIntent seekBackwardIntent = PendingIntent.getService(this, 1,
                new Intent(this, serviceClass).setAction("AudioService.action.SEEK_BACKWARD"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Seek forward action
        PendingIntent seekForwardIntent = PendingIntent.getService(this, 1,
                new Intent(this, serviceClass).setAction("AudioService.action.SEEK_FORWARD"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Tapping the notification opens the content nav, if any
        PendingIntent intent = mContentNav == null ? null : mContentNav.toPendingIntent(1);

        // Swiping the notification away cancels the audio
        PendingIntent deleteIntent = PendingIntent.getService(this, 1,
                new Intent(this, serviceClass).setAction("AudioService.action.CANCEL_AUDIO"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // dummy intent for unused ui elements
        PendingIntent dummyIntent = PendingIntent.getService(this, 1,
                new Intent(this, serviceClass).setAction("dummy_action"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // build the notification using the helper
        mNotificationHelper = new MediaNotificationHelper.Builder(this, playIntent, pauseIntent)
                .setContentTitle(mTitle)
                .setContentText(mSubtitle)
                .setContentSubText(getString(R.string.app_name))
                .addAction(-1, dummyIntent, true, false)
                .addSeekBackwardAction(seekBackwardIntent, true, true)
                .addSeekForwardAction(seekForwardIntent, false, true)
                .addAction(-1, dummyIntent, false, false)
                .setContentIntent(intent)
                .setDeleteIntent(deleteIntent)
                .build();
    }

    /**
     * Does nothing for a null or empty URL. Otherwise it fetches a 72 dp bitmap and stores it as
     * the notification's large icon.
     */
    public void loadThumbnail() {
        if (!TextUtils.isEmpty(mThumbnailUrl)) {
            // load the thumbnail from url and set it as the notification's large icon
            int size = Util.dpToPixel(72);
            ImageUtil.LoadBitmapFromUrl.with(mThumbnailUrl, new FileCache.ListenerBitmap() {
                @Override
                public void resourceLoaded(String uri, Bitmap fileDownloaded, boolean newThread) {
                    // The callback can fire after a new load or a release, so it checks both the
                    // helper and the bitmap.
                    if (mNotificationHelper != null && fileDownloaded != null) {
                        mNotificationHelper.setLargeIcon(fileDownloaded);

                        // if the audio has loaded then show the notification again on the UI thread so that it will
                        // include the thumbnail
                        if (mHasReadyOnce) {
                            // The callback may run off the main thread (see newThread), so the
                            // redraw is posted to the UI thread. Before the first READY no redraw
                            // is needed, because onFirstReady shows the notification and picks up
                            // the icon then.
                            Util.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because release may have run between posting
                                    // and running, clearing the player and the flag.
                                    if (mHasReadyOnce && mMediaPlayer != null && mNotificationHelper != null) {
                                        mNotificationHelper.showNotification(mMediaPlayer.getPlayWhenReady());
                                    }
                                }
                            });
                        }
                    }
                }
            }).maxSize(size, size).run();
        }
    }

    /**
     * Only broadcasts a stop request. The player, audio focus, locks and notification are released
     * in onDestroy once the service is destroyed.
     */
    public void handleCancelAudio() {
        // Broadcast a request to stop the service
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(AudioServiceManager.ACTION_STOP_SERVICE);
        lbm.sendBroadcast(intent);
    }

    /**
     * Public, non-final hooks. The notification targets and the started broadcast follow
     * getServiceType, and the player comes from getMediaPlayerFactory.
     */
    public AudioServiceManager.AudioServiceType getServiceType() {
        return AudioServiceManager.AudioServiceType.GENERIC;
    }

    public AzimovMediaPlayerFactory getMediaPlayerFactory() {
        // A new factory is created for every load.
        return new GenericAzimovMediaPlayerFactory();
    }

    /**
     * Requires mNotificationHelper to be non-null, which handleLoadAudio ensures by building it
     * just before. release runs first, so the old player, its locks and its notification are gone
     * and mHasReadyOnce is false for the new player.
     */
    private void instantiatePlayer() {
        // clean up existing player if necessary
        release();

        // build the player from the uri
        AzimovMediaPlayerFactory factory = getMediaPlayerFactory();
        mMediaPlayer = factory.getMediaPlayer(this, mAudioUri, 0);
        // The listener is set before prepare so that early state changes reach onStateChanged.
        mMediaPlayer.setListener(this);
        mMediaPlayer.prepare();

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Requests permanent focus on the music stream with this service as the focus listener, so
        // later losses arrive at onAudioFocusChange. If focus is denied, the audio loads paused.
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mMediaPlayer.setPlayWhenReady(true);
        } else {
            mMediaPlayer.setPlayWhenReady(false);
        }

        // show the notification (won't include a thumbnail until the media has loaded, then we'll show again if necessary)
        mNotificationHelper.showNotification(mMediaPlayer.getPlayWhenReady());

        // acquire all necessary wake locks to reduce the chance that playback is interrupted
        acquireWakeLocks();
    }

    /**
     * Tolerates a missing player or helper. The helper itself is kept so that a later error can
     * still show a notification.
     */
    public void release() {
        // release audio focus so other components can play audio
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.abandonAudioFocus(this);

        releaseWakeLocks();

        // release the player
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // any time we release media player we should also remove the notification
        if (mNotificationHelper != null) {
            mNotificationHelper.cancelNotification();
        }

        mHasReadyOnce = false;
    }

    /**
     * The isHeld checks matter because these locks are reference counted by default. A second
     * acquire would otherwise need a second release.
     */
    public void acquireWakeLocks() {
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        // The wifi lock is taken only for http(s) sources; releaseWakeLocks releases a held one
        // whatever the current source, so a local load after a stream drops it.
        if (mRequiresInternet && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    /**
     * Releases only the locks that are held, so it can be called repeatedly from state changes and
     * release.
     */
    public void releaseWakeLocks() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * Runs once per player, from the first READY state. It sets the locks to match whether
     * playback will start, redraws the notification (now with the thumbnail if it has arrived) and
     * logs play or pause with a position.
     */
    public void onFirstReady() {
        String action;

        if (mMediaPlayer.getPlayWhenReady()) {
            acquireWakeLocks();
            action = "Play Media";
        } else {
            releaseWakeLocks();
            action = "Pause Media";
        }

        mNotificationHelper.showNotification(mMediaPlayer.getPlayWhenReady());

        onAnalyticsEvent(action, true);
    }

    /**
     * Example: position 30000 ms of a 120000 ms track gives 0.25 × 100 = 25, so the label is
     * "Title: X Pos: 25". An unknown duration (-1) or a missing player gives Pos 0 or no position
     * at all. Float division keeps the result from truncating to 0.
     */
    public void onAnalyticsEvent(String action, boolean includeCurrentPosition) {
        if (mAnalyticsManager != null) {
            String label = "Title: " + mTitle;

            if (includeCurrentPosition && mMediaPlayer != null) {
                int posPc = 0;
                long duration = mMediaPlayer.getDuration();
                if (duration != -1L) {
                    long pos = mMediaPlayer.getCurrentPosition();
                    posPc = (int) (((float) pos / (float) duration) * 100);
                }
                label = label + " Pos: " + posPc;
            }

            mAnalyticsManager.onAnalyticEvent(new GenericAnalyticEvent("Audio",
                    action, label));
        }
    }

    // *********************************************************************************************

    // Lifecycle callbacks

    // *********************************************************************************************

    @Override
    public void onDestroy() {
        // The close event is logged before release nulls the player, so the last position is still
        // available.
        super.onDestroy();

        onAnalyticsEvent("Close Media", true);

        release();
    }

    @Override
    public @Nullable
    AudioService.AudioServiceBinder onBind(Intent intent) {
        // Returns the same binder for every bind.
        return mBinder;
    }

    // *********************************************************************************************

    // Implementation of events dispatched from the audio player

    // *********************************************************************************************

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        // Before the first READY, the locks and notification stay as instantiatePlayer left them.
        // That first READY does not enter this block because the flag is set only in the switch
        // below, so onFirstReady does the syncing instead.
        if (mHasReadyOnce) {
            // acquire/release the locks as necessary
            if (playWhenReady) {
                acquireWakeLocks();
            } else {
                releaseWakeLocks();
            }

            // update the state of the notification
            mNotificationHelper.showNotification(mMediaPlayer.getPlayWhenReady());
        }

        switch (state) {
            case ExoPlayer.STATE_READY:
                if (!mHasReadyOnce) {
                    mHasReadyOnce = true;
                    onFirstReady();
                }

                break;

            case ExoPlayer.STATE_ENDED:
                // rewind to the start and pause
                mMediaPlayer.seekTo(0);
                mMediaPlayer.setPlayWhenReady(false);

                onAnalyticsEvent("Media Complete", false);

                break;
        }

        // alert any listeners
        mBinder.notifyStateChanged(state, playWhenReady);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // do nothing
    }

    @Override
    public void onSubtitleCues(List<Cue> subtitleCueList) {
        // do nothing
    }

    @Override
    public void onError(Exception error) {
        // While the app is in the foreground the error goes to the binder listener, if one is set.
        // Otherwise the helper shows an error notification. Either way a stop request follows.
        if (Util.isAppInForeground()) {
            // if the app is in the foreground display the error using the listeners
            mBinder.notifyError(error);
        } else {
            // if the app is not the foreground display an error notification
            mNotificationHelper.showErrorNotification();
        }

        // always cancel the audio when an error has occurred
        handleCancelAudio();
    }

    // *********************************************************************************************

    // Remainder

    // *********************************************************************************************

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Loss and transient loss pause playback. Duck lowers the volume to 10% and gain restores
        // full volume, but gain does not resume a pause. Any other value logs the raw number.
        String logMsg = focusChange + ": ";
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                logMsg = "AUDIOFOCUS_LOSS : pausing audio...";
                mMediaPlayer.setPlayWhenReady(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                logMsg = "AUDIOFOCUS_LOSS_TRANSIENT : pausing audio...";
                mMediaPlayer.setPlayWhenReady(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                logMsg = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK : ducking audio...";
                mMediaPlayer.setVolume(0.1f);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                logMsg = "AUDIOFOCUS_GAIN : unducking audio...";
                mMediaPlayer.setVolume(1.0f);
                break;
        }
        Log.i(TAG, logMsg);
    }

    /**
     * An inner class, so it reads the service's fields directly and always reflects the current
     * load. Each setAudioEventListener call replaces the single listener.
     */
    public class GenericAudioServiceBinder extends Binder implements AudioService.AudioServiceBinder {

        private AudioEventListener mListener;

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getSubtitle() {
            return mSubtitle;
        }

        @Override
        public void setAudioEventListener(AudioEventListener listener) {
            mListener = listener;
        }

        @Override
        public boolean isPrepared() {
            // True only once the current player has reached READY.
            return mHasReadyOnce;
        }

        @Override
        public int getState() {
            // Reports IDLE while no player exists.
            return mMediaPlayer == null ? ExoPlayer.STATE_IDLE : mMediaPlayer.getState();
        }

        @Override
        public void setPlayWhenReady(boolean playWhenReady) {
            if (mMediaPlayer != null) {
                mMediaPlayer.setPlayWhenReady(playWhenReady);
                // Logged the same way as the notification's play and pause actions.
                onAnalyticsEvent(playWhenReady ? "Play Media" : "Pause Media", true);
            }
        }

        @Override
        public boolean getPlayWhenReady() {
            return mMediaPlayer != null && mMediaPlayer.getPlayWhenReady();
        }

        @Override
        public int getBufferPercentage() {
            // With no player this returns 0 for buffer, 0 for position and -1 for duration, which
            // matches the unknown-duration value used elsewhere.
            return mMediaPlayer != null ? mMediaPlayer.getBufferedPercentage() : 0;
        }

        @Override
        public long getCurrentPosition() {
            return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0L;
        }

        @Override
        public long getDuration() {
            return mMediaPlayer != null ? mMediaPlayer.getDuration() : -1L;
        }

        @Override
        public void seekTo(long timeMillis) {
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(timeMillis);
            }
        }

        @Override
        public void cancelAudio() {
            // Has the same effect as swiping the notification away.
            handleCancelAudio();
        }

        // ****************************************************************************************

        public void notifyStateChanged(int state, boolean playWhenReady) {
            // Events are dropped while no listener is set.
            if (mListener != null) {
                mListener.onStateChanged(state, playWhenReady);
            }
        }

        public void notifyError(Exception error) {
            if (mListener != null) {
                mListener.onError(error);
            }
        }
    }
}
