/*
 * Exercises the offer list, the offer web page and the rules under them through Robolectric. The
 * list test opens MainActivity for a signed-in US user and waits for the adapter and its laid-out
 * cards. It then expands a card, runs its offer, and reads both the OfferActivity intent and the
 * action the backend recorded. The page test calls the WebView's chrome and view clients directly
 * and toggles the shadow ConnectivityManager between offline and online. The last two tests feed
 * fixed inputs to RequestGetOffers' response handler and to TextUtils.prepareClickURL, without the
 * network.
 */
package com.belmetor.money.make.cash;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.activity.OfferActivity;
import com.belmetor.money.make.cash.adapter.OfferRecyclerAdapter;
import com.belmetor.money.make.cash.TestSupport.Answer;
import com.belmetor.money.make.cash.domain.Offer;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.request.get.RequestGetOffers;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.TextUtils;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offers and the offer page, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /** The US offers for this OS, a tap expands the card, Run opens the offer with its token. */
    @Test
    public void offersListExpandAndRun() {
        String email = TestSupport.signedInUser();
        // The country code picks which offer list is requested.
        User.getInstance().setCountryCode("US");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.viewpager).findViewById(R.id.recyclerView);
        // Both conditions are needed: the adapter can hold offers before the RecyclerView has laid
        // out any child, and getChildAt(0) below needs a laid-out card.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);

        // Android_US.json holds four offers; "Old Radio" (4.0 - 5.1.1) is not for Android 15.
        List<String> names = new ArrayList<>();
        for (Offer offer : ((OfferRecyclerAdapter) list.getAdapter()).getItemList()) {
            names.add(offer.getName());
        }
        assertEquals("[Shop Smart, Fit Daily, Puzzle Quest]", names.toString());

        View card = list.getChildAt(0);
        assertEquals("Shop Smart", ((TextView) card.findViewById(R.id.name)).getText().toString());
        ExpandableRelativeLayout expandable = (ExpandableRelativeLayout) card.findViewById(R.id.expandableLayout);
        // Cards start collapsed; one tap expands the first.
        assertFalse(expandable.isExpanded());
        card.performClick();
        assertTrue(expandable.isExpanded());

        card.findViewById(R.id.btnAction).performClick();
        final ShadowActivity shadow = shadowOf(activity);
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the queued intent, so the lambda stores it in a
        // one-element array, since a lambda cannot assign to a captured local.
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(OfferActivity.class.getName(), started[0].getComponent().getClassName());
        String url = started[0].getStringExtra("offer_url");
        // The URL is also the failure message, so a mismatch shows the whole link; the fixed
        // prefix carries the first offer's campaign and target ids, and the token follows
        // action_token=.
        assertTrue(url, url.startsWith("http://localhost:18080/click?campaign_id=201&target_id=2011&aid=GOOGLE_AID_TOKEN&action_token="));
        // The placeholder must have been replaced by a real action token.
        assertFalse(url.contains("ACTION_TOKEN"));

        // The Run tap recorded a pending Campaign action for this account whose details name the
        // offer.
        JsonObject action = backend().account(email).actions.get(0);
        assertEquals("Campaign", action.get("type").getAsString());
        assertEquals("Pending", action.get("status").getAsString());
        assertTrue(action.get("campaign_details").getAsString().contains("Shop Smart"));

        // A long press is taken; a tap while the list is updated, before its layout, is ignored.
        assertTrue(card.performLongClick());
        OfferRecyclerAdapter adapter = (OfferRecyclerAdapter) list.getAdapter();
        // image_url is cleared by reflection on the first offer so that the rebind below finds no
        // picture.
        ReflectionHelpers.setField(adapter.getItemList().get(0), "image_url", null);
        adapter.notifyDataSetChanged();
        // This tap lands after notifyDataSetChanged but before the next layout; the card stays
        // expanded, while a handled tap would have collapsed it.
        card.performClick();
        assertTrue(expandable.isExpanded());
        // The card bound again to an offer without a picture no longer shows the last one.
        shadowOf(getMainLooper()).idle();
        // A null tag on the picture view means the image of the earlier binding was not kept.
        assertNull(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pic).getTag());
    }

    /** The AID goes into the link, progress fades the page in, a Play link opens the market. */
    @Test
    public void offerPage() {
        // The link holds the GOOGLE_AID_TOKEN placeholder, which the activity must replace before
        // loading.
        String link = "http://localhost:18080/click?campaign_id=201&aid=GOOGLE_AID_TOKEN&action_token=abc";
        OfferActivity activity = Robolectric.buildActivity(OfferActivity.class,
                new Intent().putExtra("offer_url", link)).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        // The expected URL is the same link with the placeholder swapped for
        // DeviceUtils.getGoogleAID().
        assertEquals(link.replace("GOOGLE_AID_TOKEN", DeviceUtils.getGoogleAID()), web.getLastLoadedUrl());
        assertFalse(web.getLastLoadedUrl().contains("GOOGLE_AID_TOKEN"));
        // Recreated, as on rotation, it loads the offer again.
        OfferActivity rotated = Robolectric.buildActivity(OfferActivity.class,
                new Intent().putExtra("offer_url", link)).setup().recreate().get();
        assertEquals(web.getLastLoadedUrl(), shadowOf((WebView) rotated.findViewById(R.id.webView)).getLastLoadedUrl());

        // The page starts fully transparent.
        assertEquals(0f, webView.getAlpha(), 0f);
        web.getWebChromeClient().onProgressChanged(webView, 45);
        // Alpha follows progress divided by 100, so 45 gives 0.45, and the bar shows the same 45.
        assertEquals(0.45f, webView.getAlpha(), 0.001f);
        assertEquals(45, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());

        // Offline (ConnectionChangeReceiver's state), a tap does nothing.
        String play = "https://play.google.com/store/apps/details?id=com.example.shopsmart";
        ConnectivityManager cm = (ConnectivityManager)
                ApplicationState.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so the online half can restore it.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the link is still consumed (true), but nothing starts and the
        // page stays open.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, play));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Online, another link loads in the page, and a Play link opens the market and closes.
        shadowOf(cm).setActiveNetworkInfo(online);
        // A non-Play link is also consumed, but it is loaded in the same WebView and no activity
        // starts.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:18080/next"));
        assertEquals("http://localhost:18080/next", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, play));
        // The Play link becomes an ACTION_VIEW intent for that exact URI, and the page finishes.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse(play), market.getData());
        assertTrue(activity.isFinishing());
    }

    /** GetOffers keeps an offer when min <= OS <= max ("x.y.z" compares as x.yz); -1 has no upper bound. */
    @Test
    public void offersAreKeptByOsRange() {
        // At 4.4.2 (read as 4.42), offer 1 (4.4, no max) and offer 5 (2.3 to 5.0) contain it,
        // offer 2 matches both bounds exactly, offer 3 ends at 4.41 and offer 4 starts at 4.43. At
        // 15 only offers 1 and 4 keep, because both have no upper bound.
        String body = "[" + offer(1, "4.4", "-1") + "," + offer(2, "4.4.2", "4.4.2") + "," + offer(3, "4.0", "4.4.1")
                + "," + offer(4, "4.4.3", "-1") + "," + offer(5, "2.3", "5.0") + "]";
        // RELEASE is a static field that later tests also read, so the original is saved and
        // restored in finally even when an assertion fails.
        String release = Build.VERSION.RELEASE;
        try {
            // setStaticField writes the final field by reflection, so the filtering sees this
            // version.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "4.4.2");
            assertEquals("[1, 2, 5]", campaignIds(receiveOffers(body)));
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "15");
            assertEquals("[1, 4]", campaignIds(receiveOffers(body)));
            // A version that is not a number keeps no offer.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "Baklava");
            assertEquals("[]", campaignIds(receiveOffers(body)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", release);
        }
    }

    /** The action token fills the ACTION_TOKEN placeholder, or is added as a query parameter. */
    @Test
    public void prepareClickUrl() {
        // Every ACTION_TOKEN occurrence is replaced, here both t and u.
        assertEquals("http://h/c?t=abc&u=abc", TextUtils.prepareClickURL("http://h/c?t=ACTION_TOKEN&u=ACTION_TOKEN", "abc"));
        // With no placeholder, the token is appended with & when a query exists and with ? when it
        // does not.
        assertEquals("http://h/c?offer=5&action_token=abc", TextUtils.prepareClickURL("http://h/c?offer=5", "abc"));
        assertEquals("http://h/c?action_token=abc", TextUtils.prepareClickURL("http://h/c", "abc"));
    }

    /**
     * Builds one offer JSON object with a numeric campaign id, the name O followed by the id, and
     * both version bounds as strings; for id 3 the name is O3.
     */
    private static String offer(int id, String min, String max) {
        return "{\"campaign_id\":" + id + ",\"name\":\"O" + id + "\",\"min_os_version\":\"" + min
                + "\",\"max_os_version\":\"" + max + "\"}";
    }

    /**
     * Runs a GetOffers response through its handler directly: the request is built for Android and
     * US, the body goes to onRequestSuccess as if it came from the server, and the offers handed
     * to answer are returned.
     */
    private static List<?> receiveOffers(String body) {
        RequestGetOffers builder = new RequestGetOffers();
        Context context = ApplicationState.getAppContext();
        Request request = builder.createRequest(context, NetworkManager.RequestId.GetOffers, builder.new Data("Android", "US"));
        Answer answer = new Answer();
        builder.new ResponseHandler(context, request, answer).onRequestSuccess(body);
        return answer.awaitValues();
    }

    private static String campaignIds(List<?> offers) {
        List<Integer> ids = new ArrayList<>();
        // Every element must be an Offer; anything else fails with ClassCastException.
        for (Object o : offers) ids.add(((Offer) o).getCampaignId());
        return ids.toString();
    }
}
