/*
 * Connects the game-facing payment base class to Google Play billing. Initalize creates a
 * view-less PaymentIAPFragment, adds it to the current activity and binds it back to this
 * controller, and binding starts the product-details query. Purchase, restore, subscription,
 * missing-order and price-table requests go through that fragment or through the IapCheckout held
 * by the ChannelSDK_googleplay game center. Store SKUs are mapped to game product IDs through
 * AppIapConfig. The fragment and PaymentNetwork sit in static fields shared by every instance, so
 * Initalize must run before any method that touches the fragment.
 */
package com.brineria.channel_googleplay.payment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.brineria.android.billinghelper.IConnectListener;
import com.brineria.android.billinghelper.IapCheckout;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;
import com.brineria.channel_googleplay.ChannelSDK_googleplay;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.gameworks_payment_java.BaseGameCenterChannel2;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.brineria.gameworks_payment_java.database.DBOrderDetailInfo;
import com.brineria.gameworks_payment_java.payment.BasePaymentController;
import com.brineria.gameworks_payment_java.payment.IMissingOrderEventHandler;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.payment.ISubscriptionCallback;
import com.brineria.gameworks_payment_java.payment.SubscriptionDetail;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentController extends BasePaymentController {

    public final static String DEBUG_TAG = "PaymentController";

    /**
     * Static, so a later Initalize on another instance replaces the fragment that all instances
     * use; it stays null until Initalize runs.
     */
    private static PaymentIAPFragment mPaymentIAPFragment;
    private static PaymentNetwork mPaymentNetwork;
    /**
     * Product ID from the most recent PurchaseItem call, used in failure reports and returned by
     * getCurrentPurchaseID.
     */
    private String mCurrentPurchaseID;

    private IPaymentCallback mGameCallback; // 返回给统一SDK的回调函数
    /**
     * Stops the fragment from being created and added twice on one instance; the base Initalize
     * above still runs on every call.
     */
    private boolean isInit = false;
    private Activity mActivity;

    public PaymentController(BaseGameCenterChannel2 param) {
        super(param);
    }

    @Override
    public void Initalize(IPaymentCallback callback) {
        super.Initalize(callback);
        if (isInit)
            return;
        isInit = true;
        mGameCallback = callback;
        mPaymentNetwork = getPaymentNetwork();
        mActivity = this.getActivity();
        // The fragment has no view. Adding it by tag ties it to the activity. commit is
        // asynchronous, but bindChannel works on the object directly and does not wait for it to
        // attach.
        mPaymentIAPFragment = new PaymentIAPFragment();
        mActivity.getFragmentManager().beginTransaction()
                .add(mPaymentIAPFragment, PaymentIAPFragment.FragmentTag).commit();
        // Binding marks the fragment ready and starts the inventory query that fills its price
        // table.
        this.bindChannel();
    }

    public void bindChannel(){
        mPaymentIAPFragment.BindChannel(this);
    }

    /**
     * 请求服务器，支持和初始化payment实例
     */
    public PaymentNetwork getPaymentNetwork() {
        // Created lazily; Initalize calls this, so one shared instance is built and reused.
        if (mPaymentNetwork == null) {
            mPaymentNetwork = new PaymentNetwork(this);
        }

        return mPaymentNetwork;
    }

    public IapCheckout getBilling() {
        // The cast means the game center passed to the constructor must be a
        // ChannelSDK_googleplay.
        return ((ChannelSDK_googleplay)this.getGameCenter()).getBilling();
    }

    /**
     * 获取Iap配置
     * @decription: 从ChannelSDK_googleplay中获取
     */
    public AppIapConfig getIapConfig() {
        return ((ChannelSDK_googleplay)this.getGameCenter()).getIapConfig();
    }

    public boolean isIAPAvailable() {
        // Both checks must pass: the channel must report billing support, and the fragment must
        // have bound. BindChannel leaves the fragment not ready when the channel reports no
        // billing.
        if(!((ChannelSDK_googleplay)this.getGameCenter()).isBillingAvaliable()){
            return false;
        }

        return mPaymentIAPFragment.isIAPConnected();
    }

    public Activity getActivity(){
        return this.getGameCenter().getCurrentActivity();
    }


    public void SetEnvironment() {

        GLog.Log(DEBUG_TAG,"channel_googleplay::PaymentController::SetEnvironment()");
        // Asks Play for update info. Only when an update is available and IMMEDIATE updates are
        // allowed does it start the update flow on the current activity with request code 72001. A
        // SendIntentException is only printed.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getActivity());

// Checks for an available update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo result) {
                if (result.updateAvailability()
                        == UpdateAvailability.UPDATE_AVAILABLE
// Checks that the platform will allow the specified type of update.
                        && result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
// Request the update.
                    try {
                        appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.IMMEDIATE, getActivity(), 72001);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 调用IAP购买界面，购买商品
     *
     * @param purchaseID 渠道商品ID
     */
    public void PurchaseItem(String purchaseID, String gameOrderID, String extraInfo, boolean needTokenUrl) {
        // Stored before the availability check so the failure report below carries the requested
        // ID.
        this.mCurrentPurchaseID = purchaseID;
        if (!this.isIAPAvailable()) {
            GLog.LogError("[IAP]Error, Billing not available"+mCurrentPurchaseID);
            this.SendPurchaseFailed(mCurrentPurchaseID, "4000");
            return;
        }
        // findSKUByProductID must return an entry for purchaseID. The fragment itself reports
        // failure when that entry's SKU string is null.
        mPaymentIAPFragment.purchaseProduct(purchaseID, getIapConfig().findSKUByProductID(purchaseID).SKU, needTokenUrl);
    }

    /**
     * 调用IAP购买界面，恢复非消耗购买
     */
    public void RestorePurchase() {
        if (!this.isIAPAvailable()) {
            GLog.LogError("[IAP]Error, Billing not available");
            // With billing unavailable, the game still gets a restore callback, carrying an empty
            // JSON object.
            this.SendRestore("{}");
            return;
        }

        // On success the restore payload is RequestNonConsumablesTable's serialized map of owned
        // non-consumable products; on failure it is "{}".
        RequestNonConsumablesTable(new INetworkEventCallback() {
            @Override
            public void OnSuccess(Map<String, String> optDict) {
                String jsStr = optDict.get("result");
                SendRestore(jsStr);
            }

            @Override
            public void OnFail(Map<String, String> optDict) {
                SendRestore("{}");
            }
        });
    }

    public void GetSubscriptionDetails(ISubscriptionCallback callback) {
        // Purchases are refreshed first. Only on OK, and only when a callback exists, are
        // subscription details requested. Each non-null bean becomes a SubscriptionDetail keyed by
        // its game product ID; for example, a list holding one null entry and one bean yields one
        // detail. A non-OK code reaches the callback unchanged, with a null list.
        getBilling().queryPurchases(new IConnectListener() {
            @Override
            public void onResponse(int responseCode) {
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (callback != null) {
                        getBilling().requestSkuSubscriptions(new IapCheckout.SubscriptionRequestListener() {
                            @Override
                            public void onResponse(List<SkuSubscriptionBean> skuSubscriptionList) {
                                List<SubscriptionDetail> skuSubscriptions = new ArrayList<>();
                                if(skuSubscriptionList != null) {
                                    for (SkuSubscriptionBean detail : skuSubscriptionList
                                    ) {
                                        if (detail != null) {
                                            skuSubscriptions.add(detail.convertTo(
                                                    getIapConfig().findProductIDBypSKU(detail.getSku())));
                                        }
                                    }
                                }
                                callback.onResp(BillingClient.BillingResponseCode.OK, skuSubscriptions);
                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onResp(responseCode, null);
                    }
                }
            }
        });

    }

    /**
     * 修复丢单
     */
    public void RequestMissingOrders() {
        // Unlike RestorePurchase, no callback is sent when billing is unavailable.
        if (!this.isIAPAvailable()) {
            GLog.LogError("[IAP]Error, Billing not available");
            return;
        }

        // Tokens that billing reports as missing are mapped to product IDs and forwarded through
        // SendMissingOrder as two index-aligned arrays.
        RequestMissingOrders(new IMissingOrderEventHandler() {
            @Override
            public void onMissingProcess(String[] productIds, String[] orderTokens) {
                SendMissingOrder(productIds, orderTokens);
            }
        });
    }

    public String getCurrentPurchaseID() {
        return this.mCurrentPurchaseID;
    }

    public String GetFakeDeviceCRC() {
        return Utility.GetFakeDeviceCRC(getActivity());
    }

    @Override
    public void NotifyMissingOrderComplete(String channelTransNo, String cpOrder) {
        // The channel transaction number given here is not used; reportMissingOrderComplete reads
        // it again from the local order record for cpOrder.
        reportMissingOrderComplete(cpOrder);
    }



    /**
     * Finishes the store purchase when the stored order has a channel transaction number,
     * consuming it if the product is consumable and acknowledging it otherwise. It then marks the
     * order complete in the local database. An unknown cpOrder changes nothing. Any exception, for
     * instance from a product ID with no SKU entry, is printed and also skips the database update.
     */
    private void reportMissingOrderComplete(String cpOrder) {

        DBOrderDetailInfo orderDetailInfo = this.getDBOperater().findOrderDetailInfoByCpOrder(cpOrder);
        try {
            String channelTransNo = "";
            if (orderDetailInfo != null) {
                channelTransNo = orderDetailInfo.ChannelTransNo;
            }
            if (!TextUtils.isEmpty(channelTransNo)) {
                this.getBilling().finishPurchase(channelTransNo,
                        this.getIapConfig().findSKUByProductID(orderDetailInfo.ProductId).IsConsumable());
            }
            if (orderDetailInfo != null) {
                this.getDBOperater().notifyMissingOrderComplete(cpOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void WxpayActivityonCreate(Activity activity, Intent intent) {

    }

    public void WxpayActivityonNewIntent(Intent intent) {

    }

    public void WxpayActivityonReq() {

    }

    public void WxpayActivityononResp() {

    }

    public void dispose() {

    }
    /**
     * Cached price table JSON. "{}" means not fetched yet, so a failed fetch, or one that returns
     * "{}", makes the next call fetch again.
     */
    String _cachedpriceTable = "{}";
    /**
     * Serves the cached table when filled; otherwise asks the fragment to query inventory and
     * reports the result, or "{}" on failure, through mGameCallback. If the fragment is not
     * connected, requestPriceTable returns without calling back, so the game gets no price
     * callback.
     */
    public void GetPriceTable() {
        if (_cachedpriceTable.equals("{}"))
            RequestPriceTable(new INetworkEventCallback() {
                @Override
                public void OnSuccess(Map<String, String> optDict) {
                    String jsStr = optDict.get("result");
                    _cachedpriceTable = jsStr;
                    mGameCallback.OnPriceGetCallback(_cachedpriceTable);
                }

                @Override
                public void OnFail(Map<String, String> optDict) {
                    mGameCallback.OnPriceGetCallback("{}");
                }
            });
        else
            mGameCallback.OnPriceGetCallback(_cachedpriceTable);
    }

    protected void RequestPriceTable(final INetworkEventCallback callback) {
        mPaymentIAPFragment.requestPriceTable(callback);
    }

    protected void RequestNonConsumablesTable(final INetworkEventCallback callback) {
        // Checks only the fragment's ready flag, not the channel's billing check that
        // isIAPAvailable also makes.
        if(mPaymentIAPFragment.isIAPConnected()) {
            // Counts only tokens whose purchase is PURCHASED and whose SKU maps to a product that
            // is neither consumable nor a subscription. Each such product is put into the
            // fragment's nonConsumables map as "true". The whole map is serialized, so entries
            // from earlier calls remain; owned tokens for a consumable SKU and for a one-time
            // product "p1" give {"p1":"true"}.
            getBilling().requestOwnedOrders(new IapCheckout.OwnedOrdersRequestListener() {
                @Override
                public void onResponse(String[] tokens) {
                    List<String> productIds = new ArrayList<>();
                    List<String> ordersTokens = new ArrayList<>();
                    for (String token : tokens
                    ) {
                        Purchase detail = getBilling().getPurchaseDetail(token);
                        if (detail != null && detail.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            String sku = detail.getSku();
                            String productId = getIapConfig().findProductIDBypSKU(sku);
                            boolean consumable = getIapConfig().isSkuConsumable(sku);
                            boolean subscription = getIapConfig().isSkuSubscription(sku);
                            if (!TextUtils.isEmpty(productId) && !consumable && !subscription) {
                                productIds.add(productId);
                                ordersTokens.add(token);
                                mPaymentIAPFragment.nonConsumables.put(productId, "true");
                            }
                        }
                    }
                    final String nonConsumablesTable = Utility.JsonSerialize(mPaymentIAPFragment.nonConsumables, false);
                    Map<String, String> map = new HashMap<String, String>() {{
                        put("result", nonConsumablesTable);
                    }};
                    callback.OnSuccess(map);
                }
            });
        }else{
            // Not connected: OnFail with an empty JSON result.
            Map<String, String> map = new HashMap<String, String>() {{
                put("result", "{}");
            }};
            callback.OnFail(map);
        }
    }

    protected void RequestMissingOrders(final IMissingOrderEventHandler handler) {
        // Purchase state is not checked here. Every token with a purchase detail and a mapped
        // product ID is included. Both lists are appended together, so index i in one array
        // matches index i in the other.
        getBilling().requestMissingOrders(new IapCheckout.MissingOrdersRequestListener() {
            @Override
            public void onResponse(String[] tokens) {
                List<String> productIds = new ArrayList<>();
                List<String> ordersTokens = new ArrayList<>();
                for (String token : tokens
                ) {
                    Purchase detail = getBilling().getPurchaseDetail(token);
                    if (detail != null) {
                        String sku = detail.getSku();
                        String productId = getIapConfig().findProductIDBypSKU(sku);
                        if (!TextUtils.isEmpty(productId)) {
                            productIds.add(productId);
                            ordersTokens.add(token);
                        }
                    }
                }
                if (handler != null) {
                    handler.onMissingProcess(productIds.toArray(new String[productIds.size()]),
                            ordersTokens.toArray(new String[ordersTokens.size()]));
                }
            }
        });
    }
}
