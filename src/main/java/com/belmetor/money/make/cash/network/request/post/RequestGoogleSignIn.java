/*
 * Exchanges a Google ID token for an app session. The request is a form POST that carries a
 * password grant, fixed client fields and the token. On success, the reply's "data" object is
 * mapped onto a domain User, saved through the entity User singleton, and only then is the
 * listener notified with a null payload. Network failures and parse failures both go through the
 * overridden onRequestFailed. That method pulls a readable message out of a JSON error body where
 * it can and delivers it to the listener's onError on the UI thread.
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
import com.belmetor.money.make.cash.util.LogUtil;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

public class RequestGoogleSignIn implements INetworkRequestBuilder {

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data) {
        return new Request.Builder()
                .create(createURL(context, data), NetworkManager.RequestId.PostGoogleSignIn, data)
                .setParams(getParams((RequestGoogleSignIn.Data) data))
                .setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST).build();
    }

    @Override
    public String createURL(Context context, Object data) {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_google_signin);
    }

    public HashMap<String, String> getParams(RequestGoogleSignIn.Data data) {
        HashMap<String, String> params = new HashMap<>();

        // The grant type and client fields are constants, so only id_token changes from call to
        // call.
        params.put("grant_type", "password");
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("id_token", data.getIdToken());

        return params;
    }

    public class Data {
        private String _idToken;

        public Data(String idToken) {
            _idToken = idToken;
        }

        public String getIdToken() {
            return _idToken;
        }

    }

    public class ResponseHandler extends ResponseHandlerBase {
        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String response) {
            if(getEventListener() != null) {

                try {
                    JsonObject json = (new Gson().fromJson(response, JsonElement.class)).getAsJsonObject();
                    // If the "data" member is absent, getAsJsonObject returns null, and the check
                    // below turns that into a JsonSyntaxException so the catch handles it like any
                    // other parse error.
                    json = json.getAsJsonObject("data");
                    if (json == null) throw new JsonSyntaxException("No \"data\" in the reply");
                    // Two User types are involved: Gson fills the domain User from the "data"
                    // object, and the entity User singleton stores it. The save happens before the
                    // UI callback is posted, so the listener can already read the new user.
                    User newUser = new Gson().fromJson(json, User.class);
                    com.belmetor.money.make.cash.entity.User.getInstance().save(newUser);

                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success carries no payload; listeners are expected to read the saved
                            // user instead.
                            getEventListener().onResponse(getRequest().getRequestId(), null);
                        }
                    });

                } catch (RuntimeException ex) {
                    FirebaseCrash.report(ex);
                    onRequestFailed(getRequest().getRequestId(), ex);
                }
            }
        }

        /**
         * Every failure is reported to Firebase Crash with the request id prefixed. As a result, a
         * parse error caught in onRequestSuccess reaches Firebase twice, once raw and once here.
         */
        @Override
        public void onRequestFailed(NetworkManager.RequestId requestId, Exception error) {
            String errorMsg = "";
            FirebaseCrash.report(new Exception(requestId.toString() + " : " + error.getMessage()));
            LogUtil.e(error.getMessage());
            // The message is parsed as a JSON object only when the base class's isValidJson
            // accepts it. Otherwise the raw message is passed on unchanged.
            if (this.isValidJson(error.getMessage()))
            {
                JsonObject json = (new Gson().fromJson(error.getMessage(), JsonElement.class)).getAsJsonObject();

                // "email" takes precedence over "errorMessage". For example, {"errorMessage":"Uses
                // a registered device id"} becomes that text followed by ".\n" and the
                // multiple_accounts_error string. A JSON body with neither key leaves errorMsg as
                // "".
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
                // If the exception has no message this is null, and the Firebase report above
                // shows it as "null".
                errorMsg = error.getMessage();
            }

            if (getEventListener() != null)
            {
                // The message is copied into a final local so that the Runnable can capture it.
                final String finalErrorMsg = errorMsg;
                SystemUtils.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        getEventListener().onError(requestId, finalErrorMsg);
                    }
                });
            }
        }
    }
}
