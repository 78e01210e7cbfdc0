/*
 * Shows the user's withdrawal history in a list with pull-to-refresh. onCreateView builds an empty
 * list and shows the empty-state text. onStart either requests withdrawals through User (when
 * synced) or feeds itself an empty reply to stop the indicators. Replies reach onResponse, which
 * puts in a new adapter only when the first item is a Withdraw. BaseFragment's onRefresh,
 * onResponse and onError are called through super first. The host must be a MainActivity. sendPage
 * reports a screen view to the application's analytics tracker.
 */
package com.belmetor.money.make.cash.fragment;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.adapter.WithdrawRecyclerAdapter;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.Withdraw;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.List;

public class WithdrawsFragment
        extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        IDataResponseEventListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private FloatingActionButton mFAB;
    private TextView mEmptyList;
    /**
     * Hidden on the first reply or error.
     */
    ContentLoadingProgressBar mContentLoadingProgressBar;

    public WithdrawRecyclerAdapter mAdapter;
    /**
     * An empty list that backs the first adapter only; later replies build a new adapter rather
     * than changing this list.
     */
    List<Withdraw> mListData = Collections.emptyList();

    public static WithdrawsFragment newInstance() {
        WithdrawsFragment withdraws = new WithdrawsFragment();
        return withdraws;
    }

    public WithdrawsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        setSwipeToRefreshLayout();
        mEmptyList = (TextView) view.findViewById(R.id.emptyTextView);
        mContentLoadingProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.contentLoadingProgressBar);
        // Taken from the host activity, so the host must be a MainActivity.
        mFAB = ((MainActivity) getActivity()).getFloatingButton();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Tells RecyclerView that item changes do not change its own size, so it can skip a full
        // layout pass.
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new WithdrawRecyclerAdapter(mListData);
        mRecyclerView.setAdapter(mAdapter);
        TextView footerText = (TextView) view.findViewById(R.id.comments);
        footerText.setText(R.string.withdraws_footer_text);
        // The empty-state text shows until a reply with withdrawals hides it.
        onPostResponse(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An unsynced user gets no request. The empty reply only stops the indicators, and the
        // empty text stays, since an empty list never replaces the adapter.
        if (!User.getInstance().isSynced()) onResponse(NetworkManager.RequestId.PostGetWithdraws, Collections.emptyList());
        else onRefresh();
    }

    protected void setSwipeToRefreshLayout() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(this.getResources().getIntArray(R.array.swipeRefreshColors));
    }

    @Override
    public void onRefresh() {
        if (getActivity() != null) {
            super.onRefresh();
            // The spinner shows only for a synced user, but the request is sent either way; the
            // reply or error turns the spinner off.
            mSwipeRefreshLayout.setRefreshing(User.getInstance().isSynced());
            User.getInstance().getWithdraws(getActivity(), this);
        }
    }

    @Override
    public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
        if (getActivity() != null && isAdded()) {
            super.onResponse(requestId, values);

            mContentLoadingProgressBar.hide();
            mSwipeRefreshLayout.setRefreshing(false);

            // A reply that is empty, or whose first item is not a Withdraw, leaves the current
            // adapter and empty text as they are. Otherwise the whole list is cast and a new
            // adapter replaces the old one.
            if (!values.isEmpty() && values.get(0) instanceof Withdraw) {
                mAdapter = new WithdrawRecyclerAdapter((List<Withdraw>) values);
                mRecyclerView.setAdapter(mAdapter);
                mRecyclerView.invalidate();
                onPostResponse(false);
            }
        }
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {
        // A null message shows no message, but the indicators still stop.
        if (getActivity() != null && isAdded()) {
            super.onError(requestId, errorMsg);

            // The progress bar is hidden only if it is still visible.
            if (mContentLoadingProgressBar.isShown()) {
                mContentLoadingProgressBar.hide();
            }
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Passing true shows the "no withdraws" text; passing false hides it.
     */
    public void onPostResponse(boolean isListEmpty) {
        mEmptyList.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
        if (isListEmpty)
            mEmptyList.setText(getString(R.string.no_withdraws_text));
    }

    @Override
    public void sendPage() {
        if (getActivity() != null) {
            Tracker tracker = ((ApplicationState) getActivity().getApplication()).getDefaultTracker();
            tracker.setScreenName("Withdraw page");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
