/*
 * Drives the app's push and registration paths under Robolectric and checks what they visibly
 * leave behind. pushMessage feeds pushes through deliverPush and reads the resulting notification
 * and its saved intent from the shadow NotificationManager. It then checks that a push for an
 * absent package shows nothing and ends up in the backend's deletedApps. pushRegistration runs
 * RegistrationIntentService by hand for each intent key and checks the account's FCM token and the
 * sentTokenToServer preference. It reads the FirebaseMessaging log tag to see topic changes, and
 * both tests rest on TestSupport's shared backend and signed-in user.
 */
package com.belmetor.money.make.cash;

import android.app.Notification;
import android.content.Intent;

import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.fcm.RegistrationIntentService;
import com.belmetor.money.make.cash.util.Settings;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.deliverPush;
import static com.belmetor.money.make.cash.TestSupport.loadBalance;
import static com.belmetor.money.make.cash.TestSupport.notificationManager;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /** A push becomes a notification that opens MainActivity with its extras; a missing app is reported. */
    @Test
    public void pushMessage() throws Exception {
        // The first argument is the notification id, looked up as 7 below, and the JSON extras
        // come back as separate intent extras.
        deliverPush("7", "market://details?id=com.example.puzzlequest", "{\"campaign_id\":\"101\",\"target_id\":\"1011\"}");

        Notification shown = shadowOf(notificationManager()).getNotification(7);
        assertEquals("A new offer", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Earn more", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent is a PendingIntent; its shadow keeps the wrapped Intent so its target
        // and extras can be checked.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("market://details?id=com.example.puzzlequest", opens.getStringExtra("offer_url"));
        assertEquals("101", opens.getStringExtra("campaign_id"));
        assertEquals("1011", opens.getStringExtra("target_id"));

        // A package that is not installed is reported as deleted and shows nothing.
        deliverPush("8", "com.example.removedapp", null);
        // Still only the notification with id 7, so the push for the absent package added none.
        assertEquals(1, shadowOf(notificationManager()).size());
        // The report reaches the backend asynchronously, so the test waits on deletedApps' text
        // instead of checking it at once.
        waitFor(() -> backend().deletedApps.toString().contains("com.example.removedapp"));
    }

    /** send_token sends the token once; topics are subscribed and unsubscribed. */
    @Test
    public void pushRegistration() {
        final String email = TestSupport.signedInUser();
        final String token = FirebaseInstanceId.getInstance().getToken();
        Intent sendToken = new Intent().putExtra("key", "send_token");
        Robolectric.buildIntentService(RegistrationIntentService.class, sendToken).create().handleIntent();
        // Both must hold: the backend account carries the current instance token, and the
        // preference records that it was sent.
        waitFor(() -> token.equals(backend().account(email).fcmToken)
                && (Boolean) Settings.getInstance().getObjectPreference("sentTokenToServer", false));

        // Once sent, it is not sent again (a later call's answer arrives while the account stays as set here).
        backend().account(email).fcmToken = null;
        Robolectric.buildIntentService(RegistrationIntentService.class, sendToken).create().handleIntent();
        loadBalance();
        // Still null after the balance round trip, so the second send_token call sent nothing.
        assertNull(backend().account(email).fcmToken);

        // The topic extra is a String array, so one intent can carry several topics.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent().putExtra("key", "subscribe")
                .putExtra("topic", new String[]{"offers"})).create().handleIntent();
        assertTrue(lastTopics().contains("offers"));
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent().putExtra("key", "unsubscribe")
                .putExtra("topic", new String[]{"offers"})).create().handleIntent();
        // After unsubscribing, the latest log line lists no topics.
        assertEquals("topics []", lastTopics());
    }

    private static String lastTopics() {
        // Only the newest entry counts; with no entries for the tag, get(-1) throws
        // IndexOutOfBoundsException.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseMessaging");
        return logs.get(logs.size() - 1).msg;
    }
}
