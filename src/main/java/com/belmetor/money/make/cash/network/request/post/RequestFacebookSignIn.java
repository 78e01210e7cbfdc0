/*
 * Exchanges an identity token for a signed-in session. The POST carries a fixed grant type, client
 * credentials and the id_token. On success, the "data" object is mapped with Gson to a domain User
 * and saved into the entity User singleton, and then the listener is told on the UI thread.
 * onRequestFailed is overridden, and the catch in onRequestSuccess calls it too. It turns a JSON
 * error body into one readable message for the listener's onError.
 */
package com.belmetor.money.make.cash.network.request.post;

import android.content.Context;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.User;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

/**
 * This class contains the Request and Response data related to Facebook Sign In request.
 */
public class RequestFacebookSignIn implements INetworkRequestBuilder
{
    /**
     * Holds data information that needs to be sent as part of the request.
     */
    public class Data
    {
        private String _idToken;

        /**
         * Data is an inner class; the id token is its only input and is sent as id_token.
         */
        public Data(String idToken)
        {
            this._idToken = idToken;
        }

        public String getIdToken()
        {
            return this._idToken;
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

            //Parse response data from JSON string to response entity and notify subscribers.
            if (this.getEventListener() != null)
            {
                try
                {
                    JsonObject jsonResponse = new Gson().fromJson(responseValue, JsonElement.class).getAsJsonObject();
                    // getAsJsonObject returns null for a missing key. The explicit throw below
                    // turns that case into a JsonSyntaxException, which the catch handles.
                    JsonObject userResponse = jsonResponse.getAsJsonObject("data");
                    if (userResponse == null) throw new JsonSyntaxException("No \"data\" in the reply");
                    User user = new Gson().fromJson(userResponse, User.class);
                    // The user is saved before the listener is notified, so listeners can read the
                    // stored state inside onResponse.
                    com.belmetor.money.make.cash.entity.User.getInstance().save(user);

                    SystemUtils.getInstance().runOnUIThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getEventListener().onResponse(getRequest().getRequestId(), null);
                        }
                    });
                }
                catch (RuntimeException ex)
                {
                    // Because onRequestFailed is overridden, this goes through the
                    // message-building below. An exception message that is not JSON is passed
                    // through unchanged.
                    FirebaseCrash.report(ex);
                    this.onRequestFailed(this.getRequest().getRequestId(), ex);
                }
            }
        }

        /**
         * Builds one message. A JSON message is searched for "email" first, then "errorMessage";
         * any other text is used as is. A JSON object with neither key leaves an empty string.
         */
        @Override
        public void onRequestFailed(NetworkManager.RequestId requestId, Exception error)
        {
            String errorMsg = "";

            if (this.isValidJson(error.getMessage()))
            {
                JsonObject errorJson = new Gson().fromJson(error.getMessage(), JsonElement.class).getAsJsonObject();

                // In case if error while Sign in.
                if (errorJson.has("email"))
                {
                    errorMsg = errorJson.get("email").getAsString();
                }
                else if (errorJson.has("errorMessage"))
                {
                    // Example: errorMessage "Found registered device id" becomes that text, then
                    // ".", a newline, and the multiple-accounts string read from the application
                    // context.
                    if (errorJson.get("errorMessage").getAsString().contains("registered device id"))
                    {
                        errorMsg = errorJson.get("errorMessage").getAsString() + ".\n"
                                + ApplicationState.getAppContext().getString(R.string.multiple_accounts_error);
                    }
                    else
                    {
                        errorMsg = errorJson.get("errorMessage").getAsString();
                    }
                }
            }
            else
            {
                errorMsg = error.getMessage();
            }

            if (this.getEventListener() != null)
            {
                // errorMsg is reassigned above, so it is copied to a final local for the anonymous
                // Runnable. requestId can be captured directly because it is never reassigned.
                final String finalErrorMsg = errorMsg;
                SystemUtils.getInstance().runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getEventListener().onError(requestId, finalErrorMsg);
                    }
                });
            }
        }
    }

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data)
    {
        // Uses the fixed sign-in id from NetworkManager; the payload must be this class's Data, or
        // the cast throws.
        return new Request.Builder()
                .create(this.createURL(context, data), NetworkManager.RequestId.PostFacebookSignIn, data)
                .setParams(this.getParams((Data)data))
                .setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST)
                .build();
    }

    @Override
    public String createURL(Context context, Object data)
    {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_facebook_signin);
    }

    /**
     * Get params that needs to send as part of Request.
     * @param data Data information that needs to be used for populating request params.
     * @return Map of request parameter names to values.
     */
    public HashMap<String, String> getParams(Data data)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        // Grant type and client credentials are fixed for every call; only id_token varies with
        // Data.
        params.put("grant_type", "password");
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("id_token", data.getIdToken());

        return params;
    }

}
