/*
 * Builds the sign-up POST request and handles its reply in the same way as sign-in. The form
 * carries the grant fields and the email and password from a Data holder, and the request is
 * always tagged PostSignUp. A reply whose "data" object parses into a domain User is saved through
 * the entity User singleton before the listener hears of it on the UI thread. Every failure,
 * including a reply that cannot be parsed, is reported to Firebase and logged before its message
 * is turned into text for onError.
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

public class RequestSignUp implements INetworkRequestBuilder {

    public RequestSignUp() {
    }

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId requestId, Object data) {
        return new Request.Builder()
                .create(createURL(context, data), NetworkManager.RequestId.PostSignUp, data)
                .setParams(getParams((Data) data)).setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST).build();
    }

    @Override
    public String createURL(Context context, Object data) {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_signup);
    }

    public HashMap<String, String> getParams(Data data) {
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("email", data.getEmail());
        params.put("password", data.getPassword());
        return params;
    }


    public class ResponseHandler extends ResponseHandlerBase {

        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String response) {
            // With no listener the reply is neither parsed nor saved.
            if (getEventListener() != null) {

                try {
                    JsonObject jsonObjDataResponse = new Gson().fromJson(response, JsonElement.class).getAsJsonObject().getAsJsonObject("data");
                    // A missing "data" key yields null, so it is thrown as a JsonSyntaxException
                    // to share the catch below with the other parse errors.
                    if (jsonObjDataResponse == null) throw new JsonSyntaxException("No \"data\" in the reply");
                    User user = new Gson().fromJson(jsonObjDataResponse, User.class);
                    // The user is saved before the callback is posted, so the listener can read
                    // the new user straight away.
                    com.belmetor.money.make.cash.entity.User.getInstance().save(user);
                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getEventListener().onResponse(getRequest().getRequestId(), null);
                        }
                    });
                } catch (RuntimeException jsonException) {
                    FirebaseCrash.report(jsonException);
                    // Parse failures take the same path as network failures, so the listener
                    // learns of them through onError.
                    onRequestFailed(getRequest().getRequestId(), jsonException);
                }
            }
        }

        @Override
        public void onRequestFailed(final NetworkManager.RequestId requestId, Exception error) {
            String errorMsg = "";
            // Each failure is reported here. A parse failure passed in from onRequestSuccess is
            // therefore reported twice: once as the raw exception and once as this wrapped
            // message.
            FirebaseCrash.report(new Exception(requestId.toString() + " : " + error.getMessage()));
            LogUtil.e(error.getMessage());
            // If the message is JSON, "email" wins over "errorMessage", and an errorMessage
            // mentioning "registered device id" gets ".\n" and the multiple_accounts_error string
            // added. A JSON message with neither key gives an empty string, and a non-JSON message
            // is used as it is.
            if (isValidJson(error.getMessage())) {
                JsonObject errorJson = new Gson().fromJson(error.getMessage(), JsonElement.class).getAsJsonObject();
                if (errorJson.has("email")) {
                    errorMsg = errorJson.get("email").getAsString();
                } else if (errorJson.has("errorMessage")) {
                    if (errorJson.get("errorMessage").getAsString().contains("registered device id"))
                        errorMsg = errorJson.get("errorMessage").getAsString() + ".\n" + ApplicationState.getAppContext().getString(R.string.multiple_accounts_error);
                    else
                        errorMsg = errorJson.get("errorMessage").getAsString();
                }
            } else {
                errorMsg = error.getMessage();
            }
            // This is a final copy for the Runnable, because errorMsg is reassigned above.
            final String finalErrorMsg = errorMsg;
            if (getEventListener() != null) {
                SystemUtils.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        getEventListener().onError(requestId, finalErrorMsg);
                    }
                });
            }
        }
    }

    public class Data {
        private String _email;
        private String _password;

        public Data(String email, String password) {
            _email = email;
            _password = password;
        }

        public String getPassword() {
            return _password;
        }

        public String getEmail() {
            return _email;
        }
    }

}
