package com.selbero.azimov.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;

/**
 * Navigation requests: a {@link ReplaceInfo} posted on the bus, which the host activity turns into
 * a screen. A Nav with an alert message (posted e.g. by a service) shows the message: in the
 * foreground as a dialog whose confirm button opens the alert's Nav (or the Nav itself) and whose
 * cancel button stays on the current screen; in the background, only if the alert may show in
 * the background, as a notification that opens the alert's Nav (or the Nav itself) when tapped.
 */
public class ReplaceInfoUtil {

    private static final String TAG = "com.selbero.azimov.util.ReplaceInfoUtil";
    private static final String CHANNEL_ID = "alerts";

    /**
     * Ids start at 1 and only grow, so every alert gets its own notification and its own id for
     * the pending intent.
     */
    private static int sNotificationId = 1;

    public static void post(Nav nav) {
        String message = nav.getAlertMessage();
        // An alert Nav never reaches the bus directly; it navigates only through the dialog button
        // or the notification tap.
        if (!TextUtils.isEmpty(message)) {
            if (Util.isAppInForeground()) {
                showAlertDialog(nav, message);
                return;
            } else {
                // A background alert that is not allowed in the background is dropped.
                if (nav.isAlertBackgroundEnabled()) {
                    notifyAlert(nav, message);
                }
                return;
            }
        }
        Log.d(TAG, "post " + nav);
        BusProvider.post(new ReplaceInfo(nav));
    }

    /** With deferred true the request is posted on the next main-loop pass (e.g. from inside a view callback). */
    public static void post(final Nav nav, boolean deferred) {
        if (!deferred) {
            post(nav);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                post(nav);
            }
        });
    }

    /** Opens the details of the object. */
    public static void post(DataObject dataObject) {
        post(new Nav(dataObject));
    }

    private static void showAlertDialog(Nav nav, final String message) {
        // A non-empty alert Nav string replaces the posted Nav as the target.
        final Nav target = TextUtils.isEmpty(nav.getAlertNav()) ? nav : new Nav(nav.getAlertNav());
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = DialogController.getCurrentActivity();
                // With no live activity, the alert is dropped and not retried.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BusProvider.post(new ReplaceInfo(target));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    private static void notifyAlert(Nav nav, String message) {
        Context context = Controller.getContext();
        int icon = 0;
        if (!TextUtils.isEmpty(nav.getAlertPicture())) {
            // getIdentifier gives 0 when no drawable has that name, so the app icon is used.
            icon = context.getResources().getIdentifier(nav.getAlertPicture(), "drawable", context.getPackageName());
        }
        if (icon == 0) {
            icon = R.drawable.app_icon;
        }
        Nav target = TextUtils.isEmpty(nav.getAlertNav()) ? nav : new Nav(nav.getAlertNav());
        int id;
        // Alerts can be posted from several threads; the lock keeps ids unique.
        synchronized (ReplaceInfoUtil.class) {
            id = sNotificationId++;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Channels exist from API 26. Creating one with an existing id does not add a second
        // channel.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new android.app.NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.util_alerts_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(target.toPendingIntent(id));
        // The tag plus the growing id keeps earlier alert notifications from being replaced.
        manager.notify(TAG, id, builder.build());
    }
}
