/*
 * Headless fragment that holds Google Play billing state for PaymentController. BindChannel builds
 * the SkuProduct list from the config and starts an inventory query; InventoryCallback records one
 * GProductPrice per product ID and marks the fragment ready. purchaseProduct starts a store
 * purchase, and PurchaseListener turns the result into a sequence of steps: purchase report,
 * server report, raw order record, store finish and success callback, or else into a failure
 * callback. Price requests reuse the same InventoryCallback by swapping its listener. The
 * package-visible maps are shared with PaymentController, which writes nonConsumables.
 */
package com.brineria.channel_googleplay.payment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brineria.android.billinghelper.IapCheckout;
import com.brineria.android.billinghelper.SkuProduct;
import com.brineria.channel_googleplay.ChannelSDK_googleplay;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.gameworks_payment_java.payment.GProductPrice;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class PaymentIAPFragment extends Fragment {
    public static final String FragmentTag = "GooglePaymentIAPFragment";
    private IapCheckout billing;
    private InventoryCallback mInventoryCallback;
    private String mProductID;
    /**
     * BindChannel sets this true as soon as the channel reports billing, before billing is
     * fetched, and each inventory load sets it true again. Only BindChannel sets it false.
     */
    private boolean isIAPReady = false;
    private PaymentController parentController;
    private String mVkey = "";
    /**
     * Keyed by game product ID; each inventory load adds or replaces entries and nothing removes
     * them.
     */
    Map<String,GProductPrice> productPriceMap = new HashMap<String,GProductPrice>();
    Map<String,String> nonConsumables = new HashMap<String,String>();
    /**
     * Appended to on each BindChannel call and reused for every later price query.
     */
    List<SkuProduct> skuProducts = new ArrayList<SkuProduct>();
    public boolean isIAPConnected() {
        return isIAPReady;
    }

    private Activity getCurrentActivity(){
        return this.parentController.getActivity();
    }

    public void BindChannel(PaymentController parentController) {
        this.parentController = parentController;
        if(! ((ChannelSDK_googleplay)this.parentController.getGameCenter()).isBillingAvaliable()){
            isIAPReady = false;
            GLog.LogError("BindChannel on PaymentIAPFragment...fail, isBillingAvaliable = false");
            return;
        }else{
            isIAPReady = true;
        }
        GLog.LogError("BindChannel on PaymentIAPFragment...");
        billing = this.parentController.getBilling();
        if(billing == null){
            GLog.LogError("BindChannel on PaymentIAPFragment...fail, billing is null");
            return;
        }
        Iterator<AppIapConfig.ProductType> iterator;

        // One SkuProduct per configured item. The consumable and subscription flags let the
        // billing helper treat in-app and subscription SKUs separately.
        iterator = this.parentController.getIapConfig().Items.values().iterator();
        while(iterator.hasNext()) {
            AppIapConfig.ProductType item = iterator.next();
            SkuProduct skuProduct = new SkuProduct(item.SKU,item.IsConsumable(),item.IsSubscription());
            skuProducts.add(skuProduct);
        }

        // No listener is set on m_InventoryCallback at this point, so this first load only fills
        // prices and logs that the callback is empty.
        billing.queryInventoryDetails(skuProducts, m_InventoryCallback);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private Map<String,GProductPrice> getProductPriceMap() {
        return productPriceMap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks the SKU first and the connection second; either failure is reported for productID.
     * mProductID is kept so onError can name the product.
     */
    public void purchaseProduct(String productID, String sku, boolean needTokenUrl) {
        if (sku==null) {
            GLog.LogError("[IAP]Error, SKU IS NULL"+productID);
            parentController.SendPurchaseFailed(productID,"4000");
            return;
        }
        if (!isIAPConnected()) {
            GLog.LogError("[IAP]IAP NOT CONNECTED. assets目录未制作gpc.bin配置文件或系统不支持google play服务");
            parentController.SendPurchaseFailed(productID,"4000");
            return ;
        }

        this.mProductID = productID;
        purchase(sku);
    }

    private String getPriceTable(){
        return Utility.JsonSerialize(productPriceMap,false);
    }




    private void purchase(String sku) {
        parentController.getBilling().purchaseSku(sku, new PurchaseListener());
    }

    private class InventoryCallback implements IapCheckout.InventoryListener {

        INetworkEventCallback onGetPriceEventCallback = null;

        public InventoryCallback(){

        }

        public InventoryCallback(INetworkEventCallback callback) {
            onGetPriceEventCallback = callback;
        }

        public void setInventoryEvent(final INetworkEventCallback callback){
            onGetPriceEventCallback = callback;
        }


        @Override
        public void onLoaded(List<SkuDetails> skuDetailsList) {
            GLog.Log("[IAP]InventoryCallback Purchases LOADED");
            isIAPReady = true;
            GProductPrice productPrice = null;
            for(SkuDetails detail : skuDetailsList) {

                if (detail.getType().equals(BillingClient.SkuType.INAPP)) {
                    productPrice = new GProductPrice();
                    String skuID = detail.getSku();
                    productPrice.ProductID = parentController.getIapConfig().findProductIDBypSKU(skuID);
                    productPrice.LocalizedPrice = detail.getPrice();
                    productPrice.Price = convFloat(detail.getPriceAmountMicros());
                    productPrice.CurrencyType = detail.getPriceCurrencyCode();
                    productPriceMap.put(productPrice.ProductID,productPrice);

                }else if  (detail.getType().equals(BillingClient.SkuType.SUBS)) {
                    productPrice = new GProductPrice();
                    String skuID = detail.getSku();
                    productPrice.ProductID = parentController.getIapConfig().findProductIDBypSKU(skuID);
                    productPrice.LocalizedPrice = detail.getPrice();
                    productPrice.Price = convFloat(detail.getPriceAmountMicros());
                    productPrice.CurrencyType = detail.getPriceCurrencyCode();
                    productPrice.setSubscriptions(detail.getFreeTrialPeriod(),detail.getIntroductoryPrice(),detail.getIntroductoryPriceCycles(),detail.getSubscriptionPeriod(),true);
                    productPriceMap.put(productPrice.ProductID,productPrice);
                }
            }

            // The listener is not cleared after use, so later loads report to it too.
            if(onGetPriceEventCallback != null)
            {
                GLog.Log("[IAP]Google Play IAP System Ready.");
                Map<String,String> resultDictionary = new HashMap<String, String>()
                {{
                    put("result", getPriceTable());
                }};

                onGetPriceEventCallback.OnSuccess(resultDictionary);

            }else{
                GLog.LogError("[IAP]Google Play IAP System : onGetPriceEventCallback is empty.");
            }
        }
    }

    // Converts a price in micros to a two-decimal string
    private String convFloat(long value)
    {
        // Divides micros by one million at scale 2 with HALF_EVEN. For example, 1990000 gives
        // "1.99", and 1235000 gives 1.235, which rounds to the even neighbour "1.24".
        BigDecimal bigDecimal = new BigDecimal(value);
        BigDecimal bigDivisor = new BigDecimal(1000000);
        DecimalFormat format = new DecimalFormat("0.00");
        return format.format(bigDecimal.divide(bigDivisor, 2, RoundingMode.HALF_EVEN).doubleValue());
    }

    /**
     * Returns without calling the callback when not connected or when billing is null, so the
     * caller gets no response in those cases.
     */
    public void requestPriceTable(final INetworkEventCallback callback){
        if(!isIAPConnected()){
            return;
        }
        IapCheckout billing = parentController.getBilling();
        if(billing == null){
            GLog.LogError("BindChannel on PaymentIAPFragment...fail, billing is null");
            return;
        }
        // Replaces the shared callback's listener; with overlapping requests, only the latest
        // listener receives results.
        m_InventoryCallback.setInventoryEvent(callback);
        billing.queryInventoryDetails(skuProducts, m_InventoryCallback);

    }


    private void onError(int responseCode, String error) {
        GLog.LogWarning(String.format(Locale.getDefault(), "purchase error, %d", responseCode));
        // Always reports mProductID, the last product given to purchaseProduct. The response code
        // is only logged, and the error text is not used.
        parentController.SendPurchaseFailed(mProductID,"4000");
    }

    private InventoryCallback m_InventoryCallback = new InventoryCallback();

    private class PurchaseListener implements IapCheckout.PurchaseRequestListener{
        /**
         * Requires a loaded price for the product: requireNonNull throws before any report when
         * productPriceMap has no entry. The raw order is written to the local database before
         * finishPurchase, so the record exists before the store consumes or acknowledges the
         * purchase. The game receives SendProcessPurchase last.
         */
        private void onSuccess(Purchase detail) {
            String productID = parentController.getIapConfig().findProductIDBypSKU(detail.getSku());
            boolean consumable = parentController.getIapConfig().findSKUByProductID(productID).IsConsumable();
            parentController.SendRequestPurchase(detail.getPurchaseToken(), productID,
                    Objects.requireNonNull(productPriceMap.get(productID)).Price, "googleplay");
            GProductPrice price = getProductPriceMap().get(productID);
            if(price != null)
            {
                parentController.getPaymentNetwork().SendRespToServer(price, detail, new INetworkEventCallback() {
                    @Override
                    public void OnSuccess(Map<String, String> optDict) {
                        GLog.Log(String.format("Sending %s to Analystics", productID));
                    }

                    @Override
                    public void OnFail(Map<String, String> optDict) {

                    }
                });
            }
            GLog.Log(String.format("sending results to game client %s", productID));
            parentController.getDBOperater().notifyRawOrder("googleplay",
                    productID,detail.getPurchaseToken(),price.Price,price.CurrencyType,detail.getPurchaseToken(),detail.getSku(),detail.getOriginalJson(),detail.getSignature());
            // Uses the billing reference captured in BindChannel rather than fetching it again
            // from parentController.
            billing.finishPurchase(detail.getPurchaseToken(),consumable);
            parentController.SendProcessPurchase(productID, "9000", detail.getPurchaseToken());
        }

        @Override
        public void onResponse(int responseCode, String sku, String token) {
            // OK and ITEM_ALREADY_OWNED take the same path: the purchase is looked up by token and
            // completed, so an owned item is processed again. Any other code reaches onError as
            // ERROR, and the original code is dropped.
            if(responseCode == BillingClient.BillingResponseCode.OK)
            {
                Purchase purchase = parentController.getBilling().getPurchaseDetail(token);
                if(purchase == null){
                    onError(BillingClient.BillingResponseCode.ERROR,"purchase detail not found with token:" + token);
                }else{
                    onSuccess(purchase);
                }
            }else if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){

                GLog.Log("ITEM ALREADY OWNED! sku:"+sku);
                Purchase purchase = parentController.getBilling().getPurchaseDetail(token);
                if(purchase == null){
                    onError(BillingClient.BillingResponseCode.ERROR,"purchase detail not found with token:" + token);
                }else{
                    onSuccess(purchase);
                }

            }else{
                onError(BillingClient.BillingResponseCode.ERROR,"purchase fail with sku:" + sku);
            }
        }
    }
}
