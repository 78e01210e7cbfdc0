package com.belmetor.money.make.cash;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.fragment.WithdrawsMethodsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.latestDialogTitle;
import static com.belmetor.money.make.cash.TestSupport.loadBalance;
import static com.belmetor.money.make.cash.TestSupport.openTab;
import static com.belmetor.money.make.cash.TestSupport.rowNamed;
import static com.belmetor.money.make.cash.TestSupport.rowNames;
import static com.belmetor.money.make.cash.TestSupport.signedInUser;
import static com.belmetor.money.make.cash.TestSupport.text;
import static com.belmetor.money.make.cash.TestSupport.toolbarBalance;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Withdraw: the withdraw-methods tab of MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {

    /** A PayPal withdraw: the form, PostCreateWithdraw, the received popup, the balance reload. */
    @Test
    public void withdrawToPayPal() {
        String email = userWith(10, 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WithdrawsMethodsFragment tab = openTab(activity, 3, WithdrawsMethodsFragment.class);
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
        waitFor(() -> rowNames(list).contains("PayPal"));
        assertEquals("Balance: $10", toolbarBalance(activity));

        View paypal = rowNamed(list, "PayPal");
        paypal.performClick();
        ((EditText) paypal.findViewById(R.id.input_account)).setText("me@example.com");
        ((EditText) paypal.findViewById(R.id.input_amount)).setText("5");
        paypal.findViewById(R.id.btn_withdraw).performClick();
        waitFor(() -> "Request received".equals(latestDialogTitle()));
        BackendServer.Account account = backend().account(email);
        assertEquals(1, account.withdraws.size());
        assertEquals("me@example.com", account.withdraws.get(0).get("account_id").getAsString());
        assertEquals(5.0, account.withdraws.get(0).get("value").getAsDouble(), 0);
        waitFor(() -> toolbarBalance(activity).equals("Balance: $5"));

        // With a request pending, a refresh lists no methods and says so.
        tab.onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        TextView empty = (TextView) tab.getView().findViewById(R.id.emptyTextView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Your payment request is being processed.", empty.getText().toString());
    }

    /** Why a user cannot withdraw yet, the form's field checks, the decimal filter and the spinner. */
    @Test
    public void eligibilityMessagesAndFormChecks() {
        String email = userWith(4, 2);
        User.getInstance().setCountryCode("DE");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WithdrawsMethodsFragment tab = openTab(activity, 3, WithdrawsMethodsFragment.class);
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
        waitFor(() -> rowNames(list).size() == 3);

        View paypal = rowNamed(list, "PayPal");   // 2 offers and $5 needed
        assertEquals(View.GONE, paypal.findViewById(R.id.formLayout).getVisibility());
        assertEquals(View.GONE, paypal.findViewById(R.id.minCompletedOffers).getVisibility());
        assertEquals(View.VISIBLE, paypal.findViewById(R.id.minWithdrawMsg).getVisibility());
        assertEquals("The minimum withdrawal is $5.", text(paypal, R.id.minWithdrawMsg));
        View amazon = rowNamed(list, "Amazon");   // 3 offers and $5 needed
        assertEquals(View.VISIBLE, amazon.findViewById(R.id.minCompletedOffers).getVisibility());
        assertEquals("Complete at least 3 offers to withdraw.", text(amazon, R.id.minCompletedOffers));

        View webMoney = rowNamed(list, "WebMoney");   // 1 offer and $3 needed: the form, with the WM purse field
        assertEquals(View.VISIBLE, webMoney.findViewById(R.id.formLayout).getVisibility());
        assertEquals(View.GONE, webMoney.findViewById(R.id.input_account).getVisibility());
        EditText purse = (EditText) webMoney.findViewById(R.id.input_wm);
        EditText amount = (EditText) webMoney.findViewById(R.id.input_amount);
        purse.setText("Z12345");
        amount.setText("3.5");
        webMoney.findViewById(R.id.btn_withdraw).performClick();
        assertEquals("Enter Z and 12 digits", String.valueOf(purse.getError()));
        purse.setText("z123456789012");
        amount.setText("4.5");
        webMoney.findViewById(R.id.btn_withdraw).performClick();
        assertNull(purse.getError());
        assertEquals("Enter an amount between $3 and $4", String.valueOf(amount.getError()));
        amount.setText("");
        webMoney.findViewById(R.id.btn_withdraw).performClick();
        assertEquals("Enter an amount", String.valueOf(amount.getError()));
        amount.setText(".");
        webMoney.findViewById(R.id.btn_withdraw).performClick();
        assertEquals("Enter an amount", String.valueOf(amount.getError()));

        backend().credit(email, 8, 1);
        loadBalance();
        tab.onRefresh();
        waitFor(() -> rowNamed(list, "PayPal").findViewById(R.id.formLayout).getVisibility() == View.VISIBLE);
        paypal = rowNamed(list, "PayPal");
        EditText paypalAccount = (EditText) paypal.findViewById(R.id.input_account);
        amount = (EditText) paypal.findViewById(R.id.input_amount);
        paypalAccount.setText("not-an-email");
        amount.setText("12.5");
        paypal.findViewById(R.id.btn_withdraw).performClick();
        assertEquals("Enter a valid email address", String.valueOf(paypalAccount.getError()));
        assertEquals("Enter an amount between $5 and $12", String.valueOf(amount.getError()));
        // The amount takes at most 4 digits before the point and 2 after it.
        amount.setText("12.3");
        amount.append("4");
        amount.append("5");
        assertEquals("12.34", amount.getText().toString());
        amount.setText("1234");
        amount.append("5");
        assertEquals("1234", amount.getText().toString());
        // The spinner offers only the amounts the balance covers: 5 and 10 of 5, 10, 25.
        Spinner options = (Spinner) rowNamed(list, "Amazon").findViewById(R.id.spinner_amount);
        assertEquals(2, options.getAdapter().getCount());
        assertEquals("5.0$", options.getAdapter().getItem(0));
        assertEquals("10.0$", options.getAdapter().getItem(1));
        // Once the balance falls below the chosen option, the error shows on that option.
        amazon = rowNamed(list, "Amazon");
        ((EditText) amazon.findViewById(R.id.input_account)).setText("me@example.com");
        options.setSelection(1);
        shadowOf(getMainLooper()).idle();
        User.getInstance().setMoney(7);
        amazon.findViewById(R.id.btn_withdraw).performClick();
        assertEquals("Enter an amount between $5 and $7", String.valueOf(((TextView) options.getSelectedView()).getError()));

        assertTrue(backend().account(email).withdraws.isEmpty());
    }

    /** A method shows only where its included countries (if any) hold the user's and its excluded ones don't. */
    @Test
    public void methodsFollowTheUsersCountry() {
        userWith(0, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WithdrawsMethodsFragment tab = openTab(activity, 3, WithdrawsMethodsFragment.class);
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
        String[][] cases = {
                {"WORLDWIDE", "PayPal", "WebMoney"},
                {"US", "PayPal", "Amazon"},
                {"DE", "PayPal", "WebMoney", "Amazon"}};
        for (String[] c : cases) {
            User.getInstance().setCountryCode(c[0]);
            tab.onRefresh();
            List<String> expected = Arrays.asList(c).subList(1, c.length);
            waitFor(() -> rowNames(list).equals(expected));
        }
    }

    /** A signed-in user with money and completed offers, whose balance the app has loaded. */
    private static String userWith(double money, int offers) {
        // The country look-up of the app's start lands first, so that the country is the account's.
        waitFor(() -> "US".equals(User.getInstance().getCountryCode()));
        String email = signedInUser();
        backend().credit(email, money, offers);
        loadBalance();
        return email;
    }
}
