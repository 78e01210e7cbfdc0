/*
 * Sends the app's Request objects through one shared Volley RequestQueue and reports each outcome
 * to the ResponseHandlerBase that carries the request. executeRequestAsync first creates the queue
 * from the handler's weak context if there is none yet. It then builds a string GET, string POST
 * or JSON POST Volley request from the Request's URL, params and headers. Success listeners pass
 * the body as a string to handler.onRequestSuccess, and the error listener turns the Volley error
 * type into a localized message before calling handler.onRequestFailed. Both do this work on
 * ApplicationState's executor service, and authentication failures also trigger the User token
 * refresh or sign-out.
 */
package com.belmetor.money.make.cash.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.exception.NotImplementedException;
import com.belmetor.money.make.cash.util.LogUtil;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executor for build in android network manager
 */
public class VolleyExecutor implements INetworkExecuter {

    /**
     * Static, so all executor instances share one queue; it is built once, from the first handler
     * whose weak context is not null, and never replaced.
     */
    private static RequestQueue _queue;

    @Override
    public void executeRequestAsync(ResponseHandlerBase handlerBase) {

        // Must run before the null check below: if no queue exists yet and this handler has no
        // context, _queue stays null and the request goes to the else branch.
        initQueue(handlerBase);

        if (_queue != null) {
            // String_GET and String_POST both go through createVolleyRequest, which switches on
            // the same method again; any method other than these three throws
            // NotImplementedException.
            switch (handlerBase.getRequest().getRequestMethod()) {
                case String_GET:
                case String_POST:
                    _queue.add(createVolleyRequest(handlerBase));
                    break;
                case JSON_POST:
                    _queue.add(createJsonRequest(handlerBase, handlerBase.getRequest()));
                    break;
                default:
                    throw new NotImplementedException();
            }
        } else {
            // Reached only when no earlier call created the queue and this handler's context is
            // null; the request is reported and logged but never sent, and the handler gets no
            // callback.
            FirebaseCrash.report(new Exception("weak context of handler is null! therefor no queue is initialized."));
            LogUtil.e("weak context of handler is null! therefor no queue is initialized.");
        }
    }
    /**
     * Create the volley request according to the request method
     */
    private com.android.volley.Request createVolleyRequest(ResponseHandlerBase handlerBase) {

        com.android.volley.Request result;

        final Request request = handlerBase.getRequest();

        // Every method other than String_GET becomes a POST here; from executeRequestAsync only
        // String_POST reaches the default.
        switch (request.getRequestMethod()) {
            case String_GET:
                result = createStringGetRequest(handlerBase, request);

                break;
            default:

                result = createStringPostRequest(handlerBase, request);

                break;
        }

        return result;
    }
    /**
     * Creates post request with a string body
     *
     * @param handler the handler which will determine the actions that will be made
     */
    private StringRequest createStringPostRequest(ResponseHandlerBase handler, final Request request) {

        // The anonymous subclass makes the Request's own params and headers replace Volley's
        // defaults, falling back to the superclass values when either is null; Volley form-encodes
        // the params map as the body of a string POST.
        return new StringRequest(com.android.volley.Request.Method.POST, request.getUrl(), getBaseSuccessListener(handler), getBaseErrorListener(handler)) {
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                return request.getParams() == null ? super.getParams() : request.getParams();
            }

            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return request.getHeaders() == null ? super.getHeaders() : request.getHeaders();
            }
        };

    }

    /**
     * Creates get request with a string body
     *
     * @param handlerBase the handler which will determine the actions that will be made
     */
    private StringRequest createStringGetRequest(ResponseHandlerBase handlerBase, final Request request) {

        // This constructor has no method argument, so Volley sends a GET; params are not
        // overridden, so only the URL and headers reach the server.
        return new StringRequest(request.getUrl(), getBaseSuccessListener(handlerBase), getBaseErrorListener(handlerBase)) {
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return request.getHeaders() == null ? super.getHeaders() : request.getHeaders();
            }
        };
    }

    /**
     * Creates post request with a json body
     *
     * @param handler the handler which will determine the actions that will be made
     */
    private JsonRequest<JSONObject> createJsonRequest(ResponseHandlerBase handler, final Request request) {

        // The params map, as a JSON object, is the request body; null params send no body.
        return new JsonRequest<JSONObject>(com.android.volley.Request.Method.POST, request.getUrl(),
                request.getParams() == null ? null : new JSONObject(request.getParams()).toString(),
                getJsonSuccessListener(handler), getBaseErrorListener(handler)) {

            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                return request.getParams() == null ? super.getParams() : request.getParams();
            }

            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                return request.getHeaders() == null ? super.getHeaders() : request.getHeaders();
            }

            // Decodes the bytes with the charset named in the response headers, parses them as a
            // JSON object and attaches a cache entry built from the headers; an unsupported
            // charset or a body that is not a JSON object becomes a ParseError, which Volley
            // passes to the error listener.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response parsedResponse;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    parsedResponse = Response.success(new JSONObject(jsonString),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    FirebaseCrash.report(e);
                    LogUtil.e(e.toString());
                    parsedResponse = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    FirebaseCrash.report(je);
                    LogUtil.e(je.toString());
                    parsedResponse = Response.error(new ParseError(je));
                }
                return parsedResponse;
            }
        };
    }

    /**
     * Setting the error listener which in case of error response from the web
     * will call the on error event of the listener
     *
     * @param handler The handler that will perform the action of error
     */
    private Response.ErrorListener getBaseErrorListener(final ResponseHandlerBase handler) {

        return new Response.ErrorListener() {
            public void onErrorResponse(final VolleyError error) {


                // The handling below runs on the app's executor rather than on the thread Volley
                // delivers on, so string lookups, logging and the handler callback all happen
                // there.
                ApplicationState.getExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {

                        Context c = handler.getWeakContext();
                        // Falls back to the application context so the messages can still be
                        // loaded after the weak reference has been cleared.
                        if (c == null) c = ApplicationState.getAppContext();

                        // Default message, kept when the error matches none of the type branches
                        // below.
                        String errorMsg = c.getString(R.string.unexpected_error_contact) + c.getString(R.string.support_email);

                        if (error != null && error.networkResponse != null) {
                            // The status code and raw body are logged to the crash log before the
                            // report below, so they appear with that report.
                            FirebaseCrash.log("Error Code: " + error.networkResponse.statusCode);

                            if (error.networkResponse.data != null) {
                                FirebaseCrash.log("Error Response: " + new String(error.networkResponse.data));
                            }
                        }

                        FirebaseCrash.report(new Exception(handler.getRequest().getRequestId() + " : " + error.getMessage()));

                        // The 400 shown here is only a placeholder for errors that came with no
                        // HTTP response, such as a timeout.
                        LogUtil.e(handler.getClass().getName() +
                                "[" + (error.networkResponse != null ? error.networkResponse.statusCode : 400) + "] - " +
                                error.getMessage());

                        // In Volley NoConnectionError extends NetworkError, so it has to be tested
                        // before the NetworkError branch or it would never reach its own check; a
                        // message containing this phrase is treated as an authentication failure
                        // and signs the user out.
                        if (error instanceof NoConnectionError) {
                            if (error.toString().contains("No authentication challenges found")) {
                                errorMsg = c.getString(R.string.auth_failed_error);
                                User.getInstance().signOut(c, true, null);
                            } else {
                                errorMsg = c.getString(R.string.no_connection_error);
                            }
                        } else if (error instanceof TimeoutError) {
                            errorMsg = c.getString(R.string.no_connection_error);
                        } else if (error instanceof AuthFailureError) {

                            errorMsg = c.getString(R.string.auth_failed_error);

                            // A failed token refresh signs the user out, any other auth failure triggers a refresh
                            if (handler.getRequest().getUrl().contains(c.getString(R.string.api_refresh_token))) {
                                User.getInstance().signOut(c, true, null);
                            } else {
                                // Refresh only if the token isn't already marked as expired
                                if (!User.getInstance().isAccessTokenExpired()) {
                                    User.getInstance().setAccessTokenAsExpired(true);
                                    User.getInstance().refreshUserToken(c, null);
                                }

                                // On the refresh path the auth message set above is replaced with
                                // the generic one.
                                errorMsg = c.getString(R.string.unexpected_error);
                            }

                        } else if (error instanceof ServerError) {
                            errorMsg = c.getString(R.string.something_happened_error);
                        } else if (error instanceof NetworkError) {
                            errorMsg = c.getString(R.string.no_connection_error);
                        } else if (error instanceof ParseError) {
                            errorMsg = c.getString(R.string.something_happened_error);
                        }

                        // Check if server returned custom error message
                        if (error != null && error.networkResponse != null
                                && error.networkResponse.data != null
                                && handler.isValidJson(new String(error.networkResponse.data))) {
                            // A JSON body from the server overrides whatever message the branches
                            // chose; it is passed on as the JSON object's text so the handler can
                            // read the server's own fields.
                            errorMsg = new Gson().fromJson(new String(error.networkResponse.data), JsonElement.class).getAsJsonObject().toString();
                        }

                        // The handler gets a new VolleyError that carries only the chosen message;
                        // the original error type and status code are not passed on.
                        handler.onRequestFailed(handler.getRequest().getRequestId(), new VolleyError(errorMsg));
                    }
                });
            }
        };
    }

    /**
     * Setting the success listener which in case of successful response from the web
     * will call the on onRequestSuccess event of the listener
     *
     * @param handler Handler that will handle the response
     */
    private Response.Listener<String> getBaseSuccessListener(final ResponseHandlerBase handler) {

        // The response string is passed on unchanged, and handler.onRequestSuccess runs on the
        // executor in the same way as the error path.
        return new Response.Listener<String>() {
            public void onResponse(final String response) {
                ApplicationState.getExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.onRequestSuccess(response);
                    }
                });
            }
        };
    }

    /**
     * Setting the success listener which in case of successful response from the web
     * will call the on onRequestSuccess event of the listener
     *
     * @param handler Handler that will handle the response
     */
    private Response.Listener<JSONObject> getJsonSuccessListener(final ResponseHandlerBase handler) {

        // The parsed JSONObject is turned back into a string, so string and JSON requests share
        // the same onRequestSuccess(String) entry point.
        return new Response.Listener<JSONObject>() {
            public void onResponse(final JSONObject response) {

                ApplicationState.getExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.onRequestSuccess(response.toString());
                    }
                });
            }
        };
    }

    /**
     * Init the queue for the manager
     */
    private void initQueue(ResponseHandlerBase handler) {

        // Only the first call with a non-null context creates the queue; later handlers reuse it
        // even if their context is different.
        if (_queue == null && handler.getWeakContext() != null) {
            _queue = Volley.newRequestQueue(handler.getWeakContext());
        }
    }
}
