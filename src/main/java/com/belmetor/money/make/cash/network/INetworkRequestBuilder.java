/*
 * Lets each request type build its own Request and URL from a Context and caller data typed as
 * Object.
 */
package com.belmetor.money.make.cash.network;

import android.content.Context;

/**
 * Implemented by every request class: builds the Request that NetworkManager hands to the executor.
 */
public interface INetworkRequestBuilder {

    Request createRequest(Context context, NetworkManager.RequestId reqId, Object data);

    String createURL(Context context, Object data);
}
