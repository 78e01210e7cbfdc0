/*
 * Builds the POST that records a user action (a campaign click, app usage or a social or referral
 * step) and handles the server's reply. createRequest casts the payload to Data, getParams turns
 * it into form fields chosen by action type, and createURL joins two strings looked up through the
 * context. On success, ResponseHandler parses the JSON body. For Campaign it returns an Offer
 * carrying a click link, and for any other type it updates the shared User singleton and returns a
 * reward message. The listener is then called on the UI thread.
 */
package com.belmetor.money.make.cash.network.request.post;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.Offer;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.DialogUtils;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.belmetor.money.make.cash.util.TextUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class contains the Request and Response data related to Create Action request.
 */
public class RequestCreateAction implements INetworkRequestBuilder
{
    /**
     * Enumeration that holds supported action types.
     */
    public enum ActionType
    {
        /**
         * Each constant's toString() is its declared name, such as "App_Usage". That exact string
         * is what Data carries as the action type, what getParams switches on and what
         * onRequestSuccess compares against.
         */
        Campaign,
        App_Usage,
        Store_Rate_Us,
        Like_Us_Facebook,
        Plus_One_Android,
        Referral,
        Support_Edit,
        Weekly_Lottery_Winner

    }



    /**
     * Holds data information that needs to be sent as part of the request.
     */
    public class Data
    {
        /**
         * Null unless setLink is called after construction. It is read only in the Campaign branch
         * of onRequestSuccess.
         */
        private String _link;
        private String _accessToken;
        private String _refreshToken;
        private String _deviceId;
        private String _actionType;

        //Used in case if the actionType = App_Usage or Campaign.
        private String _campaignId;
        private String _targetId;

        //Used in case if the actionType = App_Usage.
        private String _appId;


        /**
         * Data is an inner (non-static) class, so it is created through an enclosing instance, as
         * in builder.new Data(...). This form leaves the campaign, target and app ids null, which
         * suits the action types that getParams sends without them.
         */
        public Data(String accessToken, String refreshToken, String deviceId, String actionType)
        {
            this._accessToken = accessToken;
            this._refreshToken = refreshToken;
            this._deviceId = deviceId;
            this._actionType = actionType;
        }

        /**
         * Delegates the four shared fields, then adds the two ids that getParams sends for
         * Campaign and App_Usage; appId stays null.
         */
        public Data(String accessToken, String refreshToken, String deviceId, String actionType, String campaignId, String targetId)
        {
            this(accessToken, refreshToken, deviceId, actionType);
            this._campaignId = campaignId;
            this._targetId = targetId;
        }

        /**
         * Full form for App_Usage, the only type for which getParams also sends app_id.
         */
        public Data(String accessToken, String refreshToken, String deviceId, String actionType, String campaignId, String targetId, String appId)
        {
            this(accessToken, refreshToken, deviceId, actionType);
            this._campaignId = campaignId;
            this._targetId = targetId;
            this._appId = appId;
        }

        public String getAccessToken()
        {
            return this._accessToken;
        }

        public String getRefreshToken()
        {
            return this._refreshToken;
        }

        public String getDeviceId() { return this._deviceId; }

        public String getActionType()
        {
            return this._actionType;
        }

        public String getCampaignId()
        {
            return this._campaignId;
        }

        public String getTargetId() {return  this._targetId; }

        public void setLink(String link)
        {
            this._link = link;
        }

        public String getLink()
        {
            return this._link;
        }

        public String getAppId()
        {
            return this._appId;
        }
    }

    /**
     * Handles request response.
     */
    public class ResponseHandler extends ResponseHandlerBase
    {
        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener)
        {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String responseValue)
        {
            // The request payload is the Data given to createRequest, which is what makes this
            // cast hold.
            final Data data = (Data)this.getRequest().getData();
            final IDataResponseEventListener eventListener = this.getEventListener();

            //Parse response data from JSON string to response entity and notify subscribers.
            try
            {
                // All parsing, including the updates to the User singleton below, runs only when a
                // listener is registered. Without one, the reply is ignored.
                if (eventListener != null)
                {
                    final List<Object> results = new ArrayList<>();
                    // Malformed JSON, or a body or "data" that is not an object, is reported and
                    // turned into a failure below.
                    JsonObject jsonResponse = new Gson().fromJson(responseValue, JsonElement.class).getAsJsonObject();

                    // A well-formed object without "data" goes to onRequestFailed with a generic
                    // exception, and the listener's onResponse is not called.
                    if (!jsonResponse.has("data"))
                    {
                        this.onRequestFailed(this.getRequest().getRequestId(), new Exception("Error Occured!"));
                        return;
                    }

                    // Campaign replies yield one Offer whose link combines the Data link with the
                    // returned action_token. Without an action_token, the listener still receives
                    // an empty list.
                    if (data._actionType.equals(ActionType.Campaign.toString()))
                    {
                        // Get Link to open.
                        JsonObject userDataResponse = jsonResponse.getAsJsonObject("data");

                        if (userDataResponse.has("action_token"))
                        {
                            Offer clickedOffer = new Offer();
                            clickedOffer.setLink(TextUtils.prepareClickURL(data.getLink(), userDataResponse.get("action_token").getAsString()));
                            results.add(clickedOffer);
                        }
                    }
                    else
                    {
                        // Other action types refresh the unused-offer count, referrals and balance
                        // from whichever of the three fields are present. Then they add a single
                        // localized reward message.
                        JsonObject userDataResponse = jsonResponse.getAsJsonObject("data");

                        if (userDataResponse.has("current_unused_offers"))
                        {
                            User.getInstance().setCurrentCompletedOffers(userDataResponse.get("current_unused_offers").getAsInt());
                        }

                        if (userDataResponse.has("referrals"))
                        {
                            User.getInstance().setReferrals(userDataResponse.get("referrals").getAsInt());
                        }

                        if (userDataResponse.has("total"))
                        {
                            User.getInstance().setMoney(userDataResponse.get("total").getAsDouble());
                        }

                        //Notify User that he got a reward.
                        results.add(this.getWeakContext().getString(R.string.got_a_reward_msg));
                    }

                    // Delivery and any popup are posted to the UI thread. The results list and
                    // data are captured as finals and are not changed after this point.
                    SystemUtils.getInstance().runOnUIThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The App_Usage popup is skipped while another dialog is showing, but
                            // the listener is notified either way.
                            if (!DialogUtils.isAnyDialogActive())
                            {
                                if (data.getActionType().equals(ActionType.App_Usage.toString()))
                                {
                                    DialogUtils.getInstance().showPostPackageNameSuccessfullyOpenedPopup(getWeakContext());
                                }
                            }

                            getEventListener().onResponse(getRequest().getRequestId(), results);
                        }
                    });
                }
            }
            catch (RuntimeException ex)
            {
                // Catches Gson's JsonSyntaxException, the cast and state errors from the getAs
                // calls, and anything thrown while posting. Each is reported, and onRequestFailed
                // receives the original exception.
                FirebaseCrash.report(ex);
                this.onRequestFailed(this.getRequest().getRequestId(), ex);
            }
        }
    }

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data)
    {
        // The cast to Data throws ClassCastException for any other payload type. Params come from
        // getParams and headers from NetworkManager.
        return new Request.Builder()
                .create(this.createURL(context, data), NetworkManager.RequestId.PostPerformAction, data)
                .setParams(this.getParams((Data)data))
                .setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST)
                .build();
    }

    @Override
    public String createURL(Context context, Object data)
    {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_perform_action);
    }

    /**
     * Example: action type "App_Usage" yields seven keys (access_token, refresh_token, device_id,
     * type, campaign_id, target_id, app_id). "Campaign" yields the same six without app_id. A type
     * such as "Referral" yields only the four base keys.
     */
    public HashMap<String, String> getParams(Data data)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", data.getAccessToken());
        params.put("refresh_token", data.getRefreshToken());
        params.put("device_id", data.getDeviceId());
        params.put("type", data.getActionType());

        // Do not include these flag in case if it is a social action.
        switch (data.getActionType())
        {
            // A switch on a String compares with equals and throws NullPointerException for a null
            // action type, so Data must carry one. Both cases share the same puts by falling
            // through.
            case "Campaign":
            case "App_Usage":
                params.put("campaign_id", data.getCampaignId());
                params.put("target_id", data.getTargetId());
        }

         // Specific to App Usage.
        if (StringUtils.equals(data.getActionType(), "App_Usage"))
        {
            params.put("app_id", data.getAppId());
        }

        return params;
    }

}
