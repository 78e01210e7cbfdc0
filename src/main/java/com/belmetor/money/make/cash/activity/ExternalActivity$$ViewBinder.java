/*
 * Fills the two annotated view fields of an ExternalActivity from its layout: bind looks up each
 * view by id as required and casts it to the field's type, and unbind clears both fields so they
 * stop referencing the views.
 */
package com.belmetor.money.make.cash.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;

public class ExternalActivity$$ViewBinder<T extends ExternalActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field '_toolbar'");
    target._toolbar = finder.castView(view, R.id.toolbar, "field '_toolbar'");
    view = finder.findRequiredView(source, R.id.fragment_container, "field '_fragmentContainer'");
    target._fragmentContainer = finder.castView(view, R.id.fragment_container, "field '_fragmentContainer'");
  }

  @Override public void unbind(T target) {
    target._toolbar = null;
    target._fragmentContainer = null;
  }
}
