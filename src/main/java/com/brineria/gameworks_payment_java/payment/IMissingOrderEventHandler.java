/*
 * Callback that receives missing orders as arrays of product ids and order tokens.
 */
package com.brineria.gameworks_payment_java.payment;

public interface IMissingOrderEventHandler {
    void onMissingProcess(String[] productIds, String[] orderTokens);
}
