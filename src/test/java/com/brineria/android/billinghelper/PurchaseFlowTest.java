/*
 * Drives PaymentController through the Game harness and reads game.last(), the newest callback as
 * one space-separated line, to check which callback and code IapCheckout produces for owned,
 * unfinished and out-of-band purchases.
 */
package com.brineria.android.billinghelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.brineria.channel_googleplay.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * IapCheckout's purchase branches, as a game meets them through PaymentController.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    @Before
    public void newProcess() throws Exception {
        Game.newProcess();
    }

    @Test
    public void ownedNonConsumableIsDeliveredAgainOnceTheStoreConfirmsIt() {
        Game game = new Game();
        BillingClient.Paid = true;
        game.controller.PurchaseItem("noads", "order1", "", false);
        // The first purchase's line reads OnProcessPurchaseCallback noads 9000 followed by the
        // token, so word 3 is the purchase token reused in the final assertion.
        String token = game.last().split(" ")[3];

        // the store answers already owned, but the inventory has not seen the acknowledgement yet
        game.controller.PurchaseItem("noads", "order2", "", false);
        assertEquals("OnPurchaseFailedCallback noads 4000", game.last());

        // RestorePurchase refreshes the inventory; afterwards a new order for noads gets the
        // earlier token with success 9000 instead of starting a new purchase.
        game.controller.RestorePurchase();
        game.controller.PurchaseItem("noads", "order3", "", false);
        assertEquals("OnProcessPurchaseCallback noads 9000 " + token, game.last());
    }

    @Test
    public void unfinishedPurchaseIsDeliveredInsteadOfANewOne() throws Exception {
        Purchase unfinished = Game.buyInStore("com.brineria.demo.gem100", BillingClient.SkuType.INAPP);
        Game game = new Game();
        game.controller.PurchaseItem("gem100", "order1", "", false);
        // The store purchase made before the Game existed is delivered for order1 with its own
        // token, and the test expects no INAPP purchase left in the store afterwards.
        assertEquals("OnProcessPurchaseCallback gem100 9000 " + unfinished.getPurchaseToken(), game.last());
        assertTrue(Game.storePurchases(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void updatesOutsideAPurchaseFinishNonConsumablesAndLeaveConsumablesMissing() throws Exception {
        Game game = new Game();
        Purchase gem = Game.buyInStore("com.brineria.demo.gem100", BillingClient.SkuType.INAPP);
        Purchase noads = Game.buyInStore("com.brineria.demo.noads", BillingClient.SkuType.INAPP);
        // Reflection reads IapCheckout's private purchasesUpdatedListener so the test can push
        // updates as if the store sent them outside any purchase call.
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) Game.field(IapCheckout.class,
                "purchasesUpdatedListener").get(game.channel.getBilling());
        listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), List.of(gem, noads));

        game.controller.RequestMissingOrders();
        // The consumable gem100 stays reported as missing with its token, while noads appears only
        // in the restore answer.
        assertEquals("OnMissingOrderCallback [gem100] [" + gem.getPurchaseToken() + "]", game.last());
        game.controller.RestorePurchase();
        assertEquals("OnRestoreCallback {\"noads\":\"true\"}", game.last());
    }
}
