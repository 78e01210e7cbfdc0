/*
 * Shows the list of Action items in a RecyclerView with pull-to-refresh and an empty-state text.
 * onCreateView builds the views with an empty adapter and shows the empty text. onStart either
 * feeds an empty response when the user is not synced or calls onRefresh, which asks
 * User.getActions to load the actions with this fragment as listener. onResponse swaps in a new
 * adapter when the first value is an Action and hides the empty text; onError only stops the
 * progress indicators. Both defer first to BaseFragment for snackbar messages.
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
import com.belmetor.money.make.cash.adapter.ActionRecyclerAdapter;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.Action;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.List;

public class ActionsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, IDataResponseEventListener {

    private TextView mEmptyList;
    private FloatingActionButton mFAB;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    ContentLoadingProgressBar mContentLoadingProgressBar;

    private RecyclerView mRecyclerView;

    public ActionRecyclerAdapter mAdapter;

    /**
     * Starts as an immutable empty list used only for the first adapter; later responses replace
     * the adapter rather than this list.
     */
    List<Action> mListData = Collections.emptyList();

    public ActionsFragment() {}

    public static ActionsFragment newInstance() {
        ActionsFragment fragment = new ActionsFragment();
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        setSwipeToRefreshLayout();

        mEmptyList = (TextView) view.findViewById(R.id.emptyTextView);
        mContentLoadingProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.contentLoadingProgressBar);

        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException.
        mFAB = ((MainActivity)getActivity()).getFloatingButton();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new ActionRecyclerAdapter(mListData);
        mRecyclerView.setAdapter(mAdapter);

        // Footer text:
        TextView footerText = (TextView) view.findViewById(R.id.comments);
        footerText.setText(R.string.actions_footer_text);

        // The empty-state text stays visible until the first list of Action items arrives.
        onPostResponse(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // If data is not synced, show the empty state instead of loading actions:
        if( !User.getInstance().isSynced()) {
            // For an unsynced user, the empty list goes through onResponse, which hides the
            // progress bar and spinner but leaves the empty text because no Action is present.
            onResponse(NetworkManager.RequestId.PostGetActions, Collections.emptyList());
        }
        else {
            onRefresh();
        }
    }

    protected void setSwipeToRefreshLayout() {
        mSwipeRefreshLayout.setOnRefreshListener( this );
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
    }

    @Override
    public void onRefresh() {
        // Swipe callbacks can arrive after detachment; without an activity there is no context for
        // the request.
        if( getActivity() == null ) return;

        // The base class opens the setup screen when the user is unsynced and the host is
        // MainActivity.
        super.onRefresh();

        // The spinner only shows for a synced user.
        mSwipeRefreshLayout.setRefreshing(User.getInstance().isSynced());

        // The request goes out whichever way the sync check went; its result returns through
        // onResponse or onError.
        User.getInstance().getActions(getActivity(), this);
    }

    @Override
    public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
        // Return If the fragment is not attached to the activity!
        if( getActivity() == null || !isAdded() ) return;

        // The base class shows a snackbar when the first value is a String message.
        super.onResponse(requestId, values);

        mContentLoadingProgressBar.hide();

        mSwipeRefreshLayout.setRefreshing(false);

        // An empty list, or a list whose first item is not an Action (for example a String
        // message), leaves the current adapter and empty state unchanged; the unchecked cast
        // relies on that first item.
        if( !values.isEmpty() && values.get(0) instanceof Action) {
            mAdapter = new ActionRecyclerAdapter((List<Action>)values);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.invalidate();
            onPostResponse(false);
        }
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {
        // Return If the fragment is not attached to the activity!
        if( getActivity() == null || !isAdded() ) return;

        super.onError(requestId, errorMsg);

        // The progress bar is hidden only if it is showing; the spinner is always stopped.
        if(mContentLoadingProgressBar.isShown()) mContentLoadingProgressBar.hide();

        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * true shows the empty text and sets its wording; false hides it and leaves the text as is.
     */
    public void onPostResponse(boolean isListEmpty) {
        mEmptyList.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
        if( isListEmpty ) {
            mEmptyList.setText(getString(R.string.no_actions_text));
        }
    }

    /**
     * Sends an "Actions page" screen view to the application's default tracker, skipped while
     * detached.
     */
    @Override
    public void sendPage() {
        // Have to check the activity:
        if( getActivity() == null ) return;

        // Get tracker.
        Tracker tracker = ((ApplicationState)getActivity().getApplication()).getDefaultTracker();
        // Set screen name.
        tracker.setScreenName("Actions page");
        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
