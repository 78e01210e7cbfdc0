/*
 * Holds everything needed to send one call. Builder writes the private fields directly, which a
 * nested class is allowed to do. Request itself offers only getters, so its public API gives no
 * way to change a built request.
 */
package com.belmetor.money.make.cash.network;

import java.util.HashMap;
import java.util.Map;

/**
 * One request to send: its URL, its id, the caller's data (handed back to the response handler),
 * the form params, the headers and how it is sent. Built with Builder.
 */
public class Request {

    public enum RequestMethod {
        String_GET,
        String_POST,
        JSON_POST
    }

    private String url;
    private NetworkManager.RequestId requestId;
    private Object data;
    private HashMap<String, String> params;
    private Map<String, String> headers;
    private RequestMethod requestMethod;

    public String getUrl() {
        return url;
    }

    public NetworkManager.RequestId getRequestId() {
        return requestId;
    }

    public Object getData() {
        return data;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public static class Builder {

        /**
         * Each Builder holds a single Request, so build returns the same object every time, and
         * setter calls made after build still change it. Use a new Builder for each request.
         */
        private final Request request = new Request();

        /**
         * Params, headers and method stay null unless their setters are called.
         */
        public Builder create(String url, NetworkManager.RequestId requestId, Object data) {
            request.url = url;
            request.requestId = requestId;
            request.data = data;
            return this;
        }

        public Builder setParams(HashMap<String, String> params) {
            request.params = params;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            request.headers = headers;
            return this;
        }

        public Builder setRequestType(RequestMethod requestMethod) {
            request.requestMethod = requestMethod;
            return this;
        }

        public Request build() {
            return request;
        }
    }
}
