/*
 * Common base for the per-request response handlers. It holds the request, a weak link to the
 * Context and the listener, and leaves success parsing to subclasses. On failure it checks the
 * error text with Gson, picks out the error field when the text is a JSON object, and posts the
 * listener call to the UI thread.
 */
package com.belmetor.money.make.cash.network;

import android.content.Context;

import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class ResponseHandlerBase {

    /**
     * Held weakly so a pending request does not keep the Context alive; getWeakContext returns
     * null once it has been collected.
     */
    WeakReference<Context> _context;
    Request _request;
    IDataResponseEventListener _eventListener;

    public ResponseHandlerBase(Context ctx, Request request, IDataResponseEventListener eventListener) {
        _context = new WeakReference<>(ctx);
        _request = request;
        _eventListener = eventListener;
    }


    public Context getWeakContext() {
        return _context.get();
    }

    public Request getRequest() {
        return _request;
    }

    public IDataResponseEventListener getEventListener() {
        return _eventListener;
    }

    /**
     * Subclasses receive the raw response body as a string.
     */
    public abstract void onRequestSuccess(String response);

    /**
     * "errorMessage" wins over "error_description". A JSON object with neither field gives an
     * empty message, a null field an empty one, an object or array field its JSON text, and non-JSON
     * text is passed on as it is. The listener is always called on the UI thread.
     */
    public void onRequestFailed(final NetworkManager.RequestId requestId, Exception error) {
        String errorMsg = "";
        // Gson returns null instead of throwing for a null message, so that case passes this check
        // and reaches the else branch below, leaving errorMsg null.
        if (isValidJson(error.getMessage())) {
            JsonElement jsonElement = new Gson().fromJson(error.getMessage(), JsonElement.class);

            // A null message or a bare JSON value carries no error fields
            if (jsonElement != null && jsonElement.isJsonObject()) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();

                if (jsonObject.has("errorMessage")) {
                    errorMsg = messageOf(jsonObject.get("errorMessage"));
                } else if (jsonObject.has("error_description")) {
                    errorMsg = messageOf(jsonObject.get("error_description"));
                }
            } else {
                errorMsg = error.getMessage();
            }
        } else {
            errorMsg = error.getMessage();
        }

        if (getEventListener() != null) {
            final String finalErrorMsg = errorMsg;
            SystemUtils.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    getEventListener().onError(requestId, finalErrorMsg);
                }
            });
        }
    }


    /**
     * Example: {"errorMessage": 404} gives 404, and {"errorMessage": {"code": 7}} gives
     * {"code":7}.
     */
    private static String messageOf(JsonElement field) {
        return field.isJsonPrimitive() ? field.getAsString() : field.isJsonNull() ? "" : field.toString();
    }

    /**
     * Only a JsonSyntaxException counts as invalid; before returning false it logs the raw text
     * and reports the exception to Firebase Crash.
     */
    public boolean isValidJson(String json) {
        try {
            Gson gson = new Gson();
            gson.fromJson(json, JsonElement.class);
            return true;
        } catch (JsonSyntaxException ex) {
            FirebaseCrash.log("Response: " + json);
            FirebaseCrash.report(ex);
            return false;
        }
    }


    /**
     * Null params give an empty Params section, and HashMap iteration leaves the order of param
     * lines unspecified.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("===\n");
        sb.append(">>> Network Request:\n");
        sb.append(">>> URL: ").append(getRequest().getUrl()).append("\n");
        sb.append(">>> Params:\n");


        HashMap<String, String> params = getRequest().getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append("   >>> ").append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
            }
        }
        sb.append("========================================");
        return sb.toString();
    }
}
