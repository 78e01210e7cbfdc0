package com.belmetor.money.make.cash.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.adapter.ShareRecyclerAdapter;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.Share;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.exception.NotImplementedException;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.request.get.RequestShareMethods;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.ImageUtils;
import com.belmetor.money.make.cash.util.LogUtil;
import com.belmetor.money.make.cash.util.Settings;
import com.belmetor.money.make.cash.util.TextUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        IDataResponseEventListener, View.OnClickListener, ShareRecyclerAdapter.OnItemClickListener,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<AppInviteInvitationResult>,
        FacebookCallback<AppInviteDialog.Result> {

    /* App Share code. */
    public static final int APP_INVITE_REQUEST_CODE = 3;
    /**
     * Results carrying this code are forwarded to mCallbackManager in onActivityResult.
     */
    private static final int FACEBOOK_APP_INVITE_REQUEST_CODE = 64213;

    /**
     * Immutable placeholder until the first server reply. The adapter is swapped out in onResponse
     * instead of this list being filled.
     */
    List<Share> mListData = Collections.emptyList();
    public ShareRecyclerAdapter mAdapter;
    ContentLoadingProgressBar mContentLoadingProgressBar;
    private RecyclerView mRecyclerView;
    private CardView mShareHeader;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mFAB;
    private GoogleApiClient mGoogleApiClient;
    private CallbackManager mCallbackManager;
    private TextView mEmptyList;

    //region IMPLEMENT_METHODS
    //------------------------------------- Member Methods -----------------------------------------
    public static ShareFragment newInstance() {
        ShareFragment fragment = new ShareFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate the layout for this fragment. */
        View view = inflater.inflate(R.layout.share_fragment, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mEmptyList = (TextView) view.findViewById(R.id.emptyTextView);
        setSwipeToRefreshLayout();

        mContentLoadingProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.contentLoadingProgressBar);
        mShareHeader = (CardView) view.findViewById(R.id.shareHeader);
        setUserHeader(mShareHeader);
        mShareHeader.setOnClickListener(this);

        setupFirebaseAppInvite();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.addOnScrollListener(recyclerViewScrollListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // This first adapter never gets a click listener, so item clicks only work after
        // onResponse has replaced it.
        mAdapter = new ShareRecyclerAdapter(mListData);
        mRecyclerView.setAdapter(mAdapter);
        // Requires the host to be MainActivity; any other host throws ClassCastException.
        mFAB = ((MainActivity) getActivity()).getFloatingButton();

        TextView shareFooterTextView = (TextView) view.findViewById(R.id.comments);
        shareFooterTextView.setText(R.string.share_footer_text);

        // Shows the empty-list text until a non-empty Share list arrives.
        onPostResponse(true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the data is reloaded each time the fragment comes back into
        // view.
        onRefresh();
    }

    // set the swipe view to be able to update the list items
    protected void setSwipeToRefreshLayout() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
    }

    //Set user data to the share header.
    private void setUserHeader(CardView header) {
        //set the guest or user profile pic
        Glide.with(this).load(User.getInstance().isSynced() && !User.getInstance().getImageUrl().isEmpty() ? User.getInstance().getImageUrl() : R.drawable.guest)
                .asBitmap().centerCrop().placeholder(R.drawable.guest).into(ImageUtils.getCircleImageView(getActivity(), (ImageView) header.findViewById(R.id.userPic)));

        // Unsynced users see the guest label. A synced user with neither a first nor a last name
        // is shown by email.
        if (User.getInstance().isSynced()) {
            if (User.getInstance().getFirstName().isEmpty() && User.getInstance().getLastName().isEmpty())
                //User Name.
                ((TextView) header.findViewById(R.id.userName)).setText(User.getInstance().getUserEmail());
            else
                //User Name.
                ((TextView) header.findViewById(R.id.userName)).setText(User.getInstance().getFirstName() + " " + User.getInstance().getLastName());
        } else
            ((TextView) header.findViewById(R.id.userName)).setText(getString(R.string.guest_text));

        //set the user ref id
        ((TextView) header.findViewById(R.id.refId)).setText(String.format(getString(R.string.ref_id_header_title_text),
                User.getInstance().isSynced() ? User.getInstance().getRefID() + " " : "- "));

        //set the user referral number.
        ((TextView) header.findViewById(R.id.sharesNumber)).setText(String.format(getString(R.string.ref_number_header_title_text),
                User.getInstance().isSynced() ? User.getInstance().getReferrals() + "." : "-"));
    }

    /**
     * When the SwipeRefreshLayout receives the swipe to update.
     */
    @Override
    public void onRefresh() {
        // Skipped while detached, because the requests and the spinner both need the host
        // activity.
        if (getActivity() != null) {
            mSwipeRefreshLayout.setRefreshing(true);
            //request the share points data from the server
            if (User.getInstance().isSynced()) {
                // Synced users fire two requests. The balance reply, PostBalance, updates the
                // toolbar and the share list arrives as Share objects. Whichever reply comes
                // first stops the refresh spinner.
                User.getInstance().getBalance(getActivity(), this);
                User.getInstance().getShareMethods(ApplicationState.getAppContext(), this);
            } else {
                // RequestShareMethods.Data is an inner class, so it needs an enclosing instance to
                // be built.
                RequestShareMethods.Data data = new RequestShareMethods().new Data();
                NetworkManager.executeRequestAsync(ApplicationState.getAppContext(), this, NetworkManager.RequestId.GetShareMethods, data);
            }
        }
    }

    //region Server response handling.

    /**
     * When the data received successfully from the server.
     *
     * @param requestId the call request id.
     * @param values    the response values returned.
     */
    @Override
    public void onResponse(NetworkManager.RequestId requestId, List<?> values) {

        //check if this fragment is still hold by the main activity, if not so do not show no thing.
        if ((getActivity() != null) && isAdded()) {
            super.onResponse(requestId, values);

            mContentLoadingProgressBar.hide();

            mSwipeRefreshLayout.setRefreshing(false);
            // The balance reply carries no values; the balance it stored on User is shown.
            if (requestId == NetworkManager.RequestId.PostBalance)
                ((MainActivity) getActivity()).updateToolbarBalance();
            // An empty reply keeps the current adapter and the empty-text state as they are.
            if (!values.isEmpty()) {
                /* check the response type. */
                if (values.get(0) instanceof String)
                    ((MainActivity) getActivity()).updateToolbarBalance();
                else if (values.get(0) instanceof Share) {
                    // Unchecked cast: when the first element is a Share, every element is assumed
                    // to be one.
                    mAdapter = new ShareRecyclerAdapter((List<Share>) values);
                    mAdapter.setClickListener(this);
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.invalidate();

                    // A list has arrived, so the empty-list text is hidden.
                    onPostResponse(false);

                    //refresh header data.
                    setUserHeader(mShareHeader);
                }
            }
            reloadAfterShareAction(requestId);
        }
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {
        //check if this fragment is still hold by the main activity, if not so do not show no thing.
        if ((getActivity() != null) && isAdded()) {
            super.onError(requestId, errorMsg);

            // The bar is hidden only when it is currently shown.
            if (mContentLoadingProgressBar.isShown())
                mContentLoadingProgressBar.hide();

            mSwipeRefreshLayout.setRefreshing(false);
            reloadAfterShareAction(requestId);
        }
    }

    /**
     * The list and the balance are reloaded once the share action's reply is in, so that the
     * balance read with them already holds the reward.
     */
    private void reloadAfterShareAction(NetworkManager.RequestId requestId) {
        if (requestId == NetworkManager.RequestId.PostPerformAction)
            onRefresh();
    }

    public void onPostResponse(boolean isListEmpty) {
        mEmptyList.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
        if (isListEmpty)
            mEmptyList.setText(getString(R.string.no_share_text));
    }
    //endregion

    //region OnItemClick.

    @Override
    public void onItemClick(Share item, int position) {
        if (!User.getInstance().isSynced()) {
            ((MainActivity) getActivity()).openSetupActivity();
        } else {
            // Ids 0 to 6 map to ShareItemTypes values; any other id throws
            // NotImplementedException.
            switch (item.getId()) {
                //Share your referral code button.
                case 0:
                    // Returning early when the permission check fails also skips the analytics
                    // event at the end of this method.
                    if (AppUtils.checkForPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 5))
                        AppUtils.shareAsReferral(getActivity(), DeviceUtils.App.None, false);
                    else
                        return;
                    break;
                //Rate us button.
                case 1:
                    AppUtils.getInstance().openMarketUrlByPackageName(getActivity(), getActivity().getApplicationInfo().packageName);
                    // A position of -1 makes performShareAction remove the item by type; the
                    // Store_Rate_Us value 1 matches this case's id.
                    performShareAction(ShareFragment.ShareItemTypes.Store_Rate_Us, -1);
                    break;
                //Google Plus+1 button.
                case 2:
                    DialogFragment plusOneFrag = PlusOneDialogFragment.newInstance();
                    plusOneFrag.setTargetFragment(this, 9);
                    plusOneFrag.show(getFragmentManager(), "plus_one_dialog");
                    break;
                //Firebase app invite.
                case 3:
                    onFirebaseInviteClicked(false);
                    break;
                //Facebook app invite.
                case 4:
                    onFacebookInviteClicked(false);
                    break;
                //WhatsApp share invite.
                case 5:
                    if (AppUtils.checkForPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 51))
                        AppUtils.shareAsReferral(getActivity(), DeviceUtils.App.WhatsApp, false);
                    else
                        return;
                    break;
                //Like us in social media.
                case 6:
                    DialogFragment dialogFragment = LikeUsDialogFragment.newInstance();
                    dialogFragment.setTargetFragment(this, 64209);
                    dialogFragment.show(getFragmentManager(), "plus_one_dialog");
                    break;

                default:
                    throw new NotImplementedException();
            }
            // The event is named by the item's id, which is its ShareItemTypes value.
            sendEvent(null, ShareFragment.ShareItemTypes.values()[item.getId()].name() + " share is pressed", null);
        }
    }

    @Override
    public void onLongItemClick(Share item, int position) {

    }
    //endregion

    //region Share Functionality
    /**
     * execute the specified share to the user and remove it from the list.
     *
     * @param actionType the type of the action to be done.
     * @param position   the position of the share that will be removed from the list.
     */
    public void performShareAction(ShareFragment.ShareItemTypes actionType, int position) {
        //remove the share by its position, or by its type when no position is given.
        if (position > -1)
            mAdapter.delete(position);
        else {
            // Entries are matched by comparing Share id with the enum value, so server ids and
            // ShareItemTypes values must stay aligned.
            for (int i = 0; i < mAdapter.getItemList().size(); i++) {
                if (mAdapter.getItemList().get(i).getId() == actionType.getValue())
                    mAdapter.delete(i);
            }
        }
        // The action is reported under the enum constant's name, for example "Store_Rate_Us". The
        // list is reloaded from the server when its reply is in.
        User.getInstance().performAction(getContext(), this, actionType.toString(), null, null, null, null);
    }

    @Override
    public void sendPage() {
        // Report the screen view.
        if (getActivity() != null) {
            Tracker tracker = ((ApplicationState) getActivity().getApplication()).getDefaultTracker();
            tracker.setScreenName("Share page");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DeviceUtils.isGooglePlayServicesAvailable()) {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                // An activity can auto-manage only one client per id, so this registration has to
                // be released before a recreated view builds a new client.
                mGoogleApiClient.stopAutoManage(getActivity());
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A client that was not connected at onStop still holds its auto-manage registration, and
        // a recreated view builds a new client for the same activity.
        if (mGoogleApiClient != null) mGoogleApiClient.stopAutoManage(getActivity());
    }
    //endregion

    //region Firebase Share Functionality

    private void setupFirebaseAppInvite() {
        if ((getActivity() != null) && DeviceUtils.isGooglePlayServicesAvailable()) {
            FragmentActivity fragmentActivity = getActivity();
            // enableAutoManage ties connect and disconnect to the activity lifecycle and sends
            // connection failures to onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(fragmentActivity)
                    .addApi(AppInvite.API)
                    .enableAutoManage(fragmentActivity, this)
                    .build();

            // With true, a deep link carried by an incoming invite is launched automatically.
            boolean autoLaunchDeepLink = true;
            AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, getActivity(), autoLaunchDeepLink)
                    .setResultCallback(this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Invites can't be sent
        LogUtil.d("onConnectionFailed:" + connectionResult);
    }

    public void onFirebaseInviteClicked(boolean isCustomEvent) {
        Context context = ApplicationState.getAppContext();
        Map<String, String> queryParams = new HashMap<String, String>();
        // The referral id travels as a query parameter on the invite deep link.
        queryParams.put("app_invite_ref_code", User.getInstance().getRefID());

        Intent intent;
        // onItemClick passes false, which selects the variant with the custom image and
        // call-to-action text. The other variant carries email content.
        if (isCustomEvent)
            intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                    .setMessage(getString(R.string.invitation_message))
                    .setDeepLink(TextUtils.buildURI(context.getString(R.string.api_base_url)
                            + context.getString(R.string.invitation_deep_suffix_link), queryParams))
                    .setEmailHtmlContent("<html><body><h1>App Invites</h1><a href=\"%%APPINVITE_LINK_PLACEHOLDER%%\">Install Now!</a><body></html>")
                    .setEmailSubject(getString(R.string.invitation_email_subject))
                    .build();
        else
            intent = new AppInviteInvitation.IntentBuilder(context.getString(R.string.invitation_title))
                    .setMessage(context.getString(R.string.invitation_message))
                    .setDeepLink(TextUtils.buildURI(context.getString(R.string.api_base_url)
                            + context.getString(R.string.invitation_deep_suffix_link), queryParams))
                    .setCustomImage(Uri.parse(context.getString(R.string.api_base_url)
                            + context.getString(R.string.storage_url) + "/img/ads/share_ad.jpg"))
                    .setCallToActionText(context.getString(R.string.invitation_cta))
                    .build();
        // The intent is built without the activity but can only be started while one is attached.
        if (getActivity() != null)
            getActivity().startActivityForResult(intent, APP_INVITE_REQUEST_CODE);
    }

    @Override
    public void onResult(@NonNull AppInviteInvitationResult result) {
        LogUtil.d("getInvitation:onResult:" + result.getStatus());
        if (result.getStatus().isSuccess()) {
            // Extract information from the intent
            Intent intent = result.getInvitationIntent();
            // The inviter's ref code rides on the deep link; EnterRefCodeFragment fills it in.
            Settings.getInstance().setObjectPreference("app_invite_ref_code",
                    Uri.parse(AppInviteReferral.getDeepLink(intent)).getQueryParameter("app_invite_ref_code"));
            AppInviteReferral.getInvitationId(intent);
        }
    }
    //endregion

    //region Facebook Share Functionality.

    public void onFacebookInviteClicked(boolean isCustomEvent) {
        Context context = ApplicationState.getAppContext();
        // Custom events do nothing on this path, and nothing is shown when the dialog cannot be
        // shown.
        if ((AppInviteDialog.canShow() && !isCustomEvent)) {
            mCallbackManager = CallbackManager.Factory.create();
            AppInviteContent content = new AppInviteContent.Builder()
                    .setPromotionDetails(context.getString(R.string.invitation_facebook_content_text), User.getInstance().getRefID())
                    .setApplinkUrl(context.getString(R.string.invitation_facebook_app_link_url))
                    .setPreviewImageUrl(context.getString(R.string.api_base_url) + context.getString(R.string.storage_url) + "/img/ads/share_ad.jpg")
                    .build();
            AppInviteDialog.show(this, content);
            // The callback is registered on this instance, so dialog results reach onSuccess,
            // onCancel and onError through mCallbackManager.
            AppInviteDialog appInviteDialog = new AppInviteDialog(this);
            appInviteDialog.registerCallback(mCallbackManager, this);
            appInviteDialog.show(content);
        }
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FACEBOOK_APP_INVITE_REQUEST_CODE:
                // mCallbackManager stays null until the first Facebook invite is opened.
                if (mCallbackManager != null)
                    mCallbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    //region Facebook Callback.

    @Override
    public void onSuccess(AppInviteDialog.Result result) {
        AppUtils.showToast(getActivity(), ApplicationState.getAppContext().getString(R.string.invitation_facebook_ok_result_text), Toast.LENGTH_SHORT);
    }

    @Override
    public void onCancel() {
        LogUtil.d("Facebook app invite has been stopped.");
    }

    @Override
    public void onError(FacebookException error) {
        FirebaseCrash.report(error);
    }
    //endregion

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.shareHeader:
                // Unsynced users are sent to setup instead of copying a referral id they don't
                // have yet.
                if (!User.getInstance().isSynced())
                    ((MainActivity) getActivity()).openSetupActivity();
                else {
                    TextUtils.copyTextToClipboard(User.getInstance().getRefID(), getString(R.string.copy_share_label));
                    AppUtils.showToast(getActivity(), getString(R.string.copy_share_text), Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    //endregion

    //region Enums
    //========================================== Inner Class =====================================
//-------------------------------- The ShareItemTypes Enum Class. -----------------
    public enum ShareItemTypes {
        /**
         * These values must equal the Share ids that onItemClick switches on and that
         * performShareAction matches. The analytics event indexes values() by the item's id.
         */
        General(0),
        Store_Rate_Us(1),
        Plus_One_Android(2),
        App_Invite(3),
        Facebook_Invite(4),
        WhatsApp_Invite(5),
        Like_Us_Facebook(6);

        private int value;

        ShareItemTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
    //endregion

    //endregion

    //region Listeners
    //------------------------- RecyclerView Scroll Listener -----------------------------
    RecyclerView.OnScrollListener recyclerViewScrollListener = new RecyclerView.OnScrollListener() {
        boolean scrollDown;
        private int currentScrollY = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            currentScrollY += dy;
            // The FAB belongs to MainActivity and is shared, so only the fragment whose menu is
            // visible changes it.
            if (mFAB != null && isMenuVisible()) {
                // Scrolling down hides the FAB; any other dy, including 0, shows it again.
                if (dy > 0) {
                    scrollDown = true;
                    mFAB.hide();
                } else {
                    scrollDown = false;
                    mFAB.show();
                }
            }
        }
    };
    //endregion
}
