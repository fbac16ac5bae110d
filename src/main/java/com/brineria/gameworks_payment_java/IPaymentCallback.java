/*
 * Game-facing callbacks; BasePaymentController forwards five of them, one Send method each, with
 * the arguments in the same order.
 */
package com.brineria.gameworks_payment_java;

/**
 * What the game receives from a payment controller. Codes: "9000" success, "4000" failure.
 */
public interface IPaymentCallback {
    void OnPriceGetCallback(String priceTable);

    void OnPurchaseFailedCallback(String productId, String code);

    void OnRestoreCallback(String nonConsumables);

    void OnMissingOrderCallback(String[] productIds, String[] orderTokens);

    void OnRequestPurchaseCallback(String orderToken, String productId, String price, String channel);

    void OnProcessPurchaseCallback(String productId, String code, String orderToken);
}
