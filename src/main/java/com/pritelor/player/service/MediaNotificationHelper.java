/*
 * Builds and posts the media notification of an audio playback. A Builder collects texts, intents
 * and the extra actions on either side of play/pause, and build() hands it to the helper, which
 * reads it again on every showNotification call. showNotification rebuilds the whole notification,
 * picks the compact-view actions and, when its context is a Service, ties foreground state to
 * isPlaying. cancelNotification and showErrorNotification remove it, the latter leaving a separate
 * dismissable error notification.
 */
package com.pritelor.player.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;

import com.selbero.azimov.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The media notification of an audio service: title texts, the actions placed before and after the
 * play/pause button, tap and swipe intents. While playing, the service is kept in the foreground.
 */
public class MediaNotificationHelper {

    /**
     * The error notification has its own id, so cancelling the media one leaves it shown.
     */
    private static final int NOTIFICATION_ID = 4301;
    private static final int ERROR_NOTIFICATION_ID = 4302;
    private static final String CHANNEL_ID = "audio_playback";

    private final Context mContext;
    /**
     * Held by reference, so setters called on the builder after build() still change later
     * notifications.
     */
    private final Builder mBuilder;
    private Bitmap mLargeIcon;

    private MediaNotificationHelper(Builder builder) {
        mContext = builder.mContext;
        mBuilder = builder;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        mLargeIcon = largeIcon;
    }

    /** Shows (or updates) the notification with a pause button while playing, a play button otherwise. */
    public void showNotification(boolean isPlaying) {
        // Ongoing only while playing: a paused notification can be swiped away, which fires the
        // delete intent.
        final NotificationCompat.Builder builder = newBuilder()
                .setContentTitle(mBuilder.mTitle)
                .setContentText(mBuilder.mText)
                .setSubText(mBuilder.mSubText)
                .setLargeIcon(mLargeIcon)
                .setContentIntent(mBuilder.mContentIntent)
                .setDeleteIntent(mBuilder.mDeleteIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(isPlaying);

        // Indexes, in action order, of the buttons the compact view may show.
        final List<Integer> compact = new ArrayList<>();
        int index = 0;
        for (Action action : mBuilder.mBefore) {
            // Side actions get an empty title; hidden placeholders also have icon 0.
            builder.addAction(action.icon, "", action.intent);
            if (action.visible) {
                compact.add(index);
            }
            index++;
        }
        builder.addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                mContext.getString(isPlaying ? R.string.audio_pause : R.string.audio_play),
                isPlaying ? mBuilder.mPauseIntent : mBuilder.mPlayIntent);
        // Play/pause is always a compact candidate.
        compact.add(index++);
        for (Action action : mBuilder.mAfter) {
            builder.addAction(action.icon, "", action.intent);
            if (action.visible) {
                compact.add(index);
            }
            index++;
        }
        // The compact view shows at most three actions.
        final int[] compactIndexes = new int[Math.min(3, compact.size())];
        for (int i = 0; i < compactIndexes.length; i++) {
            compactIndexes[i] = compact.get(i);
        }
        builder.setStyle(new MediaStyle().setShowActionsInCompactView(compactIndexes));

        final Notification notification = builder.build();
        // For a Service, playing moves it to the foreground with this notification and returns,
        // since startForeground posts it. Pausing leaves the foreground but keeps the
        // notification, which notify below then updates.
        if (mContext instanceof Service) {
            final Service service = (Service) mContext;
            if (isPlaying) {
                service.startForeground(NOTIFICATION_ID, notification);
                return;
            }
            service.stopForeground(false);
        }
        NotificationManagerCompat.from(mContext).notify(NOTIFICATION_ID, notification);
    }

    public void cancelNotification() {
        // stopForeground(true) also removes the notification; cancel covers a context that is not
        // a Service.
        if (mContext instanceof Service) {
            ((Service) mContext).stopForeground(true);
        }
        NotificationManagerCompat.from(mContext).cancel(NOTIFICATION_ID);
    }

    /** Replaces the media notification with one saying the audio could not be played. */
    public void showErrorNotification() {
        // Auto-cancel: one tap on the error notification dismisses it.
        cancelNotification();
        final Notification notification = newBuilder()
                .setContentTitle(mBuilder.mTitle)
                .setContentText(mContext.getString(R.string.audio_error_message))
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat.from(mContext).notify(ERROR_NOTIFICATION_ID, notification);
    }

    private NotificationCompat.Builder newBuilder() {
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from API 26; the channel is created once and later calls reuse it,
            // with low importance so updates make no sound.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        mContext.getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // setShowWhen(false) hides the time stamp on every notification built here.
        return new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setShowWhen(false);
    }

    private static class Action {
        final int icon;
        final PendingIntent intent;
        final boolean visible;

        Action(int icon, PendingIntent intent, boolean visible) {
            // A hidden placeholder (icon -1) keeps its slot but draws nothing.
            this.icon = visible && icon > 0 ? icon : 0;
            this.intent = intent;
            this.visible = visible;
        }
    }

    /**
     * Play and pause intents are required up front; every other field may stay null, and actions
     * keep their order within each side.
     */
    public static class Builder {

        private final Context mContext;
        private final PendingIntent mPlayIntent;
        private final PendingIntent mPauseIntent;
        private final List<Action> mBefore = new ArrayList<>();
        private final List<Action> mAfter = new ArrayList<>();
        private String mTitle;
        private String mText;
        private String mSubText;
        private PendingIntent mContentIntent;
        private PendingIntent mDeleteIntent;

        public Builder(Context context, PendingIntent playIntent, PendingIntent pauseIntent) {
            mContext = context;
            mPlayIntent = playIntent;
            mPauseIntent = pauseIntent;
        }

        public Builder setContentTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setContentText(String text) {
            mText = text;
            return this;
        }

        public Builder setContentSubText(String subText) {
            mSubText = subText;
            return this;
        }

        /**
         * @param beforePlayPause placed left of the play/pause button, else right of it
         * @param visible         false for a placeholder that only keeps the layout balanced
         */
        public Builder addAction(int icon, PendingIntent intent, boolean beforePlayPause, boolean visible) {
            (beforePlayPause ? mBefore : mAfter).add(new Action(icon, intent, visible));
            return this;
        }

        public Builder addSeekBackwardAction(PendingIntent intent, boolean beforePlayPause, boolean visible) {
            // Same as addAction with the platform rewind icon; visible false keeps an empty slot.
            return addAction(android.R.drawable.ic_media_rew, intent, beforePlayPause, visible);
        }

        public Builder addSeekForwardAction(PendingIntent intent, boolean beforePlayPause, boolean visible) {
            return addAction(android.R.drawable.ic_media_ff, intent, beforePlayPause, visible);
        }

        public Builder setContentIntent(PendingIntent contentIntent) {
            mContentIntent = contentIntent;
            return this;
        }

        public Builder setDeleteIntent(PendingIntent deleteIntent) {
            mDeleteIntent = deleteIntent;
            return this;
        }

        public MediaNotificationHelper build() {
            // The helper keeps this builder rather than copying its fields.
            return new MediaNotificationHelper(this);
        }
    }
}
