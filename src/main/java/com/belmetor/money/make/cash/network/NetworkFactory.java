/*
 * Supplies the network executor; both constants equal 1, so get always returns a new
 * VolleyExecutor.
 */
package com.belmetor.money.make.cash.network;

public class NetworkFactory {

    private final static int executer = 1;
    private final static int volley = 1;


    public static INetworkExecuter get() {
        if (executer == volley) return new VolleyExecutor();
        return null;
    }
}
