// Stand-in for Google Play Billing's BillingClient (not served by the registries this project reaches):
// only the members the project calls. SKU details come from the JSON array in the file that the
// system property billing.catalogue names; purchases live in an in-memory ledger shared by every
// client, as a store account is. It answers unpaid: a purchase flow ends USER_CANCELED, unless test
// code sets Paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static boolean Paid = false;

    private static final Map<String, List<Purchase>> sLedger = new HashMap<>();

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a missing listener, and enablePendingPurchases does nothing. Play Billing's
         * build throws without a listener or without pending purchases enabled.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private final PurchasesUpdatedListener mListener;
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * Ignores the context, which Play Billing's builder needs to reach the Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Reports OK within this call. Play Billing connects to the Play service and calls the
     * listener later.
     */
    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Reads the file named by billing.catalogue instead of asking Play, and answers within the
     * call. Any failure, such as an unset property, gives ERROR with a null list.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        try {
            JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("billing.catalogue"))), StandardCharsets.UTF_8));
            for (int i = 0; i < catalogue.length(); i++) {
                SkuDetails detail = new SkuDetails(catalogue.getJSONObject(i).toString());
                if (detail.getType().equals(params.getSkuType()) && params.getSkusList().contains(detail.getSku())) {
                    found.add(detail);
                }
            }
        } catch (Exception e) {
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR), null);
            return;
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(ledger(skuType)));
    }

    /**
     * Ignores the activity and shows no purchase screen. The listener hears the result before this
     * method returns, and the purchase's signature is empty.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sku = params.getSkuDetails();
        List<Purchase> owned = ledger(sku.getType());
        if (!Paid) {
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else if (SkuType.INAPP.equals(sku.getType()) && owned.stream().anyMatch(p -> p.getSku().equals(sku.getSku()))) {
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        } else {
            Purchase purchase;
            try {
                purchase = new Purchase(new JSONObject()
                        .put("productId", sku.getSku())
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("acknowledged", false)
                        .put("autoRenewing", SkuType.SUBS.equals(sku.getType())).toString(), "");
            } catch (JSONException e) {
                return new BillingResult(BillingResponseCode.ERROR);
            }
            owned.add(purchase);
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed = false;
        for (List<Purchase> purchases : sLedger.values()) {
            consumed |= purchases.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        }
        listener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (List<Purchase> purchases : sLedger.values()) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase p = purchases.get(i);
                if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                    try {
                        purchases.set(i, new Purchase(new JSONObject(p.getOriginalJson())
                                .put("acknowledged", true).toString(), p.getSignature()));
                        code = BillingResponseCode.OK;
                    } catch (JSONException e) {
                        code = BillingResponseCode.ERROR;
                    }
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    private static List<Purchase> ledger(String skuType) {
        return sLedger.computeIfAbsent(skuType, type -> new ArrayList<>());
    }
}
