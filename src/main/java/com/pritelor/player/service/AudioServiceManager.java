package com.pritelor.player.service;

import android.app.Service;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;

/**
 * Interface for classes that can start/stop an {@link AudioService}
 */
public interface AudioServiceManager {

    /** Local broadcast action sent to request that the current {@link AudioService} be stopped */
    String ACTION_STOP_SERVICE = "AudioServiceManager.action.STOP_SERVICE";

    /** Local broadcast action received by interested parties when the {@link AudioService} is started */
    String ACTION_ON_SERVICE_STARTED = "AudioServiceManager.action.ON_SERVICE_STARTED";

    /** Define intent extra to pass with {@link AudioServiceManager#ACTION_ON_SERVICE_STARTED} broadcasts */
    String EXTRA_SERVICE_TYPE = "AudioServiceManager.extra.SERVICE_TYPE";

    /** Specifies the different audio service types */
    public enum AudioServiceType {
        /**
         * Each constant names the Service class to start for that type, so a new service type
         * needs both a new constant and its class here.
         */
        GENERIC(GenericAudioService.class),
        TOUR(TourAudioService.class);

        public final Class<? extends Service> serviceClass;

        AudioServiceType(Class<? extends Service> serviceClass) {
            this.serviceClass = serviceClass;
        }

        /**
         * Returns null, not an exception, when the name matches no constant, for example a stale
         * or mistyped broadcast extra; callers must check the result for null.
         */
        @Nullable
        static AudioServiceType getTypeForName(String name) {
            AudioServiceType audioServiceType = null;

            try {
                // valueOf is case-sensitive and must match the enum name exactly, as written by
                // name() in the started broadcast. A null name throws NullPointerException, which
                // is not caught here.
                audioServiceType = valueOf(name);
            } catch (IllegalArgumentException e) {
                Log.e(AudioServiceType.class.getSimpleName(), "getTypeForName", e);
            }

            return audioServiceType;
        }
    }

    /** Listener for events from the {@link AudioService} */
    public interface EventListener {

        /**
         * Notifies the listener that the audio service was started
         *
         * @param audioServiceType the type of the audio service that started
         */
        void onAudioServiceStarted(@NonNull AudioServiceType audioServiceType);

        /**
         * Notifies the listener that the audio service was stopped
         *
         * @param audioServiceType the type of the audio service that was stopped
         */
        void onAudioServiceStopped(@NonNull AudioServiceType audioServiceType);
    }

    /**
     * Starts the {@link AudioService} with the supplied audio service data
     *
     * @param audioServiceData the data to start the AudioService with
     */
    void startAudioService(@NonNull AudioServiceLaunchData audioServiceData);

    /**
     * Stops the current {@link AudioService} if running
     */
    void stopCurrentService();

    /**
     * Registers for events from the {@link AudioService}
     *
     * @param eventListener listener to register
     */
    void addEventListener(@NonNull EventListener eventListener);

    /**
     * Removes the supplied listener from receiving events about the AudioService
     *
     * @param eventListener the listener to remove
     */
    void removeEventListener(@NonNull EventListener eventListener);

    /**
     * Gets the current service type, if any is running
     *
     * @return the current service type, null otherwise
     */
    @Nullable
    AudioServiceType getCurrentServiceType();
}
