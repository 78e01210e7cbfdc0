/*
 * Renews the session tokens by sending a refresh_token grant with fixed client fields and the
 * current access and refresh tokens. On success, the handler writes whichever new tokens the
 * reply's "data" object carries into the entity User singleton and clears its expired flag. The
 * success path only stores state; it does not call the listener. Every failure, including a reply
 * without "data" or malformed JSON, goes to the overridden onRequestFailed, which signs the user
 * out through the User singleton.
 */
package com.belmetor.money.make.cash.network.request.post;

import android.content.Context;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

public class RequestRefreshToken implements INetworkRequestBuilder {
    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data) {
        // The request id is always PostRefreshToken, and the data argument must be a
        // RequestRefreshToken.Data.
        return new Request.Builder()
                .create(createURL(context, data), NetworkManager.RequestId.PostRefreshToken, data)
                .setParams(getParams((Data) data))
                .setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST).build();
    }

    @Override
    public String createURL(Context context, Object data) {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_refresh_token);
    }

    public HashMap<String, String> getParams(RequestRefreshToken.Data data) {
        HashMap<String, String> params = new HashMap<>();

        // The grant type and client fields are constants; only the two tokens vary.
        params.put("grant_type", "refresh_token");
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("access_token", data.getAccessToken());
        params.put("refresh_token", data.getRefreshToken());

        return params;
    }

    public class Data {
        private String _accessToken;
        private String _refreshToken;

        public Data(String accessToken, String refreshToken) {
            _accessToken = accessToken;
            _refreshToken = refreshToken;
        }

        public String getAccessToken() {
            return _accessToken;
        }

        public String getRefreshToken() {
            return _refreshToken;
        }
    }

    public class ResponseHandler extends ResponseHandlerBase {
        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String response) {
            // Unlike the other handlers, parsing here runs whether or not a listener is set.
            try {
                JsonObject json = (new Gson().fromJson(response, JsonElement.class)).getAsJsonObject();
                if (!json.has("data")) {
                    onRequestFailed(getRequest().getRequestId(), new Exception("Error Occured!"));
                    return;
                }
                JsonObject jsonData = json.getAsJsonObject("data");
                // Each token is updated on its own. For example, a reply with only access_token
                // keeps the stored refresh token.
                if ( jsonData.has("access_token"))
                {
                    User.getInstance().setAccessToken(jsonData.get("access_token").getAsString());
                }
                if ( jsonData.has("refresh_token"))
                {
                    User.getInstance().setRefreshToken(jsonData.get("refresh_token").getAsString());
                }


                // The expired flag is cleared whenever "data" is an object, even if it held
                // neither token key.
                User.getInstance().setAccessTokenAsExpired(false);
            } catch (RuntimeException ex) {
                FirebaseCrash.report(ex);
                // Routing the error through onRequestFailed means a parse error also signs the
                // user out.
                onRequestFailed(getRequest().getRequestId(), ex);
            }
        }

        @Override
        public void onRequestFailed(NetworkManager.RequestId requestId, Exception error) {
            // Sign-out runs first and on every failure, whatever the error says, with the weak
            // context and the listener handed to signOut. This method does not report to Firebase
            // Crash itself.
            com.belmetor.money.make.cash.entity.User.getInstance().signOut(getWeakContext(), true, getEventListener());

            String errorMsg = "";
            if (this.isValidJson(error.getMessage()))
            {
                JsonObject json = (new Gson().fromJson(error.getMessage(), JsonElement.class)).getAsJsonObject();

                if (json.has("email"))
                {
                    errorMsg = json.get("email").getAsString();
                }
                else if (json.has("errorMessage"))
                {
                    if (json.get("errorMessage").getAsString().contains("registered device id"))
                    {
                        errorMsg = json.get("errorMessage").getAsString() + ".\n" + ApplicationState.getAppContext().getString(R.string.multiple_accounts_error);
                    }
                    else
                    {
                        errorMsg = json.get("errorMessage").getAsString();
                    }
                }
            }
            else
            {
                errorMsg = error.getMessage();
            }
        }
    }
}
