package com.belmetor.money.make.cash;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.activity.SetupActivity;
import com.belmetor.money.make.cash.fragment.LikeUsDialogFragment;
import com.belmetor.money.make.cash.fragment.ShareFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.signedInUser;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14, share and earn: the share tab of MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static final String REFERRAL = "Invite your friends", RATE = "Rate us on Google Play",
            PLUS_ONE = "+1 us on Google", GOOGLE_INVITE = "Invite with Google",
            FACEBOOK_INVITE = "Invite on Facebook", WHATSAPP = "Invite on WhatsApp", LIKE = "Like us on Facebook";

    /** Header, a tap copying the ref id, the list from PostShare, and rate us credited to the balance. */
    @Test
    public void shareTabListsItemsAndRateUsIsCredited() {
        String email = signedInUser();
        BackendServer.Account account = backend().account(email);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = openShareTab(activity).getView();
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.recyclerView);
        waitFor(() -> names(list).contains(RATE));

        assertEquals(account.firstName + " " + account.lastName, text(tab, R.id.userName));
        assertEquals("Your referral code: " + account.refId + " ", text(tab, R.id.refId));
        assertEquals("Friends invited: 0.", text(tab, R.id.sharesNumber));
        tab.findViewById(R.id.shareHeader).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(account.refId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Referral code copied", ShadowToast.getTextOfLatestToast());

        row(list, RATE).performClick();
        assertEquals("market://details?id=" + activity.getPackageName(),
                started(shadowOf(activity), i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.toolbar_balance).equals("Balance: $0.1"));
        assertEquals("Store_Rate_Us", account.actions.get(0).get("type").getAsString());
    }

    /**
     * A guest gets GetShareMethods unfiltered and a tap sends them to setup; a signed-in user's
     * PostShare list drops the items whose app is not installed or that need Play services.
     */
    @Test
    public void guestListIsUnfilteredAndPostShareDropsItemsTheDeviceCannotDo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShareFragment share = openShareTab(activity);
        RecyclerView list = (RecyclerView) share.getView().findViewById(R.id.recyclerView);
        waitFor(() -> names(list).size() == 7);
        assertEquals("Guest", text(share.getView(), R.id.userName));
        row(list, RATE).performClick();
        started(shadowOf(activity), i -> i.getComponent() != null
                && SetupActivity.class.getName().equals(i.getComponent().getClassName()));

        signedInUser();
        share.onRefresh();
        waitFor(() -> names(list).equals(Arrays.asList(REFERRAL, RATE, FACEBOOK_INVITE, LIKE)));
        install("com.whatsapp");
        share.onRefresh();
        waitFor(() -> names(list).equals(Arrays.asList(REFERRAL, RATE, FACEBOOK_INVITE, WHATSAPP, LIKE)));
        install("com.google.android.gms");
        share.onRefresh();
        waitFor(() -> names(list).equals(Arrays.asList(REFERRAL, RATE, PLUS_ONE, GOOGLE_INVITE, FACEBOOK_INVITE, WHATSAPP, LIKE)));
    }

    /** The other item kinds: referral and WhatsApp shares, the +1 and like-us dialogs, the Google invite. */
    @Test
    public void shareItemKinds() {
        install("com.google.android.gms");
        install("com.whatsapp");
        String email = signedInUser();
        BackendServer.Account account = backend().account(email);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        RecyclerView list = (RecyclerView) openShareTab(activity).getView().findViewById(R.id.recyclerView);
        waitFor(() -> names(list).size() == 7);

        // Referral share: first the storage permission is asked for, then the chooser opens.
        row(list, REFERRAL).performClick();
        assertEquals(5, shadow.getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(list, REFERRAL).performClick();
        Intent shared = started(shadow, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(account.refId));
        assertNull(shared.getPackage());
        row(list, WHATSAPP).performClick();
        shared = started(shadow, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", shared.getPackage());

        // Google invite: the invite screen opens, carrying the ref id.
        row(list, GOOGLE_INVITE).performClick();
        assertTrue(started(shadow, i -> Intent.ACTION_SEND.equals(i.getAction()))
                .getStringExtra(Intent.EXTRA_TEXT).contains(account.refId));

        // +1: the dialog's button opens the +1 screen, whose OK credits Plus_One_Android.
        row(list, PLUS_ONE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.plus_one_button).performClick();
        Intent plusOne = started(shadow, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        shadow.receiveResult(plusOne, Activity.RESULT_OK, null);
        waitFor(() -> account.actions.size() == 1);
        assertEquals("Plus_One_Android", account.actions.get(0).get("type").getAsString());
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.toolbar_balance).equals("Balance: $0.1"));

        // Like us: the Facebook like screen answers that the page is liked; Like_Us_Facebook is credited.
        // Without the Facebook app the Like view reports an error later and the dialog closes itself.
        row(list, LIKE).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        LikeUsDialogFragment like = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LikeUsDialogFragment) like = (LikeUsDialogFragment) f;
        }
        Bundle args = new Bundle();
        args.putBoolean("object_is_liked", true);
        args.putString("social_sentence", "You like this.");
        like.onActivityResult(64209, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.platform.protocol.RESULT_ARGS", args));
        assertEquals("You like this.", ShadowToast.getTextOfLatestToast());
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.toolbar_balance).equals("Balance: $0.2"));
        assertEquals("Like_Us_Facebook", account.actions.get(0).get("type").getAsString());
    }

    private static ShareFragment openShareTab(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShareFragment) return (ShareFragment) f;
        }
        throw new AssertionError("no share tab");
    }

    /** The next started activity that the filter takes; others (such as a permission request) are skipped. */
    private static Intent started(ShadowActivity shadow, Predicate<Intent> filter) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while (found[0] == null && (i = shadow.getNextStartedActivity()) != null) {
                if (filter.test(i)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(ApplicationState.getAppContext().getPackageManager()).installPackage(info);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The item names as the list shows them, scrolling through every row (null while not laid out). */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            names.add(row == null ? null : text(row, R.id.name));
        }
        return names;
    }

    private static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static View row(RecyclerView list, String name) {
        return rowAt(list, names(list).indexOf(name));
    }
}
