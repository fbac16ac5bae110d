/*
 * Drives PaymentController through each call a game makes and checks the callback lines
 * GameCallback records, the stub store's ledger and the order database. Each test starts from the
 * process-wide state that Game.newProcess resets. A test that needs a paid store sets
 * BillingClient.Paid itself. Most assertions follow the call directly. Only the purchase report to
 * the game server is awaited on a queue with a timeout.
 */
package com.brineria.channel_googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.channel_googleplay.payment.PaymentIAPFragment;
import com.brineria.gameworks_payment_java.database.OrderDBOperator;
import com.brineria.gameworks_payment_java.payment.SubscriptionDetail;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One test for each call a game makes, through PaymentController as the game calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentControllerTest {

    /**
     * Serves the system's assets in place of the app's, so files among the app's own assets cannot
     * be opened, which withoutGpcBinBillingIsUnavailable relies on.
     */
    public static class NoAssetsActivity extends Activity {
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    /**
     * Runs before every test so that purchases, the paid flag and cached singletons left by an
     * earlier test in the same run cannot leak into this one.
     */
    @Before
    public void newProcess() throws Exception {
        Game.newProcess();
    }

    @Test
    public void startLoadsEveryProductOfGpcBinAndThePriceTableToTheCent() {
        Game game = new Game();
        // Starting the controller must have attached the payment fragment under its tag by the
        // time the Game constructor returns.
        assertNotNull(game.activity.getFragmentManager().findFragmentByTag(PaymentIAPFragment.FragmentTag));

        game.controller.GetPriceTable();
        // The line is the callback name, a space and the table's JSON. Cutting that prefix leaves
        // JSON keyed by the game's product ids.
        JsonObject table = JsonParser.parseString(game.last().substring("OnPriceGetCallback ".length())).getAsJsonObject();
        assertEquals(Set.of("gem100", "noads", "vip"), table.keySet());
        assertEquals("0.99", table.getAsJsonObject("gem100").get("Price").getAsString());
        assertEquals("4.99", table.getAsJsonObject("noads").get("Price").getAsString());
        assertEquals("USD", table.getAsJsonObject("noads").get("CurrencyType").getAsString());
        assertEquals("P1M", table.getAsJsonObject("vip").get("SubscriptionPeriod").getAsString());
    }

    @Test
    public void withoutGpcBinBillingIsUnavailable() {
        // This activity hides the app's assets, so both calls below fail at once. The purchase
        // gets code 4000 and the restore gets an empty object.
        Game game = new Game(NoAssetsActivity.class);
        game.controller.PurchaseItem("gem100", "order1", "", false);
        game.controller.RestorePurchase();
        assertEquals(List.of("OnPurchaseFailedCallback gem100 4000", "OnRestoreCallback {}"), game.callback.Received);
    }

    @Test
    public void paidPurchaseIsReportedStoredConsumedAndDelivered() throws Exception {
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free loopback port. The handler queues each request body
        // so the test thread can wait for it.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Game game = new Game();
            // Points the purchase report at the local server. The port is known only after start.
            game.channel.getIapConfig().ServerUrl = "http://localhost:" + server.getAddress().getPort() + "/purchase";
            BillingClient.Paid = true;
            game.controller.PurchaseItem("gem100", "order1", "", false);

            // The last line reads "OnProcessPurchaseCallback gem100 9000 <token>", so field 3 of
            // the space split is the order token. This works because the stub makes tokens from
            // UUIDs, which contain no spaces.
            String token = game.last().split(" ")[3];
            assertEquals(List.of("OnRequestPurchaseCallback " + token + " gem100 0.99 googleplay",
                    "OnProcessPurchaseCallback gem100 9000 " + token), game.callback.Received);
            assertEquals("gem100", game.controller.getDBOperater().findOrderDetailInfoByCpOrder(token).ProductId);
            // A consumable is consumed after delivery, so the store ledger holds no in-app
            // purchase afterwards.
            assertTrue(Game.storePurchases(BillingClient.SkuType.INAPP).isEmpty());
            // poll returns null if no report arrives within 10 seconds, and the test then fails on
            // contains.
            assertTrue(reports.poll(10, TimeUnit.SECONDS).contains(token));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void unpaidOrUnknownPurchaseFails() {
        Game game = new Game();
        // newProcess left the store unpaid, so gem100 fails. The id unknown fails with the same
        // code 4000.
        game.controller.PurchaseItem("gem100", "order1", "", false);
        game.controller.PurchaseItem("unknown", "order2", "", false);
        assertEquals(List.of("OnPurchaseFailedCallback gem100 4000", "OnPurchaseFailedCallback unknown 4000"),
                game.callback.Received);
    }

    @Test
    public void restoreListsOwnedNonConsumablesOnly() {
        Game game = new Game();
        // With nothing bought yet, the restore reports an empty object.
        game.controller.RestorePurchase();
        assertEquals("OnRestoreCallback {}", game.last());

        BillingClient.Paid = true;
        // Only noads survives into the restore. gem100 is consumed on delivery, so it never stays
        // owned.
        game.controller.PurchaseItem("noads", "order1", "", false);
        game.controller.PurchaseItem("gem100", "order2", "", false);
        game.controller.RestorePurchase();
        assertEquals("OnRestoreCallback {\"noads\":\"true\"}", game.last());
    }

    @Test
    public void subscriptionDetailsFollowTheStore() {
        Game game = new Game();
        List<SubscriptionDetail> details = new ArrayList<>();
        // Before any purchase, the one subscription the catalogue offers is reported as expired.
        game.controller.GetSubscriptionDetails((code, subscriptions) -> details.addAll(subscriptions));
        assertEquals(1, details.size());
        assertEquals("vip", details.get(0).ProductID);
        assertEquals(InventoryDBOperator.SUBSCRIPTION_STATE.EXPIRED, details.get(0).State);

        BillingClient.Paid = true;
        game.controller.PurchaseItem("vip", "order1", "", false);
        details.clear();
        game.controller.GetSubscriptionDetails((code, subscriptions) -> details.addAll(subscriptions));
        assertEquals(InventoryDBOperator.SUBSCRIPTION_STATE.ACTIVATED, details.get(0).State);
        // After buying vip, the last callback is its process line, whose field 3 is the order
        // token the subscription detail must carry.
        assertEquals(game.last().split(" ")[3], details.get(0).OrderToken);
    }

    @Test
    public void missingOrdersAreUnfinishedPurchases() throws Exception {
        // Bought before the Game exists under the store's SKU, the purchase stays unconsumed in
        // the shared ledger, like a purchase made before the game was killed. The missing-order
        // line reports it under the game id gem100.
        Purchase unfinished = Game.buyInStore("com.brineria.demo.gem100", BillingClient.SkuType.INAPP);
        Game game = new Game();
        game.controller.RequestMissingOrders();
        assertEquals("OnMissingOrderCallback [gem100] [" + unfinished.getPurchaseToken() + "]", game.last());
    }

    @Test
    public void completedMissingOrderIsFinishedAndMarkedDone() throws Exception {
        Purchase unfinished = Game.buyInStore("com.brineria.demo.gem100", BillingClient.SkuType.INAPP);
        String token = unfinished.getPurchaseToken();
        Game game = new Game();
        OrderDBOperator orders = game.controller.getDBOperater();
        // Registers the order in the order database with the purchase token in the game-order
        // slots. The query below finds it by CP_ORDER equal to that token.
        orders.notifyRawOrder("googleplay", "gem100", token, "0.99", "USD", token, unfinished.getSku(),
                unfinished.getOriginalJson(), unfinished.getSignature());

        game.controller.NotifyMissingOrderComplete(token, token);
        game.controller.RequestMissingOrders();
        // Once the order is completed, nothing is missing any more. The store no longer holds the
        // purchase, and the order row is marked COMPLETE.
        assertEquals("OnMissingOrderCallback [] []", game.last());
        assertTrue(Game.storePurchases(BillingClient.SkuType.INAPP).isEmpty());
        try (Cursor cursor = orders.getReadableDatabase().rawQuery("SELECT " + OrderDBOperator.ORDER_OBJECTS.STATE
                + " FROM " + OrderDBOperator.TABLE_ORDERS + " WHERE " + OrderDBOperator.ORDER_OBJECTS.CP_ORDER + "=?",
                new String[] { token })) {
            assertTrue(cursor.moveToNext());
            assertEquals(OrderDBOperator.ORDER_STATE.COMPLETE, cursor.getInt(0));
        }
    }

    @Test
    public void updateFlowStartsOnlyWhenTheStoreHasANewerVersion() {
        Game game = new Game();
        game.controller.SetEnvironment();
        // With no playstore.versionCode property set, SetEnvironment starts no activity.
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());

        // Setting the property to 2 makes the store side report a newer version, so SetEnvironment
        // starts the update flow with request code 72001.
        System.setProperty("playstore.versionCode", "2");
        try {
            game.controller.SetEnvironment();
            assertEquals(72001, shadowOf(game.activity).getNextStartedActivityForResult().requestCode);
        } finally {
            // Cleared in finally so that later tests again see no newer version.
            System.clearProperty("playstore.versionCode");
        }
    }

    @Test
    public void deviceCrcIsStableAndFollowsTheDevice() {
        Game game = new Game();
        String crc = game.controller.GetFakeDeviceCRC();
        // The CRC is all decimal digits and is the same on repeated calls.
        assertTrue(crc.matches("\\d+"));
        assertEquals(crc, game.controller.GetFakeDeviceCRC());

        // Changing ANDROID_ID must change the CRC, so the value follows this setting.
        Settings.Secure.putString(game.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        assertNotEquals(crc, game.controller.GetFakeDeviceCRC());
    }
}
