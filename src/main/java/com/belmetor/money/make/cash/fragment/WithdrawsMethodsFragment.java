/*
 * Lists the withdrawal methods the user may use and submits a withdrawal from a tapped row. Each
 * refresh, on start and on pull, requests the balance. If the user may withdraw, it also requests
 * the method list through NetworkManager; otherwise it clears the list and shows the
 * pending-request text. onResponse dispatches each reply by request id. A method list replaces the
 * adapter. A created withdrawal hides the keyboard, asks for the balance again, shows a popup and
 * clears the rows. A balance reply updates the host's toolbar. onItemClick reads the account and
 * amount from the tapped row and sends the withdrawal with a progress dialog. The host must be a
 * MainActivity.
 */
package com.belmetor.money.make.cash.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.adapter.WithdrawMethodsRecyclerAdapter;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.WithdrawMethod;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.request.get.RequestWithdrawMethods;
import com.belmetor.money.make.cash.util.DialogUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WithdrawsMethodsFragment
        extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        IDataResponseEventListener, WithdrawMethodsRecyclerAdapter.OnItemClickListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private FloatingActionButton mFAB;
    private TextView mEmptyList;
    ContentLoadingProgressBar mContentLoadingProgressBar;
    /**
     * Shown by onItemClick while a withdrawal is sent; it is dismissed on every reply and every
     * error.
     */
    ProgressDialog progressDialog;

    public WithdrawMethodsRecyclerAdapter mAdapter;
    /**
     * An empty list backing the first adapter, which has no click listener since it has no rows.
     */
    List<WithdrawMethod> mListData = Collections.emptyList();

    public static WithdrawsMethodsFragment newInstance() {
        WithdrawsMethodsFragment withdraws = new WithdrawsMethodsFragment();
        return withdraws;
    }

    public WithdrawsMethodsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment, container, false);
        progressDialog = new ProgressDialog(getActivity());
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        setSwipeToRefreshLayout();
        mEmptyList = (TextView) view.findViewById(R.id.emptyTextView);
        mContentLoadingProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.contentLoadingProgressBar);
        mFAB = ((MainActivity) getActivity()).getFloatingButton();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new WithdrawMethodsRecyclerAdapter(mListData);
        mRecyclerView.setAdapter(mAdapter);
        TextView footerText = (TextView) view.findViewById(R.id.comments);
        footerText.setText(R.string.withdraws_methods_footer_text);
        // The pending-request text shows until a method list arrives.
        onPostResponse(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start refreshes. Unlike the history screen, there is no sync check before the
        // request.
        onRefresh();
    }

    protected void setSwipeToRefreshLayout() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(this.getResources().getIntArray(R.array.swipeRefreshColors));
    }

    @Override
    public void onRefresh() {
        if (getActivity() != null) {
            mSwipeRefreshLayout.setRefreshing(true);
            // The balance is requested on each refresh whatever the withdraw state; its reply
            // comes back as PostBalance.
            User.getInstance().getBalance(getActivity(), this);
            if (!User.getInstance().isAbleToWithdraw()) {
                // Calling onError directly with a null message stops the spinner and hides the
                // keyboard without any network call. The rows are then cleared and the
                // pending-request text shown.
                onError(NetworkManager.RequestId.GetWithdrawMethods, null);
                mAdapter.deleteAll();
                onPostResponse(true);
            } else {
                // Data is an inner class, so it needs an outer RequestWithdrawMethods instance to
                // be created.
                RequestWithdrawMethods.Data data = (new RequestWithdrawMethods()).new Data();
                // The reply comes back to this fragment tagged GetWithdrawMethods.
                NetworkManager.executeRequestAsync(getContext(), this, NetworkManager.RequestId.GetWithdrawMethods, data);
            }
        }
    }

    @Override
    public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
        if (getActivity() != null && isAdded()) {
            super.onResponse(requestId, values);

            mContentLoadingProgressBar.hide();
            // The dialog is dismissed on any reply, including a balance reply.
            progressDialog.dismiss();
            mSwipeRefreshLayout.setRefreshing(false);

            switch (requestId) {
                case GetWithdrawMethods:
                    // Only the first element's type is checked before the whole list is cast.
                    if (!values.isEmpty() && values.get(0) instanceof WithdrawMethod) {
                        mAdapter = new WithdrawMethodsRecyclerAdapter((List<WithdrawMethod>) values);
                        // Each new adapter needs the listener again, or taps on its rows would
                        // reach nothing.
                        mAdapter.setClickListener(this);
                        mRecyclerView.setAdapter(mAdapter);
                        mRecyclerView.invalidate();
                        onPostResponse(false);
                    } else {
                        // No method for this user now: the earlier ones are cleared.
                        mAdapter.deleteAll();
                    }
                    break;
                case PostCreateWithdraw:
                    // The account and amount inputs may still hold the keyboard after submitting;
                    // this needs getView() to be non-null.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    // The withdrawal changes the balance, so it is fetched again; that reply
                    // updates the toolbar through the PostBalance case.
                    User.getInstance().getBalance(getActivity(), this);
                    DialogUtils.showWithdrawReceivedPopup(getActivity());
                    // All rows are cleared after a submitted withdrawal; the empty text is not
                    // changed here.
                    mAdapter.deleteAll();
                    break;
                // Falls through into default, which only breaks.
                case PostBalance:
                    ((MainActivity) getActivity()).updateToolbarBalance();
                default:
                    break;
            }
        }
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {
        if (getActivity() != null && isAdded()) {
            super.onError(requestId, errorMsg);

            if (mContentLoadingProgressBar.isShown()) {
                mContentLoadingProgressBar.hide();
            }
            progressDialog.dismiss();
            mSwipeRefreshLayout.setRefreshing(false);
            // Any error also hides the keyboard, using the fragment's window token, so getView()
            // must be non-null.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Passing true shows the text saying a payment request is waiting; passing false hides it.
     */
    public void onPostResponse(boolean isListEmpty) {
        mEmptyList.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
        if (isListEmpty)
            mEmptyList.setText(getString(R.string.pending_payment_request_is_waiting_text));
    }

    @Override
    public void onItemClick(View v, WithdrawMethod item, int position) {
        // Unsynced users are sent to the setup activity instead of submitting.
        if (User.getInstance().isSynced()) {
            // The clicked view carries its row's view holder as its tag; the inputs are read from
            // that row's itemView.
            WithdrawMethodsRecyclerAdapter.WithdrawMethodViewHolder viewHolder = (WithdrawMethodsRecyclerAdapter.WithdrawMethodViewHolder) v.getTag();
            if (null != item) {
                String account;
                // WebMoney rows take the account from input_wm; all other types use input_account.
                if (item.getType() == WithdrawMethodsRecyclerAdapter.WithdrawTypes.WebMoney.getValue()) {
                    account = ((EditText) viewHolder.itemView.findViewById(R.id.input_wm)).getText().toString();
                } else {
                    account = ((EditText) viewHolder.itemView.findViewById(R.id.input_account)).getText().toString();
                }
                Double amount;
                if (item.getType() == WithdrawMethodsRecyclerAdapter.WithdrawTypes.Email_And_Spinner.getValue()) {
                    // The amount is the spinner text before "$", so "5$" gives 5.0. Both amounts
                    // have passed the adapter's validateAmountField, so they parse.
                    amount = Double.valueOf(StringUtils.substringBefore(((Spinner) viewHolder.itemView.findViewById(R.id.spinner_amount)).getSelectedItem().toString(), "$"));
                } else {
                    // Other types take the amount as typed in the input_amount field.
                    amount = Double.valueOf(((EditText) viewHolder.itemView.findViewById(R.id.input_amount)).getText().toString());
                }
                User.getInstance().createNewWithdraw(getActivity(), item.getId(), account, amount, this);
                // The dialog is shown after the request is issued and is dismissed by onResponse
                // or onError.
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.processing_withdraw_message));
                progressDialog.show();
            }
        } else {
            ((MainActivity) getActivity()).openSetupActivity();
        }
    }

    /**
     * Long clicks do nothing here.
     */
    @Override
    public void onLongItemClick(WithdrawMethod item, int position) {

    }

    @Override
    public void sendPage() {
        if (getActivity() != null) {
            Tracker tracker = ((ApplicationState) getActivity().getApplication()).getDefaultTracker();
            tracker.setScreenName("Withdraw History page");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
