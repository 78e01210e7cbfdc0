/*
 * Exercises MainActivity's share tab (pager position 2, a ShareFragment) against the local backend
 * server. It covers what the list holds for guests and signed-in users, what each item kind
 * starts, and how credited actions reach the toolbar balance. Each test may sign a user up, builds
 * MainActivity, opens the tab and waits until the RecyclerView shows the expected rows, since
 * answers arrive on other threads. Which rows a signed-in user sees depends on packages registered
 * with installPackage, so installs come before the activity is built or the list is refreshed.
 * Started intents are drained in order by startedActivity, which discards those its filter
 * rejects.
 */
package com.belmetor.money.make.cash;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.activity.SetupActivity;
import com.belmetor.money.make.cash.fragment.LikeUsDialogFragment;
import com.belmetor.money.make.cash.fragment.ShareFragment;
import com.belmetor.money.make.cash.util.Settings;
import com.google.android.gms.appinvite.AppInviteReferral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.BackendServer;

import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.installPackage;
import static com.belmetor.money.make.cash.TestSupport.openTab;
import static com.belmetor.money.make.cash.TestSupport.rowNamed;
import static com.belmetor.money.make.cash.TestSupport.rowNames;
import static com.belmetor.money.make.cash.TestSupport.signedInUser;
import static com.belmetor.money.make.cash.TestSupport.startedActivity;
import static com.belmetor.money.make.cash.TestSupport.fragmentOfType;
import static com.belmetor.money.make.cash.TestSupport.text;
import static com.belmetor.money.make.cash.TestSupport.toolbarBalance;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share and earn: the share tab of MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Row labels exactly as each row's name view shows them; rowNamed looks rows up by these
     * strings.
     */
    private static final String REFERRAL = "Invite your friends", RATE = "Rate us on Google Play",
            PLUS_ONE = "+1 us on Google", GOOGLE_INVITE = "Invite with Google",
            FACEBOOK_INVITE = "Invite on Facebook", WHATSAPP = "Invite on WhatsApp", LIKE = "Like us on Facebook";

    /** Header, a tap copying the ref id, the list from PostShare, rate us credited to the balance, and a pull reloading it. */
    @Test
    public void shareTabListsItemsAndRateUsIsCredited() {
        String email = signedInUser();
        // The backend's record of the account supplies the names and refId the header must show,
        // and the actions it has credited.
        BackendServer.Account account = backend().account(email);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = openTab(activity, 2, ShareFragment.class).getView();
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.recyclerView);
        // The list loads asynchronously, so the test waits until the rate row is present.
        waitFor(() -> rowNames(list).contains(RATE));

        assertEquals(account.firstName + " " + account.lastName, text(tab, R.id.userName));
        // The trailing space is part of the expected header text.
        assertEquals("Your referral code: " + account.refId + " ", text(tab, R.id.refId));
        assertEquals("Friends invited: 0.", text(tab, R.id.sharesNumber));
        // Tapping the header copies the refId to the clipboard and confirms it with a toast.
        tab.findViewById(R.id.shareHeader).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(account.refId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Referral code copied", ShadowToast.getTextOfLatestToast());

        // performLongClick returns true only when the long click is handled.
        assertTrue(rowNamed(list, REFERRAL).performLongClick());
        View rate = rowNamed(list, RATE);
        rate.performClick();
        rate.performClick();   // a second tap, while the row is being removed, is ignored
        // The rate item opens the market link for the app's own package.
        assertEquals("market://details?id=" + activity.getPackageName(),
                startedActivity(activity, i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        // Rate us is credited, taking the balance from 0 to 0.1; it is the account's first action,
        // hence index 0 below.
        waitFor(() -> toolbarBalance(activity).equals("Balance: $0.1"));
        assertEquals("Store_Rate_Us", account.actions.get(0).get("type").getAsString());

        // A pull to refresh reloads the balance into the toolbar.
        backend().credit(email, 1.5, 0);
        // onRefresh is called directly, as a pull would. It reloads the balance: 0.1 earned plus
        // 1.5 credited shows as 1.6.
        fragmentOfType(activity, ShareFragment.class).onRefresh();
        waitFor(() -> toolbarBalance(activity).equals("Balance: $1.6"));
    }

    /**
     * A guest gets GetShareMethods unfiltered and a tap sends them to setup; a signed-in user's
     * PostShare list drops the items whose app is not installed or that need Play services.
     */
    @Test
    public void guestListIsUnfilteredAndPostShareDropsItemsTheDeviceCannotDo() {
        // No user is signed in before the build, so the tab loads as a guest.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShareFragment share = openTab(activity, 2, ShareFragment.class);
        RecyclerView list = (RecyclerView) share.getView().findViewById(R.id.recyclerView);
        // The guest list holds all seven items although neither WhatsApp nor Play services is
        // installed.
        waitFor(() -> rowNames(list).size() == 7);
        assertEquals("Guest", text(share.getView(), R.id.userName));
        rowNamed(list, RATE).performClick();
        // startedActivity fails the test if no intent for SetupActivity is started in time.
        startedActivity(activity, i -> i.getComponent() != null
                && SetupActivity.class.getName().equals(i.getComponent().getClassName()));

        // The user signs up after the activity exists; the refresh then loads PostShare's filtered
        // list.
        signedInUser();
        share.onRefresh();
        // Without WhatsApp or Play services, the WhatsApp, +1 and Google invite rows are dropped
        // and the rest keep their order.
        waitFor(() -> rowNames(list).equals(Arrays.asList(REFERRAL, RATE, FACEBOOK_INVITE, LIKE)));
        installPackage("com.whatsapp");
        share.onRefresh();
        // Installing WhatsApp brings its row back between the Facebook invite and like rows.
        waitFor(() -> rowNames(list).equals(Arrays.asList(REFERRAL, RATE, FACEBOOK_INVITE, WHATSAPP, LIKE)));
        installPackage("com.google.android.gms");
        share.onRefresh();
        // Play services restore the +1 and Google invite rows, giving the full seven.
        waitFor(() -> rowNames(list).equals(Arrays.asList(REFERRAL, RATE, PLUS_ONE, GOOGLE_INVITE, FACEBOOK_INVITE, WHATSAPP, LIKE)));
    }

    /** The other item kinds: referral and WhatsApp shares, the +1 and like-us dialogs, the Google invite and invitation. */
    @Test
    public void shareItemKinds() {
        // Both packages are installed before sign-up and the build, so the first list already has
        // all seven rows.
        installPackage("com.google.android.gms");
        installPackage("com.whatsapp");
        String email = signedInUser();
        BackendServer.Account account = backend().account(email);
        // The app is opened from a Google invitation, whose deep link carries the inviter's ref code.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(
                AppInviteReferral.EXTRA_DEEP_LINK, "http://localhost:18080/invite?app_invite_ref_code=REF42")).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        RecyclerView list = (RecyclerView) openTab(activity, 2, ShareFragment.class).getView().findViewById(R.id.recyclerView);
        waitFor(() -> rowNames(list).size() == 7);
        // Starting the activity stores the deep link's app_invite_ref_code value in Settings.
        assertEquals("REF42", Settings.getInstance().getObjectPreference("app_invite_ref_code", ""));

        // Referral and WhatsApp shares: each first asks for the storage permission, and its grant
        // opens that share's chooser; once granted, a tap opens it at once.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Neither permission is granted yet, so each tap only records a permission request, each
        // with its own request code.
        rowNamed(list, REFERRAL).performClick();
        assertEquals(5, shadow.getLastRequestedPermission().requestCode);
        rowNamed(list, WHATSAPP).performClick();
        assertEquals(51, shadow.getLastRequestedPermission().requestCode);
        // The grant is made on the application as well, so later permission checks see it. The two
        // results are then delivered one at a time.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(5, storage, granted);
        // The chooser wraps the share intent: the referral text carries the refId and no package
        // is set, so any app can take it.
        Intent shared = startedActivity(activity, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(account.refId));
        assertNull(shared.getPackage());
        // WhatsApp's result gives a chooser whose inner intent is aimed at com.whatsapp.
        activity.onRequestPermissionsResult(51, storage, granted);
        shared = startedActivity(activity, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", shared.getPackage());
        // With the permission now held, the tap goes straight to the chooser with no new request.
        rowNamed(list, WHATSAPP).performClick();
        shared = startedActivity(activity, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", shared.getPackage());

        // Google invite: the invite screen opens, carrying the ref id.
        rowNamed(list, GOOGLE_INVITE).performClick();
        // The Google invite opens a send intent whose text carries the refId.
        assertTrue(startedActivity(activity, i -> Intent.ACTION_SEND.equals(i.getAction()))
                .getStringExtra(Intent.EXTRA_TEXT).contains(account.refId));

        // +1: the dialog's button opens the +1 screen, whose OK credits Plus_One_Android.
        rowNamed(list, PLUS_ONE).performClick();
        // The +1 dialog shows asynchronously, so the test waits for it before pressing its button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.plus_one_button).performClick();
        Intent plusOne = startedActivity(activity, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        // receiveResult hands RESULT_OK for the +1 intent back to the activity, which credits the
        // action.
        shadow.receiveResult(plusOne, Activity.RESULT_OK, null);
        waitFor(() -> account.actions.size() == 1);
        assertEquals("Plus_One_Android", account.actions.get(0).get("type").getAsString());
        // The +1 credit takes this account's balance from 0 to 0.1.
        waitFor(() -> toolbarBalance(activity).equals("Balance: $0.1"));

        // Like us: the Facebook like screen answers that the page is liked; Like_Us_Facebook is credited.
        // Without the Facebook app the Like view reports an error later and the dialog closes itself.
        rowNamed(list, LIKE).performClick();
        // The like-us dialog fragment is added through a pending transaction, which must run
        // before fragmentOfType can find it.
        activity.getSupportFragmentManager().executePendingTransactions();
        LikeUsDialogFragment like = fragmentOfType(activity, LikeUsDialogFragment.class);
        // These result arguments report the page as liked and carry the sentence the app then
        // shows as a toast.
        Bundle args = new Bundle();
        args.putBoolean("object_is_liked", true);
        args.putString("social_sentence", "You like this.");
        like.onActivityResult(64209, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.platform.protocol.RESULT_ARGS", args));
        assertEquals("You like this.", ShadowToast.getTextOfLatestToast());
        // The like credit raises the balance to 0.2. Index 0 held Plus_One_Android before, so the
        // newest action is expected at index 0.
        waitFor(() -> toolbarBalance(activity).equals("Balance: $0.2"));
        assertEquals("Like_Us_Facebook", account.actions.get(0).get("type").getAsString());
    }
}
