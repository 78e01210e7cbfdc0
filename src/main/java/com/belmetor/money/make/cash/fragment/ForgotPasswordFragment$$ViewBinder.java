/*
 * Binds the six views of the forgot-password layout to the fragment's fields by id and clears them
 * again on unbind.
 */
package com.belmetor.money.make.cash.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;

public class ForgotPasswordFragment$$ViewBinder<T extends ForgotPasswordFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is looked up as required, so a missing id throws with the quoted field name in the
   * message, and castView then converts it to the field's type: a TextInputLayout for the email
   * wrapper, an EditText for the input, a Button and three TextViews.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field '_titleText'");
    target._titleText = finder.castView(view, R.id.title, "field '_titleText'");
    view = finder.findRequiredView(source, R.id.sent_text, "field '_sentText'");
    target._sentText = finder.castView(view, R.id.sent_text, "field '_sentText'");
    view = finder.findRequiredView(source, R.id.text_input_email_layout, "field '_inputEmailLayout'");
    target._inputEmailLayout = finder.castView(view, R.id.text_input_email_layout, "field '_inputEmailLayout'");
    view = finder.findRequiredView(source, R.id.input_email, "field '_emailText'");
    target._emailText = finder.castView(view, R.id.input_email, "field '_emailText'");
    view = finder.findRequiredView(source, R.id.btn_send_email, "field '_sendEmailBtn'");
    target._sendEmailBtn = finder.castView(view, R.id.btn_send_email, "field '_sendEmailBtn'");
    view = finder.findRequiredView(source, R.id.back, "field '_back'");
    target._back = finder.castView(view, R.id.back, "field '_back'");
  }

  /**
   * Runs from ButterKnife.unbind in onDestroyView.
   */
  @Override public void unbind(T target) {
    target._titleText = null;
    target._sentText = null;
    target._inputEmailLayout = null;
    target._emailText = null;
    target._sendEmailBtn = null;
    target._back = null;
  }
}
