/*
 * Shared steps for the Robolectric tests: waiting on asynchronous answers, creating signed-in
 * users through the app's own User calls, faking installed packages and push messages, and reading
 * screens. waitFor is the core; Answer.awaitValues, startedActivity and the other helpers poll
 * through it while idling the main looper. Accounts and device ids are made unique with an atomic
 * counter plus nanoTime. The list helpers scroll a RecyclerView row by row because only laid-out
 * rows can be read.
 */
package com.belmetor.money.make.cash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.fcm.MyFcmListenerService;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.util.DeviceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: wait for the app's network answers, a signed-in user, and reading the screens. */
public final class TestSupport {

    /**
     * Feeds newEmail; being atomic, concurrent calls still get distinct numbers.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private TestSupport() {
    }

    /** Records what a request hands its listener. */
    public static class Answer implements IDataResponseEventListener {
        /**
         * Volatile because the callbacks may run on another thread while waitFor polls on the test
         * thread.
         */
        public volatile boolean done;
        public List<?> values;
        /**
         * Never cleared here; a caller that reuses one Answer must reset it, as SetupRulesTest
         * does.
         */
        public String error;

        @Override
        public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
            this.values = values;
            done = true;
        }

        @Override
        public void onError(NetworkManager.RequestId requestId, String errorMsg) {
            error = errorMsg;
            done = true;
        }

        /** Waits for the answer and gives its values; an error fails the test. */
        public List<?> awaitValues() {
            waitFor(() -> done);
            // An error fails the test even though a response callback may also have set values.
            if (error != null) throw new AssertionError(error);
            return values;
        }
    }

    public static BackendServer backend() {
        return TestApplicationState.backend;
    }

    /** Idles the main looper until the condition holds (the app answers on other threads). */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // Up to 200 rounds of idle, check, then a 25 ms sleep, so about five seconds plus idle
            // time; one final idle and check precede the failure.
            for (int i = 0; i < 200; i++) {
                shadowOf(getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(25);
            }
            shadowOf(getMainLooper()).idle();
            assertTrue("condition not met in time", condition.call());
        } catch (Exception e) {
            // assertTrue's failure is an Error, not an Exception, so it passes this catch
            // unchanged; only exceptions thrown by the condition are wrapped.
            throw new AssertionError(e);
        }
    }

    /** A fresh email and device id for each user, as the backend binds one account to a device. */
    public static String newEmail() {
        // For example, the third call gives "user3-" followed by the current nanoTime and
        // "@example.com".
        return "user" + COUNTER.incrementAndGet() + "-" + System.nanoTime() + "@example.com";
    }

    /** Signs a new user up through the app's own User.signUp, so the app holds its tokens. */
    public static String signedInUser() {
        final String email = newEmail();
        // The device id comes from the email, so each new user also gets its own device.
        DeviceUtils.setDeviceId("device-" + email);
        Answer answer = new Answer();
        User.getInstance().signUp(ApplicationState.getAppContext(), email, "secret1", answer);
        answer.awaitValues();
        return email;
    }

    /** Loads the signed-in user's balance through the app's User.getBalance and waits for it. */
    public static void loadBalance() {
        Answer answer = new Answer();
        User.getInstance().getBalance(ApplicationState.getAppContext(), answer);
        answer.awaitValues();
    }

    /** Makes the package manager list an installed app. */
    public static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Only the package names are set, which is enough for the package manager to list the app
        // as installed.
        shadowOf(ApplicationState.getAppContext().getPackageManager()).installPackage(info);
    }

    /** Delivers a data message as the messaging service stand-in receives it. */
    public static void deliverPush(String id, String actionLink, String actionExtras) {
        Intent message = new Intent().putExtra("from", "/topics/offers").putExtra("id", id)
                .putExtra("message_unexpanded", "A new offer").putExtra("data_title_unexpanded", "Earn more")
                .putExtra("action_link", actionLink);
        // action_extras is put only when given, so a null leaves the extra absent rather than
        // present and empty.
        if (actionExtras != null) message.putExtra("action_extras", actionExtras);
        // The service is created and handed the message through startCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(MyFcmListenerService.class, message).create().startCommand(0, 1);
    }

    public static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Shows MainActivity's tab at that position and gives its fragment. */
    public static <T extends Fragment> T openTab(MainActivity activity, int position, Class<T> type) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(position);
        // Idling lets the pager attach the tab's fragment before it is looked up.
        shadowOf(getMainLooper()).idle();
        return fragmentOfType(activity, type);
    }

    /** MainActivity's fragment of that type (a tab's, or a dialog's). */
    public static <T extends Fragment> T fragmentOfType(MainActivity activity, Class<T> type) {
        // Returns the first fragment of that type the manager lists, and fails the test when none
        // is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The next activity started that the filter takes, waiting for it; others (such as a permission request) are skipped. */
    public static Intent startedActivity(Activity activity, Predicate<Intent> filter) {
        // A one-element array lets the lambda record the match across waitFor's rounds.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // The queue is drained in order, and each rejected intent is consumed, so a later call
            // cannot see it.
            while (found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null) {
                if (filter.test(i)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The title of the alert dialog showing last, or null when none shows. */
    public static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing title into the text "null".
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    public static String toolbarBalance(Activity activity) {
        return text(activity.getWindow().getDecorView(), R.id.toolbar_balance);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The item names as the list shows them, scrolling through every row (null while not laid out). */
    public static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Each row is scrolled into view first, since only laid-out rows have a view holder; a
        // null entry keeps the list index equal to the adapter position.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            names.add(row == null ? null : text(row, R.id.name));
        }
        return names;
    }

    /** The row at that position, scrolled into view (null while not laid out). */
    public static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    public static View rowNamed(RecyclerView list, String name) {
        // Finds the name's position through rowNames, then scrolls that row into view.
        return rowAt(list, rowNames(list).indexOf(name));
    }
}
