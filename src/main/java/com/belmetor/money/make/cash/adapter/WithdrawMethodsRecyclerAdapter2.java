package com.belmetor.money.make.cash.adapter;

import android.text.Spannable;

import com.belmetor.money.make.cash.domain.WithdrawMethod;

import java.util.Collections;
import java.util.List;

/**
 * Declares only the span and list fields; it has no methods.
 */
public class WithdrawMethodsRecyclerAdapter2  {

    Spannable strSpan;
    List<WithdrawMethod> mListData = Collections.emptyList();
}
