/*
 * Connects a Billing Library client on demand and reports one response code to an
 * IConnectListener; With wraps an existing BillingClient, and whenReady either answers at once or
 * starts the connection.
 */
package com.brineria.android.billinghelper;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Runs a task once the billing client is connected: connects it first when it is not ready, then
 * answers the connection's response code.
 */
public class ConnectAsyncTask {

    private static final String TAG = "ConnectAsyncTask";

    private final BillingClient billingClient;

    private ConnectAsyncTask(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    public static ConnectAsyncTask With(BillingClient billingClient) {
        return new ConnectAsyncTask(billingClient);
    }

    /**
     * When the client is already ready, the listener runs synchronously on the caller's thread;
     * otherwise it runs later, from onBillingSetupFinished.
     */
    public void whenReady(final IConnectListener connectListener) {
        if (billingClient.isReady()) {
            connectListener.onResponse(BillingClient.BillingResponseCode.OK);
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connectListener.onResponse(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "billing service disconnected");
            }
        });
    }
}
