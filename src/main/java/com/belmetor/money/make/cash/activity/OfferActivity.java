/*
 * Shows an offer page in a WebView that fades in as it loads. onCreate binds the views, installs
 * both clients and enables JavaScript, geolocation and multiple windows. It then takes the URL
 * from the intent's offer_url extra on a fresh start, or from saved state after recreation, which
 * onSaveInstanceState wrote. The chrome client drives the progress bar and opacity. The view
 * client sends each navigation it intercepts through handleUri, which hands Play store links to
 * the market and finishes.
 */
package com.belmetor.money.make.cash.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.receiver.ConnectionChangeReceiver;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.LogUtil;

import org.apache.commons.lang3.StringUtils;

public class OfferActivity extends AppCompatActivity {
  private final static String TAG = OfferActivity.class.getSimpleName();
  @Bind(R.id.webView) WebView _webView;
  @Bind(R.id.progressBar) ProgressBar _progressBar;


  private String url;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_open_offer_link);
    ButterKnife.bind(this);

    _webView.setWebViewClient(new webViewClient());
    _webView.setWebChromeClient(new webChromeViewClient());
    _webView.getSettings().setJavaScriptEnabled(true);
    _webView.getSettings().setGeolocationEnabled(true);
    _webView.getSettings().setSupportMultipleWindows(true);

    // Only a fresh start reads the intent and fills in the token. A recreated instance reuses the
    // URL it already prepared, so the substitution isn't done twice.
    if (savedInstanceState == null) {
      url = prepareLink(getIntent().getExtras().getString("offer_url"));
    } else {
      url = (String)savedInstanceState.getSerializable("offer_url");
    }
    _progressBar.setProgress(0);
    // The page starts fully transparent and becomes visible as progress rises; for example,
    // progress 50 gives alpha 0.5 and 100 gives 1.
    _webView.setAlpha(0);
    _webView.loadUrl(url);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("offer_url", url);
  }



  /**
   * Replaces each occurrence of the literal placeholder GOOGLE_AID_TOKEN in the link with the
   * Google advertising id from DeviceUtils.
   */
  private String prepareLink(String link){
    return StringUtils.replace(link, "GOOGLE_AID_TOKEN", DeviceUtils.getGoogleAID());
  }


  private class webChromeViewClient extends WebChromeClient
  {

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      _progressBar.setProgress(newProgress);
      _webView.setAlpha((float)newProgress/100);

      super.onProgressChanged(view, newProgress);
    }
  }

  private class webViewClient extends WebViewClient
  {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return handleUri(view, Uri.parse(url));
    }


    @Override
    @RequiresApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUri(view, request.getUrl());
    }

    /**
     * Returning true tells the WebView that this client handled the navigation. When offline,
     * nothing is loaded at all; otherwise a non-Play link is loaded into the same view by hand.
     */
    public boolean handleUri(WebView view, Uri uri) {
      if(ConnectionChangeReceiver.isOnline()) {
        if(AppUtils.isGooglePlayLink(uri)) {
          AppUtils.openMarketUrl(view.getContext(), uri);
          finish();
        } else {
          view.loadUrl(uri.toString());
        }
      }
      return true;
    }

    @Override
    public void onPageCommitVisible (WebView view, String url) {
      super.onPageCommitVisible(view, url);
      LogUtil.d("onPageCommitVisible: " + url);
    }

  }

}
