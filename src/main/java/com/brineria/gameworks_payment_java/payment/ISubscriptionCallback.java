/*
 * Receives a response code and a subscription list; ExampleGame prints the code and the list as
 * JSON.
 */
package com.brineria.gameworks_payment_java.payment;

import java.util.List;

public interface ISubscriptionCallback {
    void onResp(int code, List<SubscriptionDetail> subscriptions);
}
