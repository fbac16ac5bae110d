/*
 * Wraps the Play Billing client for one Activity: it loads in-app and subscription product
 * details, launches purchases, and acknowledges or consumes them, recording purchases and
 * order-token states in the SkuInventory singleton. Most public requests first wait on
 * ConnectAsyncTask for a connection response code and then call the billing client. Purchase
 * results arrive in the client's purchases-updated listener, which uses the inPurchasingAction
 * flag, procSku and the PurchaseRequestListener stored by purchaseSkuAsync to route the outcome
 * back to the caller. A purchase needs a successful detail query first, because purchaseSkuAsync
 * relies on isSkuDetailCached and the cached SkuDetails.
 */
package com.brineria.android.billinghelper;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class IapCheckout {

    private static final String TAG = "IapCheckout";

    /**
     * Gets the SkuDetails list either from the cache or from each of the in-app and subscription
     * detail queries, so one load request can call it once per product type.
     */
    public interface InventoryListener {
        void onLoaded(List<SkuDetails> details);
    }

    public interface PurchaseRequestListener {
        /**
         * errorCode is a BillingClient response code; orderToken is a purchase token, or an empty
         * string when no token applies.
         */
        void onResponse(int errorCode, String sku, String orderToken);
    }

    /**
     * Gets the order tokens from SkuInventory.findOwnedOrders after requestOwnedOrders has started
     * a purchase refresh.
     */
    public interface OwnedOrdersRequestListener {
        void onResponse(String[] orderTokens);
    }

    /**
     * Gets the tokens from SkuInventory.findMissingOrders; purchaseSkuAsync scans them for an
     * earlier purchased order for the same sku.
     */
    public interface MissingOrdersRequestListener {
        void onResponse(String[] orderTokens);
    }

    public interface SubscriptionRequestListener {
        void onResponse(List<SkuSubscriptionBean> subSkuBeans);
    }

    /**
     * Held only while a connection wait is registered in queryInventoryDetails and purchaseSku;
     * the callbacks that do the work run outside it.
     */
    private final Object mLock = new Object();
    private boolean isIapServerConnected = false;
    /**
     * Set when either product detail query succeeds; it lets queryInventoryDetails answer from the
     * cache and is checked by purchaseSkuAsync.
     */
    private boolean isSkuDetailCached = false;
    /**
     * True only between launching a billing flow and the next purchases-updated callback, so that
     * callback reports to the waiting caller instead of treating the change as a background
     * update.
     */
    private boolean inPurchasingAction = false;
    private Activity m_Activity;
    private BillingClient billingClient;
    /**
     * Sku of the flow in progress; the updated listener reads it to choose the order token and to
     * name the sku in its reply.
     */
    private String procSku;

    /**
     * Listener of the latest purchaseSkuAsync call; it is kept in a field because the purchase
     * result arrives later in purchasesUpdatedListener, not in the launch call.
     */
    private PurchaseRequestListener m_PurchaseRequestListener;

    /**
     * Called by the billing client for every purchase change, whether from a flow this class
     * launched or not. On an OK result with a list, each purchase is first handed to SkuInventory;
     * then inPurchasingAction decides whether the result goes to the waiting caller or is handled
     * as a background update.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {

            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
                for(Purchase p : purchaseList) {
                    SkuInventory.getInstance().update(p);
                }
            }

            // Result of a flow launched by purchaseSkuAsync: each path below reports once to the
            // stored listener when one is set, and the flag is cleared afterwards.
            if (inPurchasingAction) {

                // Stays empty unless a purchase token is found, so failed paths report an empty
                // string.
                String orderToken = "";
                if (purchaseList == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {


                    // A cancel is passed through with its code and no token.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        if(m_PurchaseRequestListener != null)
                            m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, "");
                    } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        // Already owned: when the result carries purchases, each is stored, its
                        // token is marked OWNED with its purchase time, and the last token is
                        // reported; without a list the cached purchase for procSku is used
                        // instead.
                        Log.d(TAG, "purchases updating... last purchase not finished, refresh missing order");
                        if(purchaseList != null) {
                            for (Purchase p : purchaseList) {
                                orderToken = p.getPurchaseToken();
                                SkuInventory.getInstance().update(p);
                                SkuInventory.getInstance().updateOrderToken(orderToken, InventoryDBOperator.ORDER_STATE.OWNED, p.getPurchaseTime());
                            }
                            if (m_PurchaseRequestListener != null) {
                                m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, orderToken);
                            }
                        } else {
                            // No list came back, so the first cached purchase for procSku is
                            // checked; only an acknowledged one is reported as owned with its
                            // token, anything else becomes ERROR with an empty token.
                            Purchase purchase = SkuInventory.getInstance().findPurchaseDetailWithSkuFirstOrDefault(procSku);

                            if(purchase != null && purchase.isAcknowledged()) {

                                orderToken = purchase.getPurchaseToken();
                                if(m_PurchaseRequestListener != null)
                                    m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, orderToken);

                            } else {
                                if(m_PurchaseRequestListener != null)
                                    m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ERROR, procSku, "");
                            }
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED && purchaseList != null) {
                        // Not owned with a purchase list: each token's stored state is rewritten
                        // with the state value used here, and the caller gets the code with an
                        // empty token.
                        Log.d(TAG, "purchases updating... last purchase not finished, refresh missing order");
                        for (Purchase p : purchaseList) {
                            orderToken = p.getPurchaseToken();
                            SkuInventory.getInstance().updateOrderToken(orderToken, 4, p.getPurchaseTime());
                        }
                        if (m_PurchaseRequestListener != null) {
                            m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, "");
                        }
                    } else {
                        // Any other failure, including ITEM_NOT_OWNED with no list, is reported
                        // with its code and no token.
                        Log.d(TAG, "purchases updating...exec purchasing actions got an error, code" + billingResult.getResponseCode());
                        if(m_PurchaseRequestListener != null)
                            m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, "");
                    }

                } else {
                    // Success: the reported token is that of the last purchase whose sku equals
                    // procSku. For example, with purchases of sku A (token t1) and sku B (token
                    // t2) and procSku B, t2 is reported; if no sku matches, the token stays empty.
                    for (Purchase p : purchaseList) {
                        if (procSku.equals(p.getSku())) {
                            orderToken = p.getPurchaseToken();
                        }
                        SkuInventory.getInstance().update(p);
                    }
                    if(m_PurchaseRequestListener != null)
                        m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), procSku, orderToken);
                }
                // Cleared after reporting so that later callbacks are handled as background
                // updates.
                inPurchasingAction = false;
            } else {
                // No flow is waiting, so purchases are settled here instead of being reported to a
                // caller.
                Log.d(TAG, "purchases updating...normal updates");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase p : purchaseList) {
                        SkuInventory.getInstance().update(p);
                        // Non-consumables are acknowledged at once through finishPurchase;
                        // consumables are only recorded as PENDING, and are consumed only when
                        // finishPurchase is called with isConsumable true.
                        if (!SkuInventory.getInstance().isConsumable(p.getSku())) {
                            finishPurchase(p.getPurchaseToken(), false);
                        } else {
                            SkuInventory.getInstance().updateOrderToken(p.getPurchaseToken(), Purchase.PurchaseState.PENDING, p.getPurchaseTime());
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchaseList != null) {
                    // Already owned with no waiting flow: each returned token is recorded as
                    // PENDING with its purchase time.
                    Log.d(TAG, "purchases updating... last purchase not finished, refresh missing order");
                    for(Purchase p:purchaseList) {
                        String orderToken = p.getPurchaseToken();
                        SkuInventory.getInstance().updateOrderToken(orderToken, Purchase.PurchaseState.PENDING, p.getPurchaseTime());
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED && purchaseList != null) {
                    // Not owned with no waiting flow: each returned token gets the same state
                    // value as in the flow branch above.
                    Log.d(TAG, "purchases updating... last purchase not finished, refresh missing order");
                    for(Purchase p:purchaseList) {
                        String orderToken = p.getPurchaseToken();
                        SkuInventory.getInstance().updateOrderToken(orderToken, 4, p.getPurchaseTime());
                    }
                }
            }
        }
    };

    private Activity getActivity() {
        return m_Activity;
    }

    /**
     * Initialises the SkuInventory singleton with the activity before building the client, and
     * registers purchasesUpdatedListener, which is where every purchase result comes back. Pending
     * purchases are enabled on the client, so that listener can see purchases in the PENDING
     * state.
     */
    public IapCheckout(Activity a) {
        SkuInventory.getInstance().initiaize(a);
        m_Activity = a;
        billingClient = BillingClient
                .newBuilder(a)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }
    private boolean isIapConnected() {
        return isIapServerConnected;
    }

    /**
     * Defers the listener until ConnectAsyncTask, bound to this client, reports a connection
     * response code; each caller decides for itself whether to check that code.
     */
    private void whenReady(IConnectListener connectListener) {
        ConnectAsyncTask.With(billingClient).whenReady(connectListener);
    }

    /**
     * Returns SkuInventory's cached purchase for the key without contacting the billing client.
     */
    public Purchase getPurchaseDetail(String sku) {
        return SkuInventory.getInstance().findPurchaseDetail(sku);
    }

    /**
     * Answers from the cache only when cached details exist and a detail query has succeeded
     * before. Otherwise, once connected, it starts the in-app and subscription queries side by
     * side, so inventoryListener may be called twice, each time with one type's list; a failed
     * connection is only logged.
     */
    public void queryInventoryDetails(List<SkuProduct> skuProductList, final InventoryListener inventoryListener) {

        List<SkuDetails> allDetails = SkuInventory.getInstance().getAllDetails();
        if(allDetails != null && allDetails.size() > 0 && isSkuDetailCached) {

            if(inventoryListener != null) {
                inventoryListener.onLoaded(allDetails);
            }

            return;
        }

        // The lock covers only registering the wait; both queries run later inside the callback.
        synchronized (mLock) {

            whenReady(new IConnectListener() {
                @Override
                public void onResponse(int responseCode) {

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        queryInAppsDetails(skuProductList, inventoryListener);
                        querySubsDetails(skuProductList, inventoryListener);
                    } else {
                        Log.e(TAG, handleError(responseCode));
                    }

                }
            });
        }
    }

    /**
     * Registers each non-subscription product with a non-empty sku in SkuInventory and asks the
     * client for INAPP details of those skus. On success the details are stored, purchases are
     * refreshed, the cache flag is set and the listener gets this type's list; a failure is only
     * logged.
     */
    private void queryInAppsDetails(List<SkuProduct> skuProductList, final InventoryListener inventoryListener) {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        for (SkuProduct s : skuProductList) {
            if (!s.IsSubscription() && !TextUtils.isEmpty(s.getSku())) {

                SkuInventory.getInstance().updateSkuProduct(s);

                if (s != null && !TextUtils.isEmpty(s.getSku())) {
                    skuList.add(s.getSku());
                }
            }
        }
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Details are stored before the flag is set, so a later cache hit in
                    // queryInventoryDetails finds them.
                    syncInventory(list);
                    queryPurchases();

                    isSkuDetailCached = true;

                    if (inventoryListener != null) {
                        inventoryListener.onLoaded(list);
                    }
                } else {
                    Log.e(TAG, handleError(billingResult.getResponseCode()));
                }

            }
        });
    }

    /**
     * Same steps as queryInAppsDetails for products marked as subscriptions, queried as SUBS. Its
     * success sets the same shared cache flag, so one successful product type is enough for later
     * loads to be served from the cache.
     */
    private void querySubsDetails(List<SkuProduct> skuProductList, final InventoryListener inventoryListener) {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        for (SkuProduct s : skuProductList) {
            if (s.IsSubscription() && !TextUtils.isEmpty(s.getSku())) {
                SkuInventory.getInstance().updateSkuProduct(s);

                if (s != null && !TextUtils.isEmpty(s.getSku())) {
                    skuList.add(s.getSku());
                }
            }
        }
        builder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    syncInventory(list);
                    queryPurchases();

                    isSkuDetailCached = true;

                    if (inventoryListener != null) {
                        inventoryListener.onLoaded(list);
                    }
                } else {
                    Log.e(TAG, handleError(billingResult.getResponseCode()));
                }

            }
        });
    }

    /**
     * Refreshes purchases with no completion callback.
     */
    public void queryPurchases() {
        queryPurchases(null);
    }

    /**
     * After the connection wait, reads INAPP and then SUBS purchases from the client synchronously
     * and hands each one to SkuInventory; the optional listener then receives the connection code,
     * not a query code. An exception thrown while registering the wait is printed and not
     * rethrown.
     */
    public void queryPurchases(final IConnectListener connectListener) {
        try {
            whenReady(new IConnectListener() {
                @Override
                public void onResponse(int responseCode) {

                    //query Inapp purchases
                    Purchase.PurchasesResult purchasesInApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                    if (purchasesInApp.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<Purchase> purchasesList = purchasesInApp.getPurchasesList();
                        if (purchasesList != null) {

                            for (Purchase p : purchasesList) {
                                GLog.Log("queryPurchases: refresh " + p.toString());
                                SkuInventory.getInstance().update(p);
                            }
                        } else {
                            // With an OK code but a null INAPP list the callback returns here, so
                            // the subscription query and connectListener are both skipped.
                            return;
                        }
                    }

                    //query subscription purchases
                    Purchase.PurchasesResult purchasesSub = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if(purchasesSub.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<Purchase> purchasesList = purchasesSub.getPurchasesList();
                        if (purchasesList != null && !purchasesList.isEmpty()) {
                            for (Purchase p : purchasesList) {
                                GLog.Log("queryPurchases: refresh subscription " + p.toString());
                                SkuInventory.getInstance().update(p);
                            }
                        }
                        // SkuInventory.updateSubscriptions receives the list on every OK
                        // subscription result, including an empty or null list.
                        SkuInventory.getInstance().updateSubscriptions(purchasesList);
                    }

                    if(connectListener != null) {
                        connectListener.onResponse(responseCode);
                    }

                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncInventory(List<SkuDetails> skuDetailsList) {
        SkuInventory.getInstance().update(skuDetailsList);
    }

    /**
     * Waits for the connection and then hands over to purchaseSkuAsync; when the connection code
     * is not OK the caller gets that code with an empty token and no flow is started.
     */
    public void purchaseSku(final String sku,final PurchaseRequestListener purchaseRequestListener) {
        synchronized (mLock) {
            whenReady(new IConnectListener() {

                @Override
                public void onResponse(int responseCode) {
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        purchaseSkuAsync(sku, purchaseRequestListener);
                    } else {
                        inPurchasingAction = false;
                        if(purchaseRequestListener != null)
                            purchaseRequestListener.onResponse(responseCode, sku, "");
                    }
                }
            });

        }
    }

    /**
     * Runs a chain of checks before launching the flow: the sku must have cached SkuDetails, a
     * non-consumable, non-subscription sku must not already have an acknowledged purchase, and no
     * missing order may already hold a purchased order for it. Each check that stops the purchase
     * answers through the listener with a response code.
     */
    private void purchaseSkuAsync(final String sku, final PurchaseRequestListener purchaseRequestListener) {

        // Reset first so no flag from an earlier attempt survives when a check below returns
        // early.
        inPurchasingAction = false;

        if (!isSkuDetailCached) {
            if(this.m_PurchaseRequestListener != null) {
                Log.e(TAG, "sku details not cached");
                this.m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, sku, "");
                this.m_PurchaseRequestListener = null;

                return;
            }
        }

        // From here on results go to this caller's listener, including those that arrive later in
        // purchasesUpdatedListener.
        this.m_PurchaseRequestListener = purchaseRequestListener;

        final SkuDetails skuDetails = SkuInventory.getInstance().getSkuDetail(sku);
        // No cached details for the sku: reported as ITEM_UNAVAILABLE with an empty token, and the
        // stored listener is dropped.
        if(skuDetails == null) {
            if(this.m_PurchaseRequestListener != null) {
                this.m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, sku, "");
                this.m_PurchaseRequestListener = null;
            }
            return;
        }


        // Only non-consumable, non-subscription skus are checked for prior ownership; an
        // acknowledged purchase is reported as ITEM_ALREADY_OWNED with its token and no flow is
        // launched.
        if(!SkuInventory.getInstance().isConsumable(sku) && !SkuInventory.getInstance().isSubscription(sku)) {
            Purchase purchase = SkuInventory.getInstance().findPurchaseDetailWithSkuFirstOrDefault(sku);

            if(purchase != null && purchase.isAcknowledged()) {


                Log.w(TAG, "already owned: sku="+sku);
                String orderToken = purchase.getPurchaseToken();
                if(this.m_PurchaseRequestListener != null) {
                    this.m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, sku, orderToken);
                }
                return;
            }
        }

        // Missing orders are looked at before launching: a purchased but unreported order for this
        // sku is reported with OK and its token, and no flow is launched.
        requestMissingOrders(new MissingOrdersRequestListener() {
            @Override
            public void onResponse(String[] orderTokens) {

                Log.d(TAG, "check whether miss orders last time:" + Utility.JsonSerialize(orderTokens , false));

                boolean hasOrderWithPurchased = false;
                String orderToken = "";
                // Stops at the first token whose cached purchase is PURCHASED and has this sku.
                // For example, tokens [t1 for another sku, t2 for this sku and PURCHASED] stop at
                // t2, which is reported; if nothing matches, orderToken keeps the last token seen,
                // but that branch does not use it.
                for(String token:orderTokens) {
                    orderToken = token;
                    Purchase purchase = SkuInventory.getInstance().findPurchaseDetail(orderToken);
                    if(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && sku.equals(purchase.getSku())) {
                        hasOrderWithPurchased = true;
                        break;
                    }
                }

                if(hasOrderWithPurchased) {
                    Log.w(TAG, "find order missing:" + orderToken + "; sku=" + sku);
                    if(IapCheckout.this.m_PurchaseRequestListener != null) {
                        IapCheckout.this.m_PurchaseRequestListener.onResponse(BillingClient.BillingResponseCode.OK, sku, orderToken);
                    }
                }
                else {

                    Log.d(TAG, "start purchasing with sku:" + sku);

                    BillingFlowParams flowParams = BillingFlowParams
                            .newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();

                    // procSku and the flag are set before launching because the updated listener
                    // reads both when the result comes in.
                    procSku = sku;
                    inPurchasingAction = true;
                    BillingResult billingResult = billingClient.launchBillingFlow(getActivity(), flowParams);

                    // OK here only means the flow opened; the purchase outcome arrives later
                    // through purchasesUpdatedListener.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "launching billing flow");
                    } else {
                        Log.e(TAG, "launchBillingFlow fail:" + handleError(billingResult.getResponseCode()));

                        if(IapCheckout.this.m_PurchaseRequestListener != null)
                            IapCheckout.this.m_PurchaseRequestListener.onResponse(billingResult.getResponseCode(), sku, "");

                        // Cleared on a launch failure so that a later background update is not
                        // taken as this flow's result.
                        inPurchasingAction = false;
                    }
                }
            }
        });
    }

    /**
     * Returns subscription details held by SkuInventory after the connection wait, whatever the
     * connection code; nothing is re-queried from the client here.
     */
    public void requestSkuSubscriptions(final SubscriptionRequestListener subscriptionRequestListener) {

        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int responseCode) {
                List<SkuSubscriptionBean> subSkuBeans = SkuInventory.getInstance().findSkuSubscriptionDetails();

                if(subscriptionRequestListener != null) {
                    subscriptionRequestListener.onResponse(subSkuBeans);
                }
            }
        });
    }

    /**
     * Starts a purchase refresh through queryPurchases, then reports SkuInventory's owned order
     * tokens, whatever the connection code.
     */
    public void requestOwnedOrders(final OwnedOrdersRequestListener ordersRequestListener) {

        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int responseCode) {

                queryPurchases();

                if(ordersRequestListener != null) {
                    ordersRequestListener.onResponse(SkuInventory.getInstance().findOwnedOrders());
                }
            }
        });
    }

    /**
     * Reports SkuInventory's missing order tokens after the connection wait; nothing is sent when
     * the listener is null.
     */
    public void requestMissingOrders(final MissingOrdersRequestListener ordersRequestListener) {
        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int responseCode) {
                if(ordersRequestListener != null) {

                    ordersRequestListener.onResponse(SkuInventory.getInstance().findMissingOrders());

                }
            }
        });
    }

    /**
     * Ends a purchase by its token: consumed when isConsumable is true, otherwise acknowledged. A
     * null or empty token is ignored before any connection wait, and both paths do nothing when
     * SkuInventory has no cached purchase for the token.
     */
    public void finishPurchase(final String orderToken, final boolean isConsumable) {

        if(TextUtils.isEmpty(orderToken))
            return;

        Log.d(TAG, "finishPurchase");
        whenReady(new IConnectListener() {
            @Override
            public void onResponse(int responseCode) {
                Log.d(TAG, "finishPurchase");
                if(isConsumable) {
                    consumePurchaseAsync(orderToken);
                } else {
                    acknowledgePurchaseAsync(orderToken);
                }
            }
        });
    }

    /**
     * Consumes the cached purchase for the token. On OK the token is marked OWNED, on
     * ITEM_NOT_OWNED it is marked UNSPECIFIED_STATE, and any other code is only logged. The
     * purchase time is read first so the async callback can store it with the new state.
     */
    private void consumePurchaseAsync(final String orderToken) {
        Log.d(TAG, "consume updating...exec consuming actions");
        Purchase purchase = SkuInventory.getInstance().findPurchaseDetail(orderToken);
        if(purchase == null) return;

        final long date = purchase.getPurchaseTime();
        SkuInventory.getInstance().update(purchase);

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "consume updating...update tokens:" + purchaseToken);
                    SkuInventory.getInstance().updateOrderToken(purchaseToken, InventoryDBOperator.ORDER_STATE.OWNED, date);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    SkuInventory.getInstance().updateOrderToken(purchaseToken, Purchase.PurchaseState.UNSPECIFIED_STATE, date);
                } else {
                    Log.e(TAG, "consume updating...fail");
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acknowledges the cached purchase for the token unless it is already acknowledged; only an OK
     * result marks the token OWNED with the original purchase time, and any other result leaves
     * the stored state unchanged.
     */
    private void acknowledgePurchaseAsync(final String orderToken) {

        Log.d(TAG, "acknowledge updating...exec acknowledge actions");
        Purchase purchase = SkuInventory.getInstance().findPurchaseDetail(orderToken);
        if(purchase == null) return;

        final long date = purchase.getPurchaseTime();
        // Stored again before the acknowledged check, so an already acknowledged purchase is still
        // refreshed in SkuInventory.
        SkuInventory.getInstance().update(purchase);

        if(purchase.isAcknowledged()) {
            //Check if purchase already acknowledged
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    SkuInventory.getInstance().updateOrderToken(orderToken, InventoryDBOperator.ORDER_STATE.OWNED, date);
                }
            }
        };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Builds log text in the form "errCode:" + code + " , " + name, for example "errCode:<code> ,
     * USER_CANCELED" for a cancel; codes not listed here, OK among them, get "unknown error".
     */
    private static String handleError(int code) {

        StringBuilder builder = new StringBuilder();
        builder.append("errCode:").append(code).append(" , ");
        switch (code) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                builder.append("FEATURE_NOT_SUPPORTED");
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                builder.append("SERVICE_DISCONNECTED");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                builder.append("USER_CANCELED");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                builder.append("SERVICE_UNAVAILABLE");
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                builder.append("BILLING_UNAVAILABLE");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                builder.append("ITEM_UNAVAILABLE");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                builder.append("DEVELOPER_ERROR");
                break;
            case BillingClient.BillingResponseCode.ERROR:
                builder.append("ERROR");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                builder.append("ITEM_ALREADY_OWNED");
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                builder.append("ITEM_NOT_OWNED");
                break;
            default:
                builder.append("unknown error");
                break;
        }

        return builder.toString();
    }
}
