/*
 * ButterKnife binder that finds the activity's WebView and ProgressBar by id, casts them, and
 * assigns them to its fields; unbind sets both fields back to null.
 */
package com.belmetor.money.make.cash.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;

public class WebviewActivity$$ViewBinder<T extends WebviewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails with the given field description if the id is absent, so the layout
    // must contain both views.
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
