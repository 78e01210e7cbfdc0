/*
 * Binds and clears the three view fields of ResetPasswordFragment for ButterKnife. bind looks up
 * each id in the source, failing through findRequiredView if the view is missing, and casts it
 * into the matching field; unbind sets the same three fields back to null.
 */
package com.belmetor.money.make.cash.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;

public class ResetPasswordFragment$$ViewBinder<T extends com.belmetor.money.make.cash.fragment.ResetPasswordFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.input_password, "field '_passwordText'");
    target._passwordText = finder.castView(view, R.id.input_password, "field '_passwordText'");
    view = finder.findRequiredView(source, R.id.btn_reset, "field '_resetBtn'");
    target._resetBtn = finder.castView(view, R.id.btn_reset, "field '_resetBtn'");
    view = finder.findRequiredView(source, R.id.cancel, "field '_cancel'");
    target._cancel = finder.castView(view, R.id.cancel, "field '_cancel'");
  }

  /**
   * Must clear exactly the fields bind set, so the fragment drops its view references when
   * onDestroyView calls ButterKnife.unbind.
   */
  @Override public void unbind(T target) {
    target._passwordText = null;
    target._resetBtn = null;
    target._cancel = null;
  }
}
