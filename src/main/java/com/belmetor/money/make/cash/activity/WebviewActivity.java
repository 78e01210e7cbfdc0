/*
 * Shows one external web page in a WebView, with a progress bar that fills as the page loads and
 * disappears when it finishes. The starting address comes from the launching intent's
 * "external_url" extra, or from saved state after recreation, and is saved back under the same
 * key. A custom client sends each navigation through one handler: mailto links go to an email
 * helper, http and https links load in the same view, and other schemes are left to the WebView.
 */
package com.belmetor.money.make.cash.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.LogUtil;

import org.apache.commons.lang3.StringUtils;

public class WebviewActivity extends AppCompatActivity {

    private static final String TAG = "WebviewActivity";

    @Bind(R.id.webView)
    WebView _webView;

    @Bind(R.id.progressBar)
    ProgressBar _progressBar;

    /**
     * Holds only the starting address, because navigation inside the page never updates it, so a
     * recreated activity reloads this address rather than the last page shown.
     */
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_layout);
        // Binding has to happen before the following lines, which dereference the injected views.
        ButterKnife.bind(this);
        _webView.setWebViewClient(new webViewClient());
        _webView.setWebChromeClient(new webChromeViewClient());
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setGeolocationEnabled(true);
        _webView.getSettings().setSupportMultipleWindows(true);
        _webView.getSettings().setAppCacheEnabled(false);
        // Every load goes to the network instead of the cache.
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // getExtras() is dereferenced directly, so a first launch must supply the extra.
        if (savedInstanceState == null) {
            url = getIntent().getExtras().getString("external_url");

        } else {
            url = (String) savedInstanceState.getSerializable("external_url");
        }
        _progressBar.setProgress(0);
        _webView.loadUrl(url);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("external_url", url);
    }

    private class webChromeViewClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar follows the WebView's 0 to 100 load progress.
            _progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    private class webViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.d("onPageFinished: " + url);
            _progressBar.setVisibility(View.GONE);
        }

        /**
         * This is the pre-Nougat callback; both overloads go through handleUri, so the scheme
         * rules are the same on every API level.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(view, Uri.parse(url));
        }

        @RequiresApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        /**
         * Returns true when the link is handled here and the WebView should not navigate by
         * itself, and false to let the WebView load it. For http and https the address is loaded
         * explicitly and true is returned, so browsing still happens in place. Example: "mailto:X"
         * hands "X" to sendEmail, while "tel:..." falls to default and returns false.
         */
        public boolean handleUri(WebView view, Uri uri) {
            LogUtil.d("shouldOverrideUrlLoading: " + uri.toString());
            String scheme = uri.getScheme();

            switch (scheme) {
                case "mailto":
                    AppUtils.sendEmail(view.getContext(), "",
                            StringUtils.substringAfter(uri.toString(), "mailto:"), "", "", "", false);
            break;
                case "http":
                case "https":
                    view.loadUrl(uri.toString());
                    break;
                default:
                    return false;
            }
            return true;
        }
    }
}
