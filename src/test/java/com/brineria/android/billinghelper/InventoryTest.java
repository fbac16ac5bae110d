/*
 * Checks InventoryDBOperator on its own and through the SkuInventory singleton under Robolectric.
 * Before each test, Game.newProcess() runs and a fresh Activity is built. purchase() makes real
 * Billing Library Purchase objects from JSON, so each case can choose token, SKU, purchase state,
 * acknowledgement and auto-renewal, with purchaseTime set to now.
 */
package com.brineria.android.billinghelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;
import com.brineria.channel_googleplay.Game;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rules of the inventory that the payment calls rest on: order and subscription states, and product flags.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    /**
     * One day in milliseconds, 86,400,000; the last factor, 1000L, makes the final multiplication
     * long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Activity activity;

    @Before
    public void newProcess() throws Exception {
        Game.newProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Purchase purchase(String token, String sku, int state, boolean acknowledged, boolean autoRenewing)
            throws Exception {
        return new Purchase(new JSONObject().put("purchaseToken", token).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", state)
                .put("acknowledged", acknowledged).put("autoRenewing", autoRenewing).toString(), "signature");
    }

    @Test
    public void orderStateOnlyMovesUpAndMissingOrdersAreRecentAndNotOwned() {
        InventoryDBOperator db = new InventoryDBOperator(activity);
        long now = System.currentTimeMillis();
        // Writing ZERO after OWNED must not lower the state: the test expects owned still among
        // the owned orders.
        db.setOrderState("owned", InventoryDBOperator.ORDER_STATE.OWNED, now);
        db.setOrderState("owned", InventoryDBOperator.ORDER_STATE.ZERO, now);
        db.setOrderState("purchased", InventoryDBOperator.ORDER_STATE.PURCHASED, now);
        // Repeating the same state must not add a second entry; Set.of below would throw
        // IllegalArgumentException on a duplicate.
        db.setOrderState("purchased", InventoryDBOperator.ORDER_STATE.PURCHASED, now);
        // A pending order two days old is still expected as missing, while the purchased one four
        // days old is not, so the recency cut lies between those ages.
        db.setOrderState("pending", Purchase.PurchaseState.PENDING, now - 2 * DAY);
        db.setOrderState("old", InventoryDBOperator.ORDER_STATE.PURCHASED, now - 4 * DAY);

        assertEquals(Set.of("purchased", "pending"), Set.of(db.findMissingOrders()));
        // The OWNED order is expected among the owned orders and not among the missing ones.
        assertArrayEquals(new String[] { "owned" }, db.findOwnedOrders());
    }

    @Test
    public void purchasesAreOneRowPerTokenAndSubscriptionsOnePerSku() throws Exception {
        InventoryDBOperator db = new InventoryDBOperator(activity);
        // The same token twice must stay one row, and the later call's acknowledgement is kept.
        db.updatePurchaseResult(purchase("t1", "gem", Purchase.PurchaseState.PURCHASED, false, false));
        db.updatePurchaseResult(purchase("t1", "gem", Purchase.PurchaseState.PURCHASED, true, false));
        List<Purchase> stored = db.findPurchaseDetailBySku("gem");
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).isAcknowledged());

        db.setSubscriptionState("vip", "t2", InventoryDBOperator.SUBSCRIPTION_STATE.ACTIVATED, 0, 1, true);
        // A second state for sku vip replaces the first even with a different token, leaving it
        // EXPIRED and not activated.
        db.setSubscriptionState("vip", "0", InventoryDBOperator.SUBSCRIPTION_STATE.EXPIRED, 0, 0, false);
        assertEquals(InventoryDBOperator.SUBSCRIPTION_STATE.EXPIRED, db.findSubscriptionDetailBySku("vip").convertTo("vip").State);
        assertFalse(db.isSubscriptionActivated("vip"));
    }

    @Test
    public void orderStateFollowsPurchaseStateAndAcknowledgement() throws Exception {
        // update maps each Purchase to an order state: purchased but unacknowledged and pending
        // count as missing, while purchased and acknowledged count as owned.
        SkuInventory inventory = SkuInventory.getInstance();
        inventory.initiaize(activity);
        inventory.update(purchase("unacknowledged", "gem", Purchase.PurchaseState.PURCHASED, false, false));
        inventory.update(purchase("acknowledged", "noads", Purchase.PurchaseState.PURCHASED, true, false));
        inventory.update(purchase("pending", "gem", Purchase.PurchaseState.PENDING, false, false));

        assertEquals(Set.of("unacknowledged", "pending"), Set.of(inventory.findMissingOrders()));
        assertArrayEquals(new String[] { "acknowledged" }, inventory.findOwnedOrders());
    }

    @Test
    public void unregisteredSkusAreConsumableAndNoSubscription() {
        SkuInventory inventory = SkuInventory.getInstance();
        // With no SkuProduct registered, a SKU is expected to count as consumable and not as a
        // subscription; these lookups run without an initiaize call.
        assertTrue(inventory.isConsumable("unregistered"));
        assertFalse(inventory.isSubscription("unregistered"));

        // Registering a SkuProduct makes both lookups follow its two flags.
        inventory.updateSkuProduct(new SkuProduct("vip", false, true));
        assertFalse(inventory.isConsumable("vip"));
        assertTrue(inventory.isSubscription("vip"));
    }

    @Test
    public void subscriptionStateFollowsTheStorePurchase() throws Exception {
        SkuInventory inventory = SkuInventory.getInstance();
        inventory.initiaize(activity);
        for (String sku : new String[] { "renewing", "closing", "expired" }) {
            // All three SKUs are registered as SUBS details, but only two get purchases below; the
            // test still expects a row for expired.
            inventory.update(List.of(new SkuDetails(new JSONObject().put("productId", sku)
                    .put("type", BillingClient.SkuType.SUBS).toString())));
        }
        // autoRenewing true is expected to map to ACTIVATED, false to WILL_CLOSED, and no purchase
        // at all to EXPIRED.
        inventory.updateSubscriptions(List.of(purchase("t1", "renewing", Purchase.PurchaseState.PURCHASED, true, true),
                purchase("t2", "closing", Purchase.PurchaseState.PURCHASED, true, false)));

        Map<String, Integer> states = new HashMap<>();
        for (SkuSubscriptionBean bean : inventory.findSkuSubscriptionDetails()) {
            // convertTo gets the SKU as its product id because only State is compared.
            states.put(bean.getSku(), bean.convertTo(bean.getSku()).State);
        }
        assertEquals(Map.of("renewing", InventoryDBOperator.SUBSCRIPTION_STATE.ACTIVATED,
                "closing", InventoryDBOperator.SUBSCRIPTION_STATE.WILL_CLOSED,
                "expired", InventoryDBOperator.SUBSCRIPTION_STATE.EXPIRED), states);
    }
}
