/*
 * Receives network results tagged by RequestId: a list of values on success, or an error message.
 */
package com.belmetor.money.make.cash.datalistener;

import com.belmetor.money.make.cash.network.NetworkManager;

import java.util.List;

public interface IDataResponseEventListener {
    void onResponse(NetworkManager.RequestId requestId, List<?> values);

    void onError(NetworkManager.RequestId requestId, String errorMessage);
}
