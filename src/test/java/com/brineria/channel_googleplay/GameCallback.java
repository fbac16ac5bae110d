/*
 * Records each payment callback the controller delivers as one text line in Received, so tests can
 * compare the whole sequence with a list of expected strings or read only the latest line. Every
 * override passes its callback name and its arguments, in declared order, to one shared formatter.
 */
package com.brineria.channel_googleplay;

import com.brineria.gameworks_payment_java.IPaymentCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's callback in the example game and the tests: keeps every callback received, one line each.
 */
public class GameCallback implements IPaymentCallback {

    public final List<String> Received = new ArrayList<>();

    private void receive(String name, Object... values) {
        StringBuilder line = new StringBuilder(name);
        for (Object value : values) {
            // String arrays print by their contents, so two one-element arrays give "[gem100]
            // [token]" rather than array references. Any other value goes through append, so a
            // null prints as null.
            line.append(' ').append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
        }
        Received.add(line.toString());
    }

    @Override
    public void OnPriceGetCallback(String priceTable) {
        receive("OnPriceGetCallback", priceTable);
    }

    @Override
    public void OnPurchaseFailedCallback(String productId, String code) {
        receive("OnPurchaseFailedCallback", productId, code);
    }

    @Override
    public void OnRestoreCallback(String nonConsumables) {
        receive("OnRestoreCallback", nonConsumables);
    }

    @Override
    public void OnMissingOrderCallback(String[] productIds, String[] orderTokens) {
        receive("OnMissingOrderCallback", productIds, orderTokens);
    }

    @Override
    public void OnRequestPurchaseCallback(String orderToken, String productId, String price, String channel) {
        receive("OnRequestPurchaseCallback", orderToken, productId, price, channel);
    }

    @Override
    public void OnProcessPurchaseCallback(String productId, String code, String orderToken) {
        receive("OnProcessPurchaseCallback", productId, code, orderToken);
    }
}
