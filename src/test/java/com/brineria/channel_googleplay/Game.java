package com.brineria.channel_googleplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brineria.android.billinghelper.SkuInventory;
import com.brineria.channel_googleplay.payment.PaymentController;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A game as the tests play it: the Activity, the channel and the controller made as the example game
 * makes them, with the game's callback.
 */
public class Game {

    public final Activity activity;
    public final ChannelSDK_googleplay channel;
    public final PaymentController controller;
    public final GameCallback callback = new GameCallback();

    public Game() {
        this(Activity.class);
    }

    public Game(Class<? extends Activity> activityClass) {
        activity = Robolectric.buildActivity(activityClass).setup().get();
        channel = new ChannelSDK_googleplay(activity);
        controller = new PaymentController(channel);
        controller.Initalize(callback);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String last() {
        return callback.Received.get(callback.Received.size() - 1);
    }

    /**
     * A new process: clears what the SDK and the store keep process-wide, and the store is unpaid.
     */
    public static void newProcess() throws ReflectiveOperationException {
        BillingClient.Paid = false;
        field(SkuInventory.class, "sInstance").set(null, null);
        field(PaymentController.class, "mPaymentNetwork").set(null, null);
        ((Map<?, ?>) field(BillingClient.class, "sLedger").get(null)).clear();
    }

    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A paid purchase the game has not seen, as one made before the game was killed.
     */
    public static Purchase buyInStore(String sku, String skuType) throws JSONException {
        List<Purchase> bought = new ArrayList<>();
        BillingClient store = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((result, purchases) -> bought.addAll(purchases)).build();
        BillingClient.Paid = true;
        store.launchBillingFlow(null, BillingFlowParams.newBuilder()
                .setSkuDetails(new SkuDetails(new JSONObject().put("productId", sku).put("type", skuType).toString())).build());
        return bought.get(0);
    }

    public static List<Purchase> storePurchases(String skuType) {
        return BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build().queryPurchases(skuType).getPurchasesList();
    }
}
