/*
 * Receives ConnectAsyncTask's result: BillingResponseCode.OK when already connected, else the
 * setup result's code.
 */
package com.brineria.android.billinghelper;

public interface IConnectListener {
    void onResponse(int responseCode);
}
