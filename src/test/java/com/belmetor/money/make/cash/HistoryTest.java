/*
 * Robolectric tests for the two history lists: ActionsFragment on the main screen and
 * WithdrawsFragment on the fifth tab. Each test signs a user in, puts JSON rows into that account
 * in TestSupport's backend and starts MainActivity. It then waits until the list shows the
 * expected number of rows and reads the row views. The helpers build the rows' JSON, write
 * created_at in GMT relative to the current clock, add up the countdown digits and read the image
 * address from the image view's tag.
 */
package com.belmetor.money.make.cash;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.fragment.ActionsFragment;
import com.belmetor.money.make.cash.fragment.WithdrawsFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.fragmentOfType;
import static com.belmetor.money.make.cash.TestSupport.openTab;
import static com.belmetor.money.make.cash.TestSupport.text;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions history, the withdraw history and the pending countdown. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** PostGetActions; names and images by type; Completed, Rejected, Pending with a countdown. */
    @Test
    public void actionsHistory() {
        String email = TestSupport.signedInUser();
        List<JsonObject> actions = backend().account(email).actions;
        // Campaign and App_Usage rows carry campaign_details as a JSON string with a name and a
        // relative image_url. The Store_Rate_Us row has none, so its name and picture must come
        // from the type alone.
        actions.add(action("Campaign", "Completed", "2017-01-01 08:00:00", "{\"name\":\"Shop Smart\",\"image_url\":\"/storage/img/offers/shopsmart.png\"}"));
        actions.add(action("App_Usage", "Rejected", "2017-01-02 08:00:00", "{\"name\":\"Fit Daily\",\"image_url\":\"/storage/img/offers/fitdaily.png\"}"));
        // Created 60 seconds ago, so it is well inside the 10-hour window and still counting down.
        actions.add(action("Store_Rate_Us", "Pending", ago(60), null));

        // Rows stay in backend order, so getChildAt(0..2) matches the three rows added above.
        RecyclerView list = list(fragmentOfType(Robolectric.buildActivity(MainActivity.class).setup().get(), ActionsFragment.class), 3);

        View completed = list.getChildAt(0);
        assertEquals("Shop Smart", text(completed, R.id.name));
        // The relative image_url is joined onto the backend's base address.
        assertEquals("http://localhost:18080/storage/img/offers/shopsmart.png", image(completed));
        assertEquals("Completed", text(completed, R.id.status));
        assertEquals(View.VISIBLE, completed.findViewById(R.id.date).getVisibility());
        assertEquals(View.GONE, completed.findViewById(R.id.counter).getVisibility());

        View rejected = list.getChildAt(1);
        // An App_Usage row gets " - app usage" after the campaign's name.
        assertEquals("Fit Daily - app usage", text(rejected, R.id.name));
        assertEquals("http://localhost:18080/storage/img/offers/fitdaily.png", image(rejected));
        // A Rejected action shows "Try again" rather than the word Rejected.
        assertEquals("Try again", text(rejected, R.id.status));

        View pending = list.getChildAt(2);
        assertEquals("Store Rate Us", text(pending, R.id.name));
        // With no details, the name is the type with spaces for underscores, and the picture path
        // is built from the lower-cased type under the share images.
        assertEquals("http://localhost:18080/storage/img/share/store_rate_us.png", image(pending));
        assertEquals("Pending", text(pending, R.id.status));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.counter).getVisibility());
        assertEquals(View.GONE, pending.findViewById(R.id.date).getVisibility());

        // The pending row's holder bound again to the completed action keeps it when the old countdown would end.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(pending), 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(10));
        assertEquals("Completed", text(pending, R.id.status));
    }

    /** A pending action counts down to 10 hours after created_at, then shows "Try again" and the date. */
    @Test
    public void pendingCountdown() {
        String email = TestSupport.signedInUser();
        List<JsonObject> actions = backend().account(email).actions;
        // Created 2 h 30 min 30 s ago, so 7 h 29 min 30 s (26970 s) of the 10 hours remain. The
        // range below, above 26940 and up to 26970, allows up to 30 s between writing created_at
        // and reading the digits.
        actions.add(action("Plus_One_Android", "Pending", ago(2 * 3600 + 30 * 60 + 30), null));
        // Created 10 h 1 min ago, already past the window, so this row starts expired.
        actions.add(action("Like_Us_Facebook", "Pending", ago(10 * 3600 + 60), null));

        RecyclerView list = list(fragmentOfType(Robolectric.buildActivity(MainActivity.class).setup().get(), ActionsFragment.class), 2);

        View running = list.getChildAt(0);
        int left = secondsShown(running);
        assertTrue(String.valueOf(left), left > (7 * 60 + 29) * 60 && left <= (7 * 60 + 29) * 60 + 30);
        // Three seconds of main-looper time must lower the shown total by exactly 3, which pins
        // the counter to one tick per second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left - 3, secondsShown(running));
        assertEquals("Pending", text(running, R.id.status));

        View expired = list.getChildAt(1);
        assertEquals("Try again", text(expired, R.id.status));
        assertEquals(View.GONE, expired.findViewById(R.id.counter).getVisibility());
        assertEquals(View.VISIBLE, expired.findViewById(R.id.date).getVisibility());
        // An expired row shows a time, two spaces, a word and a comma, then a two-digit day and
        // another word.
        assertTrue(text(expired, R.id.date).matches("\\d\\d:\\d\\d:\\d\\d  \\w+, \\d\\d \\w+"));
    }

    /** PostGetWithdraws; Completed, Pending, Rejected and Contact Us. */
    @Test
    public void withdrawHistory() {
        String email = TestSupport.signedInUser();
        List<JsonObject> withdraws = backend().account(email).withdraws;
        // All four rows share one created_at. The method picks the row's picture, and the account
        // id is shown under it after "To:".
        withdraws.add(withdraw("PayPal", "me@example.com", 5, "Completed"));
        withdraws.add(withdraw("WebMoney", "Z123456789012", 7.5, "Pending"));
        withdraws.add(withdraw("Amazon", "me@example.com", 10, "Rejected"));
        withdraws.add(withdraw("PayPal", "me@example.com", 2.25, "Contact_Us"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 4 is the fifth tab, History, which holds WithdrawsFragment.
        RecyclerView list = list(openTab(activity, 4, WithdrawsFragment.class), 4);

        View first = list.getChildAt(0);
        assertEquals("PayPal\nTo: me@example.com", text(first, R.id.name));
        assertEquals("http://localhost:18080/storage/img/withdraw/paypal.png", image(first));
        // Unlike the actions list, the withdraw date is shown exactly as the backend sent it.
        assertEquals("2017-03-01 10:00:00", text(first, R.id.date));
        // Trailing zeros after a dot or comma are stripped, so "5", "5.0" or "5,00" all pass
        // whatever the format or locale.
        assertEquals("5", text(first, R.id.price).replaceAll("[.,]0+$", ""));
        assertEquals("Completed", text(first, R.id.status));
        assertEquals("Pending", text(list.getChildAt(1), R.id.status));
        assertEquals("Rejected", text(list.getChildAt(2), R.id.status));
        // The fourth row may be below the visible area. The list scrolls there, and the looper
        // runs the layout so findViewHolderForAdapterPosition can return its holder.
        list.scrollToPosition(3);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // The Contact_Us status is shown as "Contact us".
        assertEquals("Contact us", text(list.findViewHolderForAdapterPosition(3).itemView, R.id.status));
    }

    /** The tab's list, once it shows that many rows. */
    private static RecyclerView list(Fragment tab, int rows) {
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
        // Waiting for child views as well as the count makes sure the layout pass has run, not
        // only the data load. waitFor's own limit applies if the count never matches.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    /**
     * Every row uses id 1 and payment 0.5. A null details argument is added as a JSON null.
     */
    private static JsonObject action(String type, String status, String createdAt, String details) {
        JsonObject o = new JsonObject();
        o.addProperty("id", 1);
        o.addProperty("type", type);
        o.addProperty("status", status);
        o.addProperty("created_at", createdAt);
        o.addProperty("payment", 0.5);
        o.addProperty("campaign_details", details);
        return o;
    }

    private static JsonObject withdraw(String method, String accountId, double value, String status) {
        JsonObject o = new JsonObject();
        o.addProperty("id", 1);
        o.addProperty("value", value);
        o.addProperty("method", method);
        o.addProperty("account_id", accountId);
        o.addProperty("status", status);
        o.addProperty("created_at", "2017-03-01 10:00:00");
        return o;
    }

    /** The backend's created_at (GMT) of a moment the given seconds ago. */
    private static String ago(int seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        // seconds * 1000L keeps the arithmetic in long, so large offsets do not overflow int.
        return f.format(new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    /** The countdown's hh mm ss digits, in seconds. */
    private static int secondsShown(View row) {
        int[] digits = {R.id.hours_dig1, R.id.hours_dig2, R.id.minutes_dig1, R.id.minutes_dig2, R.id.seconds_dig1, R.id.seconds_dig2};
        // Place values of the six digit views. For example, the digits 0 7 2 9 3 0 give 7*3600 +
        // 2*600 + 9*60 + 3*10 = 26970.
        int[] weights = {36000, 3600, 600, 60, 10, 1};
        int seconds = 0;
        // Integer.parseInt throws NumberFormatException if any digit view is blank, which fails
        // the test.
        for (int i = 0; i < 6; i++) seconds += Integer.parseInt(text(row, digits[i])) * weights[i];
        return seconds;
    }

    /** The address Glide was asked to load into the row's picture. */
    private static String image(View row) {
        // The ImageView's tag holds the loader's request, whose private model field is read by
        // reflection. String.valueOf turns a missing model into "null" rather than throwing.
        return String.valueOf((Object) ReflectionHelpers.getField(((ImageView) row.findViewById(R.id.pic)).getTag(), "model"));
    }
}
