/*
 * Turns a Push into a posted system notification. The caller builds the intent to open on tap.
 * showNotificationMessage registers the channel on Android O and later, wraps the intent in a
 * PendingIntent and builds a BigTextStyle notification from the push's fields. The instance holds
 * only the Context it was made with, and the NotificationManager is fetched again on every call.
 */
package com.belmetor.money.make.cash.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.domain.Push;

/**
 * Shows a push message as a notification that opens the given intent when tapped.
 */
public class NotificationUtils {

    /**
     * Both the channel registration and the builder use this id, and they must match for the
     * notification to appear on Android O and later.
     */
    private static final String CHANNEL_ID = "push_messages";

    private Context mContext;

    public NotificationUtils(Context context) {
        mContext = context;
    }

    /**
     * The collapsed view shows the unexpanded title and text, the expanded view the expanded
     * ones. The push id is the notification id, so a push with the same id replaces the last one.
     */
    public void showNotificationMessage(Push push, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name, so repeating this
            // on every message makes no duplicate channels.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take this
        // intent's extras. FLAG_IMMUTABLE exists only from API 23, hence the version check.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // The push id is the request code, so pushes with different ids keep separate
        // PendingIntents and a tap opens the right intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, push.getId(), intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(push.getTicker())
                .setContentTitle(push.getDataTitleUnexpanded())
                .setContentText(push.getMessageUnexpanded())
                .setContentInfo(push.getContentInfo())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(push.getDataTitleExpanded())
                        .bigText(push.getMessageExpanded())
                        .setSummaryText(push.getSummaryText()))
                .setOngoing(push.isOnGoing())
                .setAutoCancel(push.isCancelable())
                .setVisibility(push.getVisibility())
                .setPriority(push.getPriority())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        notificationManager.notify(push.getId(), builder.build());
    }
}
