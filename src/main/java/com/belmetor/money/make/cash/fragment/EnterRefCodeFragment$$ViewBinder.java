/*
 * Copies the three views of the referral-code layout into the fragment's fields by id, and nulls
 * the same fields on unbind so the fragment holds no views after its view is destroyed.
 */
package com.belmetor.money.make.cash.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;

public class EnterRefCodeFragment$$ViewBinder<T extends EnterRefCodeFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is required, so a missing id throws with the quoted field name in the message, and
   * castView then converts the view to the field's declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.input_referral_code, "field '_refCodeText'");
    target._refCodeText = finder.castView(view, R.id.input_referral_code, "field '_refCodeText'");
    view = finder.findRequiredView(source, R.id.btn_finish, "field '_finishButton'");
    target._finishButton = finder.castView(view, R.id.btn_finish, "field '_finishButton'");
    view = finder.findRequiredView(source, R.id.skip, "field '_skip'");
    target._skip = finder.castView(view, R.id.skip, "field '_skip'");
  }

  @Override public void unbind(T target) {
    target._refCodeText = null;
    target._finishButton = null;
    target._skip = null;
  }
}
