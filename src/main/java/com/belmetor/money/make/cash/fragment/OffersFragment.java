/*
 * Shows a swipe-to-refresh list of offers fetched over the network and opens an offer screen when
 * the user runs one. Each onStart calls onRefresh, which sends an async GetOffers request;
 * onResponse either shows a server message or swaps in a new adapter wired to onItemClick. A
 * run-button click asks User.performAction to record the action, and a PostPerformAction reply
 * launches OfferActivity. The mShouldFragmentRefreshed flag lets the onStart after OfferActivity
 * returns skip one refetch.
 */
package com.belmetor.money.make.cash.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.activity.OfferActivity;
import com.belmetor.money.make.cash.adapter.OfferRecyclerAdapter;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.Offer;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.request.get.RequestGetOffers;
import com.belmetor.money.make.cash.network.request.post.RequestCreateAction;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.List;

public class OffersFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        IDataResponseEventListener, OfferRecyclerAdapter.OnItemClickListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    ContentLoadingProgressBar mContentLoadingProgressBar;
    private FloatingActionButton mFAB;
    private RecyclerView mRecyclerView;
    /**
     * Replaced on every successful GetOffers reply; the adapter built in onCreateView has no click
     * listener, so item clicks only work once onResponse installs its own adapter.
     */
    public OfferRecyclerAdapter mAdapter;
    private TextView mEmptyList;
    /**
     * Empty immutable list used only to seed the first adapter before any data arrives.
     */
    List<Offer> mListData = Collections.emptyList();
    /**
     * Set to false when OfferActivity is launched so the next onStart skips one refresh; that
     * onStart then sets it back to true, so only one refresh is ever skipped.
     */
    private boolean mShouldFragmentRefreshed = true;

    public OffersFragment() {
    }

    public static OffersFragment newInstance() {
        OffersFragment fragment = new OffersFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mEmptyList = (TextView) view.findViewById(R.id.emptyTextView);

        setSwipeToRefreshLayout();

        mContentLoadingProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.contentLoadingProgressBar);
        // The host must be MainActivity or this cast throws ClassCastException.
        mFAB = ((MainActivity) getActivity()).getFloatingButton();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new OfferRecyclerAdapter(mListData);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        ((TextView) view.findViewById(R.id.comments)).setText(R.string.offers_footer_text);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset on every start so the empty view shows the default text even if an earlier state
        // changed it.
        mEmptyList.setText(getString(R.string.no_offers_text));

        // Normally refreshes on each start; after a PostPerformAction launch it only re-arms the
        // flag, keeping the list shown before OfferActivity opened.
        if (mShouldFragmentRefreshed)
            onRefresh();
        else
            mShouldFragmentRefreshed = true;
    }

    protected void setSwipeToRefreshLayout() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Spinner colors come from an integer array resource, cycled by the SwipeRefreshLayout.
        mSwipeRefreshLayout.setColorSchemeColors(
                getResources().getIntArray(R.array.swipeRefreshColors));

    }

    @Override
    public void onRefresh() {

        // Without an attached activity no request is sent and the spinner is left alone.
        if (getActivity() != null) {
            // Create request data object
            mSwipeRefreshLayout.setRefreshing(true);

            // The request carries a platform label, "Android_Tablet" on tablets and "Android"
            // otherwise, plus the user's country code; the reply comes back to this fragment's
            // onResponse or onError.
            NetworkManager.executeRequestAsync(ApplicationState.getAppContext(), this,
                    NetworkManager.RequestId.GetOffers, new RequestGetOffers().new Data(
                            DeviceUtils.isTablet() ? "Android_Tablet" : "Android",
                            User.getInstance().getCountryCode()));

        }
    }

    @Override
    public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
        // Replies that arrive after the fragment is detached are dropped, because the views and
        // host may be gone.
        if (getActivity() != null && isAdded()) {
            mContentLoadingProgressBar.hide();
            mSwipeRefreshLayout.setRefreshing(false);

            switch (requestId) {
                case GetOffers:

                    // A String in the first slot is shown as a snackbar message instead of a list;
                    // any other non-empty or empty reply is treated as a list of Offer objects.
                    if (!values.isEmpty() && values.get(0) instanceof String) {
                        ((MainActivity) getActivity()).showSnackbarMessage(values.get(0).toString());
                    } else {
                        // The raw cast trusts the reply list to hold Offer items; a fresh adapter
                        // per reply also attaches the click listener.
                        mAdapter = new OfferRecyclerAdapter((List) values);
                        mAdapter.setClickListener(this);
                        mRecyclerView.setAdapter(mAdapter);
                        mRecyclerView.invalidate();

                    }

                    // The empty text depends only on the list size, so a one-element message reply
                    // such as ["No offers today"] shows the snackbar and hides the empty view.
                    onPostResponse(values.isEmpty());
                    break;

                case PostPerformAction:

                    Intent runOfferIntent = new Intent(getActivity(), OfferActivity.class);

                    // The offer screen opens only when the reply's first element is an Offer; its
                    // link is passed under the "offer_url" extra.
                    if (values != null && !values.isEmpty() && values.get(0) instanceof Offer) {
                        runOfferIntent.putExtra("offer_url", ((Offer) values.get(0)).getLink());

                        startActivityForResult(runOfferIntent, 10);
                        // Cleared only after a successful launch, so a failed or empty reply
                        // leaves the next onStart refreshing normally.
                        mShouldFragmentRefreshed = false;
                    }

                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {
        if (getActivity() != null && isAdded()) {

            super.onError(requestId, errorMsg);

            // The progress bar is hidden only if it is currently shown.
            if (mContentLoadingProgressBar.isShown())
                mContentLoadingProgressBar.hide();

            mSwipeRefreshLayout.setRefreshing(false);
            // Any error is shown as an empty list, so the "no offers" text becomes visible.
            onPostResponse(true);
        }
    }

    public void onPostResponse(boolean isListEmpty) {
        mEmptyList.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);

        if (isListEmpty)
            mEmptyList.setText(getString(R.string.no_offers_text));
    }

    @Override
    public void onItemClick(View v, Offer item, int position) {

        // A user who is not synced is sent to setup; no action is sent and no analytics event is
        // logged.
        if (!User.getInstance().isSynced()) {
            ((MainActivity) getActivity()).openSetupActivity();
        } else {
            switch (v.getId()) {

                case R.id.btnAction:

                    // A null item skips the action request, but the "Offer is pressed" event below
                    // is still logged.
                    if (item != null) {

                        ((MainActivity) getActivity()).showSnackbarMessage(
                                getString(R.string.clicked_offer_item_text));

                        // Campaign and target ids are sent as strings along with the offer link;
                        // passing this makes the reply arrive in onResponse.
                        User.getInstance().performAction(getContext(), this,
                                RequestCreateAction.ActionType.Campaign.toString(),
                                String.valueOf(item.getCampaignId()),
                                String.valueOf(item.getTargetId()),
                                item.getLink(), null);
                    }

                    sendEvent(null, "Offer is pressed", null);

                    break;

                // Any other clicked view is treated as the item row, which must contain
                // expandableLayout, or the lookup returns null and the toggle throws.
                default:

                    // Expand or collapse item
                    final ExpandableRelativeLayout expandableLayout = (ExpandableRelativeLayout)
                            v.findViewById(R.id.expandableLayout);

                    // The hint, the raised run button and the blink animation happen only when the
                    // item is about to expand, not when it collapses.
                    if (!expandableLayout.isExpanded()) {
                        ((MainActivity) getActivity()).showSnackbarMessage(
                                getString(R.string.open_offer_item_text));
                        //Bring 'Run' image to front layout
                        expandableLayout.findViewById(R.id.btnAction).bringToFront();
                        //Animate 'Run' image at press location
                        expandableLayout.findViewById(R.id.btnPressPic).startAnimation(
                                AnimationUtils.loadAnimation(getContext(), R.anim.blink));
                    }

                    // toggle flips the state checked above, so expanded items collapse and
                    // collapsed ones expand.
                    expandableLayout.toggle();
                    sendEvent(null, "Offer item opened", null);

                    break;
            }
        }
    }
    /**
     * Long clicks are deliberately ignored.
     */
    @Override
    public void onLongItemClick(Offer item, int position) {
    }

    /**
     * Reports an "Offers page" screen view through the application's default analytics tracker,
     * only while attached.
     */
    @Override
    public void sendPage() {
        if (getActivity() != null) {
            // Register current screen
            Tracker tracker = ((ApplicationState) getActivity().getApplication()).getDefaultTracker();
            tracker.setScreenName("Offers page");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
