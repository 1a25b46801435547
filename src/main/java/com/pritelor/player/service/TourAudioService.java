package com.pritelor.player.service;

import android.content.Intent;

import com.google.android.exoplayer.ExoPlayer;
import com.pritelor.config.SEMANTICS;
import com.pritelor.tour.TourStatus;
import com.pritelor.tour.model.TourDbHelper;
import com.pritelor.tour.model.TourStopProgress;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

/**
 * The audio tour audio service implementation
 */
public class TourAudioService extends GenericAudioService {

  public static final String EXTRA_TOUR_STOP_SERIAL = "TourAudioService.extra.TOUR_STOP_SERIAL";

  private TourDbHelper mTourDbHelper;
  private TourStopProgress mTourStopProgress;

  @Override
  public void onCreate() {
    super.onCreate();

    mTourDbHelper = new TourDbHelper();
  }

  @Override
  public AudioServiceManager.AudioServiceType getServiceType() {
    return AudioServiceManager.AudioServiceType.TOUR;
  }

  @Override
  public void handleIntent(Intent intent) {
    // Fetch previous progress for the tour stop before loading the audio
    //
    if (intent != null && "AudioService.action.LOAD_AUDIO".equals(intent.getAction())) {
      // -1 marks a missing serial; intents without it load audio with no saved progress.
      long tourStopSerial = intent.getLongExtra(EXTRA_TOUR_STOP_SERIAL, -1L);
      mTourStopProgress = null;

      if (tourStopSerial != -1L) {
        Venue tourStop = new Venue(tourStopSerial);
        // A stop whose parent_ref is -1 has no tour, so no progress is looked up for it.
        long tourSerial = tourStop.parent_ref();

        if (tourSerial != -1L) {
          mTourStopProgress = mTourDbHelper.getTourStopProgress(tourStopSerial, tourSerial);
        }
      }
    }

    // Progress must be loaded before the base class handles the intent, because onFirstReady uses
    // it once the player is ready.
    super.handleIntent(intent);
  }

  @Override
  public void onFirstReady() {
    // Seek to the saved playback position once the player is ready
    //
    if (mTourStopProgress != null) {
      // Progress is stored in whole seconds; for example 42 seconds becomes a seek to 42000 ms.
      long progressMillis = mTourStopProgress.getProgressSeconds() * 1000L;

      // Zero means the stop was never played or was finished; it is saved as 1 second so the stop
      // counts as started.
      if (progressMillis == 0) {
        mTourStopProgress.setProgressSeconds(1);
        mTourDbHelper.saveTourStopProgress(mTourStopProgress);
      } else if (mMediaPlayer.getDuration() > progressMillis) {
        mMediaPlayer.seekTo(progressMillis);
      }
    }

    super.onFirstReady();
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    super.onStateChanged(playWhenReady, playbackState);

    switch (playbackState) {
      // Playback ended
      case ExoPlayer.STATE_ENDED:
        handleTourStopAudioComplete();
        break;
    }
  }

  @Override
  public void onDestroy() {
    // Save progress on destroy if the MediaPlayer was instantiated
    //
    if (mMediaPlayer != null && mHasReadyOnce && mTourStopProgress != null) {
      // Integer division drops the milliseconds, for example 42999 ms is saved as 42 seconds.
      long currentPosSeconds = mMediaPlayer.getCurrentPosition() / 1000;

      mTourStopProgress.setProgressSeconds(currentPosSeconds);
      mTourDbHelper.saveTourStopProgress(mTourStopProgress);
    }

    super.onDestroy();
  }

  /**
   * Called when a tour stops audio has completed
   */
  private void handleTourStopAudioComplete() {
    if (mTourStopProgress != null) {
      mTourStopProgress.setIsComplete(true);
      // Progress is reset to 0 so the next play of a finished stop starts from the beginning.
      mTourStopProgress.setProgressSeconds(0);
      mTourDbHelper.saveTourStopProgress(mTourStopProgress);

      showCompleteNotification();
    }
  }

  /**
   * Shows a notification dialog allowing the user to go to the next stop
   */
  private void showCompleteNotification() {
    if (mTourStopProgress != null) {
      Venue tour = new Venue(mTourStopProgress.getTourSerial());
      TourStatus tourStatus = mTourDbHelper.getTourStatus(tour);

      Nav nav;
      String alertMessage;

      // Tour is complete, notification should allow the user to navigate to the tour's
      // discover page
      //
      if (tourStatus == TourStatus.COMPLETE) {
        nav = mTourDbHelper.getDiscoverPageNav(mTourStopProgress.getTourSerial());

        if (nav == null) {
          // Without a discover page the alert opens the tour itself.
          nav = new Nav(tour);
        }

        alertMessage = SEMANTICS.audioTourEndConfirmationMessage();
      }

      // Tour is not complete, notification should allow the user to navigate to the next stop
      //
      else {
        long nextTourStopSerial = mTourDbHelper.getTourNextStop(tour);

        if (nextTourStopSerial != -1L) {
          nav = new Nav(new Venue(nextTourStopSerial));
        } else {
          nav = new Nav(tour);
        }

        alertMessage = SEMANTICS.audioTourNextStopConfirmationMessage();
      }

      // The alert points at the same navigation target it belongs to, using its string form.
      nav.setAlertNav(nav.toString());
      nav.setAlertMessage(alertMessage);
      nav.setAlertBackgroundEnabled(true);
      nav.setAlertPicture(getResources().getResourceEntryName(R.drawable.ic_notification_small_icon_tour));

      ReplaceInfoUtil.post(nav);
    }
  }
}
