/*
 * Looks up the web view and progress bar in the given source through the finder, casts them to the
 * field types and stores them into the activity's fields. Unbind sets both fields back to null so
 * the activity no longer holds the views.
 */
package com.belmetor.money.make.cash.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;

public class OfferActivity$$ViewBinder<T extends OfferActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field '_webView'");
    target._webView = finder.castView(view, R.id.webView, "field '_webView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field '_progressBar'");
    target._progressBar = finder.castView(view, R.id.progressBar, "field '_progressBar'");
  }

  @Override public void unbind(T target) {
    target._webView = null;
    target._progressBar = null;
  }
}
