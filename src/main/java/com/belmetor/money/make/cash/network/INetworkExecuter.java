/*
 * Contract for sending a prepared response handler's request asynchronously.
 */
package com.belmetor.money.make.cash.network;

public interface INetworkExecuter {
    void executeRequestAsync(final ResponseHandlerBase responseHandler);
}
