/*
 * Shows a swipe-to-refresh list of top players, fetched again on every onStart. onRefresh sends an
 * async GetRanking request, and onResponse replaces the adapter with at most the first ten
 * TopPlayer entries and hides the empty text. The empty text is shown as soon as the view is built
 * and stays visible until a valid reply arrives; errors only stop the indicators.
 */
package com.belmetor.money.make.cash.fragment;

import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.adapter.RankingRecyclerAdapter;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.TopPlayer;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.request.get.RequestGetRanking;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.List;

public class RankingFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        IDataResponseEventListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    ContentLoadingProgressBar mContentLoadingProgressBar;
    private RecyclerView mRecyclerView;
    public RankingRecyclerAdapter mAdapter;
    private TextView mEmptyList;
    /**
     * Empty immutable list used only to seed the first adapter.
     */
    List<TopPlayer> mListData = Collections.emptyList();

    static {
        // Runs once when the class loads, letting AppCompat inflate vector drawables from
        // resources for the whole app.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public RankingFragment() {
    }

    public static RankingFragment newInstance() {
        RankingFragment fragment = new RankingFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        setSwipeToRefreshLayout();

        mEmptyList = (TextView) view.findViewById(R.id.emptyTextView);
        mContentLoadingProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.contentLoadingProgressBar);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The RecyclerView's own size does not depend on its content, so it can skip re-measuring
        // when items change.
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new RankingRecyclerAdapter(mListData);
        mRecyclerView.setAdapter(mAdapter);

        ((TextView) view.findViewById(R.id.comments)).setText(R.string.ranking_footer_text);

        // The "no ranking" text is visible from the start and is hidden only by a valid reply.
        onPostResponse(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes on every start, with no skip flag.
        onRefresh();
    }

    protected void setSwipeToRefreshLayout() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(
                getResources().getIntArray(R.array.swipeRefreshColors));
    }

    @Override
    public void onRefresh() {
        if (getActivity() != null) {
            // Create request data object
            mSwipeRefreshLayout.setRefreshing(User.getInstance().isSynced());

            NetworkManager.executeRequestAsync(getActivity(), this,
                    NetworkManager.RequestId.GetRanking, new RequestGetRanking().new Data());
        }
    }

    @Override
    public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
        if (getActivity() != null && isAdded()) {
            // BaseFragment handles the reply first, before the indicators are stopped here.
            super.onResponse(requestId, values);

            mContentLoadingProgressBar.hide();
            mSwipeRefreshLayout.setRefreshing(false);

            // Only a non-empty reply whose first element is a TopPlayer replaces the list;
            // anything else leaves the current adapter and empty view unchanged.
            if (values != null && !values.isEmpty() && values.get(0) instanceof TopPlayer) {
                // Show at most the top 10 players
                mAdapter = new RankingRecyclerAdapter((List<TopPlayer>) values.subList(0, Math.min(10, values.size())));
                mRecyclerView.setAdapter(mAdapter);
                mRecyclerView.invalidate();
                onPostResponse(false);

            }
        }
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {
        // A null errorMsg shows no message, but the indicators still stop.
        if (getActivity() != null && isAdded()) {

            super.onError(requestId, errorMsg);

            if (mContentLoadingProgressBar.isShown())
                mContentLoadingProgressBar.hide();

            // The empty view is not touched on error, so whatever list was shown stays.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows the "no ranking" text when true and hides the empty view when false.
     */
    public void onPostResponse(boolean isListEmpty) {
        mEmptyList.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);

        if (isListEmpty)
            mEmptyList.setText(getString(R.string.no_ranking_text));
    }

    /**
     * Reports a "Ranking page" screen view through the application's default tracker, only while
     * attached.
     */
    @Override
    public void sendPage() {
        if (getActivity() != null) {
            // Register current screen
            Tracker tracker = ((ApplicationState) getActivity().getApplication()).getDefaultTracker();
            tracker.setScreenName("Ranking page");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
