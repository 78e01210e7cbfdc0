/*
 * Checks two screens through Robolectric: ExternalActivity showing the ranking, and
 * WebviewActivity showing a web page. The ranking test reads the toolbar texts from the intent
 * extras and waits for the GetRanking answer to fill the RecyclerView. It inspects the first row,
 * then starts a refresh through the SwipeRefreshLayout's stored listener. The web test drives the
 * WebView's chrome and view clients by hand, checks the intents started for mailto links, and
 * checks the reload after recreation.
 */
package com.belmetor.money.make.cash;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmetor.money.make.cash.activity.ExternalActivity;
import com.belmetor.money.make.cash.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ranking and the web page. */
@RunWith(RobolectricTestRunner.class)
public class RankingWebTest {

    /** GetRanking fills the list with the top ten of twelve players; a swipe reloads it. */
    @Test
    public void ranking() {
        // A signed-in user must exist before the screen sends GetRanking.
        TestSupport.signedInUser();
        ExternalActivity activity = Robolectric.buildActivity(ExternalActivity.class,
                new Intent().putExtra("title", "Ranking").putExtra("subtitle", "Top players")).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Title and subtitle come straight from the intent extras.
        assertEquals("Ranking", toolbar.getTitle().toString());
        assertEquals("Top players", toolbar.getSubtitle().toString());

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        // Ten rows, and the empty-state text is hidden once rows exist.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyTextView).getVisibility());
        View first = list.getChildAt(0);
        // Positions are one-based, so the first row shows 1.
        assertEquals("1", ((TextView) first.findViewById(R.id.position)).getText().toString());
        assertEquals("Anna Berg", ((TextView) first.findViewById(R.id.name)).getText().toString());
        // The balance is compared without a trailing decimal part, so 250.00 and 250,0 both become
        // 250, whichever separator the locale uses.
        assertEquals("250", ((TextView) first.findViewById(R.id.balance)).getText().toString().replaceAll("[.,]0+$", ""));
        // Anna was second before: the up arrow shows.
        assertEquals(View.VISIBLE, first.findViewById(R.id.arrow_up_direction).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.arrow_down_direction).getVisibility());

        // Swipe to refresh: the layout's listener sends GetRanking again, and the answer replaces the list.
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        RecyclerView.Adapter before = list.getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Refreshing is on at once, before the answer arrives; the wait then lasts until the
        // answer turns it off.
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        // A new adapter instance carries the refreshed rows; the old one is not updated in place.
        assertNotSame(before, list.getAdapter());
        assertEquals(10, list.getAdapter().getItemCount());
    }

    /** external_url loads with progress; a mailto link opens the email chooser. */
    @Test
    public void webPage() {
        String url = "http://localhost:18080/resources/views/privacy.html";
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("external_url", url)).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        // The URL is loaded as given, unchanged.
        assertEquals(url, web.getLastLoadedUrl());

        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar);
        web.getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(60, progress.getProgress());
        // Finishing the page hides the progress bar.
        web.getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, progress.getVisibility());

        // A mailto link is consumed and turned into an ACTION_SEND intent wrapped in a chooser.
        // The address after mailto: becomes the only EXTRA_EMAIL entry, and the type is
        // message/rfc822.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:support@example.com"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Other web links load in the page.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:18080/terms.html"));
        assertEquals("http://localhost:18080/terms.html", web.getLastLoadedUrl());

        // Recreated, as on rotation, it loads the page again.
        WebviewActivity rotated = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("external_url", url)).setup().recreate().get();
        assertEquals(url, shadowOf((WebView) rotated.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
