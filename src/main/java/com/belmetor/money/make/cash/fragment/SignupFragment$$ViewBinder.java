/*
 * Binds the five signup views from a layout into the target fragment's fields, and clears them
 * again. bind looks up each id in the source view, requires it to be present and casts it to the
 * field's type. unbind sets the same five fields to null so the fragment no longer holds the views
 * once its view is torn down.
 */
package com.belmetor.money.make.cash.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;

public class SignupFragment$$ViewBinder<T extends SignupFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The description string names the field in the failure raised when the id is not found in the
    // layout; the cast in the next line uses the same id and description.
    view = finder.findRequiredView(source, R.id.input_email, "field '_emailText'");
    target._emailText = finder.castView(view, R.id.input_email, "field '_emailText'");
    view = finder.findRequiredView(source, R.id.input_password, "field '_passwordText'");
    target._passwordText = finder.castView(view, R.id.input_password, "field '_passwordText'");
    view = finder.findRequiredView(source, R.id.input_retype_password, "field '_passwordRetypeText'");
    target._passwordRetypeText = finder.castView(view, R.id.input_retype_password, "field '_passwordRetypeText'");
    view = finder.findRequiredView(source, R.id.btn_signup, "field '_signupButton'");
    target._signupButton = finder.castView(view, R.id.btn_signup, "field '_signupButton'");
    view = finder.findRequiredView(source, R.id.privacy, "field '_privacyText'");
    target._privacyText = finder.castView(view, R.id.privacy, "field '_privacyText'");
  }

  /**
   * Clears exactly the fields that bind filled; a new bind call is needed before they can be used
   * again.
   */
  @Override public void unbind(T target) {
    target._emailText = null;
    target._passwordText = null;
    target._passwordRetypeText = null;
    target._signupButton = null;
    target._privacyText = null;
  }
}
