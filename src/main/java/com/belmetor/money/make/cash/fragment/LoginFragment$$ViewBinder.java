/*
 * Binds the login layout's two text fields, the login button and the forgot-password link to the
 * fragment's fields by id, and nulls them on unbind.
 */
package com.belmetor.money.make.cash.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;

public class LoginFragment$$ViewBinder<T extends LoginFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Every view is required: a missing id throws with the quoted field name, and castView converts
   * each view to the declared field type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.input_email, "field '_emailText'");
    target._emailText = finder.castView(view, R.id.input_email, "field '_emailText'");
    view = finder.findRequiredView(source, R.id.input_password, "field '_passwordText'");
    target._passwordText = finder.castView(view, R.id.input_password, "field '_passwordText'");
    view = finder.findRequiredView(source, R.id.btn_login, "field '_loginButton'");
    target._loginButton = finder.castView(view, R.id.btn_login, "field '_loginButton'");
    view = finder.findRequiredView(source, R.id.forgotPass, "field '_forgotPasswordText'");
    target._forgotPasswordText = finder.castView(view, R.id.forgotPass, "field '_forgotPasswordText'");
  }

  /**
   * Called from onDestroyView through ButterKnife.unbind.
   */
  @Override public void unbind(T target) {
    target._emailText = null;
    target._passwordText = null;
    target._loginButton = null;
    target._forgotPasswordText = null;
  }
}
