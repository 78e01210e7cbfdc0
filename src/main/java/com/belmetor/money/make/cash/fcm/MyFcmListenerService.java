/*
 * Turns incoming FCM data messages into local notifications that open MainActivity.
 * onMessageReceived acts only when the payload has a message_unexpanded key. It copies the data
 * map into a Push, then uses action_link to decide whether a tap carries an app_id (a bare package
 * name) or an offer_url (a web or market link). It also reads optional JSON action_extras for
 * OS-version limits and campaign details. The message is dropped without a notification when the
 * named package is not installed or the device OS version falls outside the limits; otherwise
 * showNotificationMessage hands the Push and Intent to NotificationUtils.
 */
package com.belmetor.money.make.cash.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Patterns;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.domain.Push;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.LogUtil;
import com.belmetor.money.make.cash.util.NotificationUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";

    /**
     * Replaced with a new instance on every showNotificationMessage call, so it holds only the
     * most recent one.
     */
    private NotificationUtils notificationUtils;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        LogUtil.d("PUSH: " + data.toString());

        Push push = new Push();

        // Payloads without message_unexpanded are ignored entirely; that key marks a message that
        // should produce a notification.
        if (data.containsKey("message_unexpanded")) {
            push.setMessageUnexpanded(data.get("message_unexpanded"));
            // The expanded text falls back to the unexpanded text, so the expanded view always has
            // a body.
            push.setMessageExpanded(data.containsKey("message_expanded") ? data.get("message_expanded") : data.get("message_unexpanded"));
            // The id, visibility and priority values go through Integer.valueOf, so a non-numeric
            // value such as "abc" throws NumberFormatException before any notification is built.
            push.setId(data.containsKey("id") ? Integer.valueOf(data.get("id")) : 0);
            // Missing text fields become empty strings rather than null, which the later isEmpty
            // checks on the action link and extras rely on.
            push.setTicker(data.containsKey("ticker") ? data.get("ticker") : "");
            // These flags are set only when the key is present; any value other than exactly
            // "true" (case-sensitive, so "True" counts) gives false, and an absent key keeps the
            // Push default.
            if (data.containsKey("is_on_going")) push.setOnGoing(data.get("is_on_going").equals("true"));
            if (data.containsKey("is_cancelable")) push.setCancelable(data.get("is_cancelable").equals("true"));
            push.setDataTitleUnexpanded(data.containsKey("data_title_unexpanded") ? data.get("data_title_unexpanded") : "");
            push.setDataTitleExpanded(data.containsKey("data_title_expanded") ? data.get("data_title_expanded") : "");
            push.setContentInfo(data.containsKey("content_info") ? data.get("content_info") : "");
            push.setSummaryText(data.containsKey("summary_text") ? data.get("summary_text") : "");
            push.setLargeIconUnexpanded(data.containsKey("large_icon_unexpanded") ? data.get("large_icon_unexpanded") : "");
            push.setLargeIconExpanded(data.containsKey("large_icon_expanded") ? data.get("large_icon_expanded") : "");
            push.setImage(data.containsKey("image") ? data.get("image") : "");
            push.setActionLink(data.containsKey("action_link") ? data.get("action_link") : "");
            push.setActionText(data.containsKey("action_text") ? data.get("action_text") : "");
            push.setActionExtras(data.containsKey("action_extras") ? data.get("action_extras") : "");
            push.setTimestamp(data.containsKey("created_at") ? data.get("created_at") : "");
            // Visibility and priority keep their Push defaults when absent.
            if(data.containsKey("visibility")) push.setVisibility(Integer.valueOf(data.get("visibility")));
            if(data.containsKey("priority")) push.setPriority(Integer.valueOf(data.get("priority")));

            if (from.startsWith("/topics/")) {
                // message received from some topic.
            }

            /* NOTIFICATIOn ACTION */
            // If app link like href or market://detail or whatever.
            Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

            // With no action link, the intent opens MainActivity with no extras and action_extras
            // is never read.
            if (!push.getActionLink().isEmpty()) {
                if( !StringUtils.contains(push.getActionLink(), "/") && Pattern.compile("^[a-zA-Z]+([.][a-zA-Z]+)+").matcher(push.getActionLink()).matches() ) {
                    // Check if app is install:
                    if( !DeviceUtils.getInstance().isPackageInstalled(getApplicationContext(), push.getActionLink()) ) {
                        // Not installed, just update as deleted.
                        User.getInstance().setAppAsDeleted(getApplicationContext(), push.getActionLink(), null);

                        // Returns after recording the app as deleted, so no notification is shown
                        // for it.
                        return;
                    }
                    resultIntent.putExtra("app_id", push.getActionLink());
                } else if( Patterns.WEB_URL.matcher(push.getActionLink()).matches() || StringUtils.startsWith(push.getActionLink(), "market://details?id=")) {
                    // If offer link then start "check install" process:
                    resultIntent.putExtra("offer_url", push.getActionLink());
                }

                // The extras must be a JSON object string; unparsable JSON or a non-object value
                // makes Gson throw here.
                if (!push.getActionExtras().isEmpty()) {
                    JsonObject extraJson = new Gson().fromJson(push.getActionExtras(), JsonElement.class).getAsJsonObject();

                    // Check min_os_version and max_os_version:
                    double osVersion = DeviceUtils.convertStrOsVersionToDouble(DeviceUtils.getOsVersion());
                    // A missing min defaults to "0" and a missing max to "999999", so an absent
                    // limit does not restrict. For example, with converted values min 5.0, max 6.0
                    // and device 7.0, 7.0 > 6.0 and the message is dropped.
                    double minOsVer = DeviceUtils.convertStrOsVersionToDouble( extraJson.has("min_os_version") ? extraJson.get("min_os_version").getAsString() : "0");
                    double maxOsVer = DeviceUtils.convertStrOsVersionToDouble( extraJson.has("max_os_version") ? extraJson.get("max_os_version").getAsString() : "999999");

                    // Is there any max os os version?
                    if( maxOsVer == -1 ) maxOsVer = 999999;

                    // Check os version:
                    if( osVersion < minOsVer || osVersion > maxOsVer ) {
                        // An out-of-range device gets no notification at all, even though the link
                        // extras were already put on the intent.
                        return;
                    }

                    // Each campaign field is copied only when present and is read as a string.
                    if (extraJson.has("campaign_id"))
                        resultIntent.putExtra("campaign_id", extraJson.get("campaign_id").getAsString());

                    if (extraJson.has("target_id"))
                        resultIntent.putExtra("target_id", extraJson.get("target_id").getAsString());

                    if (extraJson.has("offer_name"))
                        resultIntent.putExtra("offer_name", extraJson.get("offer_name").getAsString());
                }
            }

            // A link that matches neither the package pattern nor the URL test still reaches this
            // point, so the notification opens MainActivity without app_id or offer_url.
            showNotificationMessage(getApplicationContext(), push, resultIntent);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message FCM message received.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity instance forward instead of stacking a new one
        // on top of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("FCM Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 0 means each call replaces the previous notification from this method.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, Push push, Intent intent) {
        notificationUtils = new NotificationUtils(context);

        // setFlags overwrites any flags already on the intent; CLEAR_TASK only takes effect
        // together with NEW_TASK, so the tap starts MainActivity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(push, intent);
    }
}
