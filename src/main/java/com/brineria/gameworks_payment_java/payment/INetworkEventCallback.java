/*
 * Outcome of PaymentNetwork's report: the map holds code, plus result when a 2xx body was read.
 */
package com.brineria.gameworks_payment_java.payment;

import java.util.Map;

public interface INetworkEventCallback {
    void OnSuccess(Map<String, String> optDict);

    void OnFail(Map<String, String> optDict);
}
