package com.belmetor.money.make.cash;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.fcm.MyFcmListenerService;
import com.belmetor.money.make.cash.fcm.RegistrationIntentService;
import com.belmetor.money.make.cash.util.Settings;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /** Delivers a data message as the messaging service stand-in receives it. */
    static void push(String id, String actionLink, String actionExtras) {
        Intent message = new Intent().putExtra("from", "/topics/offers").putExtra("id", id)
                .putExtra("message_unexpanded", "A new offer").putExtra("data_title_unexpanded", "Earn more")
                .putExtra("action_link", actionLink);
        if (actionExtras != null) message.putExtra("action_extras", actionExtras);
        Robolectric.buildService(MyFcmListenerService.class, message).create().startCommand(0, 1);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Job 19: a push becomes a notification that opens MainActivity with its extras; a missing app is reported. */
    @Test
    public void pushMessage() throws Exception {
        push("7", "market://details?id=com.example.puzzlequest", "{\"campaign_id\":\"101\",\"target_id\":\"1011\"}");

        Notification shown = shadowOf(notifications()).getNotification(7);
        assertEquals("A new offer", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Earn more", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("market://details?id=com.example.puzzlequest", opens.getStringExtra("offer_url"));
        assertEquals("101", opens.getStringExtra("campaign_id"));
        assertEquals("1011", opens.getStringExtra("target_id"));

        // A package that is not installed is reported as deleted and shows nothing.
        push("8", "com.example.removedapp", null);
        assertEquals(1, shadowOf(notifications()).size());
        waitFor(() -> backend().deletedApps.toString().contains("com.example.removedapp"));
    }

    /** Job 20: send_token sends the token once; topics are subscribed and unsubscribed. */
    @Test
    public void pushRegistration() {
        final String email = TestSupport.signedInUser();
        final String token = FirebaseInstanceId.getInstance().getToken();
        Intent sendToken = new Intent().putExtra("key", "send_token");
        Robolectric.buildIntentService(RegistrationIntentService.class, sendToken).create().handleIntent();
        waitFor(() -> token.equals(backend().account(email).fcmToken)
                && (Boolean) Settings.getInstance().getObjectPreference("sentTokenToServer", false));

        // Once sent, it is not sent again (a later call's answer arrives while the account stays as set here).
        backend().account(email).fcmToken = null;
        Robolectric.buildIntentService(RegistrationIntentService.class, sendToken).create().handleIntent();
        UpkeepTest.Answer balance = new UpkeepTest.Answer();
        User.getInstance().getBalance(RuntimeEnvironment.getApplication(), balance);
        waitFor(() -> balance.done);
        assertNull(backend().account(email).fcmToken);

        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent().putExtra("key", "subscribe")
                .putExtra("topic", new String[]{"offers"})).create().handleIntent();
        assertTrue(lastTopics().contains("offers"));
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent().putExtra("key", "unsubscribe")
                .putExtra("topic", new String[]{"offers"})).create().handleIntent();
        assertEquals("topics []", lastTopics());
    }

    private static String lastTopics() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseMessaging");
        return logs.get(logs.size() - 1).msg;
    }
}
