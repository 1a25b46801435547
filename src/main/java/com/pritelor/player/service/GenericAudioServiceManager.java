package com.pritelor.player.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.selbero.azimov.Controller;
import com.selbero.azimov.pojo.Nav;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Generic audio service manager implementation
 */
public class GenericAudioServiceManager implements AudioServiceManager {

  /**
   * CopyOnWriteArraySet lets listeners add or remove themselves while a notification loop is
   * running, and it drops duplicate registrations.
   */
  private final CopyOnWriteArraySet<EventListener> mEventListeners;
  private final Context mContext;
  /**
   * Null means no service is known to be running; it is set only when the started service reports
   * back by broadcast.
   */
  private AudioServiceType mCurrentAudioServiceType = null;

  /**
   * Constructor
   *
   * @param context Context
   */
  public GenericAudioServiceManager(final Context context) {
    mContext = context;
    mEventListeners = new CopyOnWriteArraySet<>();

    final IntentFilter intentFilter = new IntentFilter(ACTION_ON_SERVICE_STARTED);
    intentFilter.addAction(ACTION_STOP_SERVICE);

    // This receiver is never unregistered, so it lives as long as the local broadcast manager and
    // keeps this manager reachable.
    BroadcastReceiver audioServiceEventReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent != null) {
          String action = intent.getAction();

          // A broadcast with no action would make this switch throw; the filter only admits the
          // two actions handled here.
          switch (action) {
            case ACTION_ON_SERVICE_STARTED:
              // An unknown or missing type name gives null, and then the broadcast is ignored and
              // no listener is told.
              AudioServiceType audioServiceType = AudioServiceType
                  .getTypeForName(intent.getStringExtra(EXTRA_SERVICE_TYPE));
              if (audioServiceType != null) {
                // The type is stored before listeners are notified, so a listener calling
                // getCurrentServiceType sees the new service.
                setCurrentServiceType(audioServiceType);
                notifyOnServiceStarted(audioServiceType);
              }
              break;
            case ACTION_STOP_SERVICE:
              stopCurrentService();
              break;
          }
        }
      }
    };

    LocalBroadcastManager.getInstance(context).registerReceiver(audioServiceEventReceiver,
        intentFilter);
  }

  /**
   * Notifies listeners that a service has started
   *
   * @param serviceType The service type
   */
  public void notifyOnServiceStarted(AudioServiceType serviceType) {
    if (serviceType != null) {
      for (EventListener listener : mEventListeners) {
        listener.onAudioServiceStarted(serviceType);
      }
    }
  }

  /**
   * Notifies listeners that a service has stopped
   *
   * @param serviceType The service type
   */
  private void notifyOnServiceStopped(AudioServiceType serviceType) {
    if (serviceType != null) {
      for (EventListener listener : mEventListeners) {
        listener.onAudioServiceStopped(serviceType);
      }
    }
  }

  /**
   * Sets the current service type
   *
   * @param audioServiceType The new audio service type
   */
  private synchronized void setCurrentServiceType(AudioServiceType audioServiceType) {
    mCurrentAudioServiceType = audioServiceType;
  }

  /**
   * Creates a service intent
   *
   * @param serviceType The service type to create the intent for
   * @return Intent
   */
  private Intent createServiceIntent(AudioServiceType serviceType) {
    // The application context from Controller is used rather than mContext, so the intent does not
    // depend on which context built this manager.
    return new Intent(Controller.getContext(), serviceType.serviceClass);
  }

  /**
   * Creates the start audio service intent to load data to an audio service
   *
   * @param serviceType  The audio service type to load
   * @param audioUri     URI of the audio file to play (remote or local)
   * @param title        Item title to display in a notification
   * @param subTitle     Item sub title to display in a notification
   * @param thumbnailUrl Thumbnail URL to display in a notification
   * @param contentNav   The content navigation to go to when a notification is clicked
   * @return Intent
   */
  private Intent createStartAudioServiceIntent(@NonNull AudioServiceType serviceType,
      @NonNull Uri audioUri, @NonNull String title, @Nullable String subTitle,
      @Nullable String thumbnailUrl, @Nullable Nav contentNav) {

    Intent serviceIntent = createServiceIntent(serviceType);

    return serviceIntent.setAction("AudioService.action.LOAD_AUDIO").setData(audioUri)
        .putExtra("AudioService.extra.TITLE", title)
        .putExtra("AudioService.extra.SUBTITLE", subTitle)
        .putExtra("AudioService.extra.THUMBNAIL_URL", thumbnailUrl)
        .putExtra("AudioService.extra.CONTENT_NAV", contentNav);
  }

  @Override
  public void startAudioService(@NonNull AudioServiceLaunchData audioServiceLaunchData) {
    // Only one audio service runs at a time; the previous one is stopped, and its listeners told,
    // before the new one starts.
    stopCurrentService();
    // The current type is not set here; it is recorded only when the ON_SERVICE_STARTED broadcast
    // arrives.
    mContext.startService(audioServiceLaunchData.getIntent());
  }

  /**
   * Gets the current running services type (null means no service is running)
   *
   * @return AudioServiceType (nullable)
   */
  @Nullable
  @Override
  public synchronized AudioServiceType getCurrentServiceType() {
    return mCurrentAudioServiceType;
  }

  @Override
  public void stopCurrentService() {
    // The type is read once so the stop, the notification and the reset all use the same value
    // even if another thread changes it.
    AudioServiceType audioServiceType = getCurrentServiceType();
    if (audioServiceType != null) {
      mContext.stopService(createServiceIntent(audioServiceType));
      notifyOnServiceStopped(audioServiceType);
      // It is cleared after listeners are told, so during onAudioServiceStopped the stopped type
      // is still current.
      setCurrentServiceType(null);
    }
  }

  @Override
  public void addEventListener(@NonNull EventListener listener) {
    mEventListeners.add(listener);
  }

  @Override
  public void removeEventListener(@NonNull EventListener listener) {
    mEventListeners.remove(listener);
  }
}
