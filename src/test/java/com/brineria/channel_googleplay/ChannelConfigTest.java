/*
 * Checks AppIapConfig lookups on the config the channel parsed, and checks that PaymentNetwork
 * reports failure when ServerUrl is null. Game.newProcess() runs before each test.
 */
package com.brineria.channel_googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.gameworks_payment_java.payment.GProductPrice;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The channel's settings from gpc.bin: product lookups, and the purchase report's server URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelConfigTest {

    @Before
    public void newProcess() throws Exception {
        Game.newProcess();
    }

    @Test
    public void productsAreFoundByIdAndBySku() {
        AppIapConfig config = new Game().channel.getIapConfig();
        assertEquals("com.brineria.demo.gem100", config.findSKUByProductID("gem100").SKU);
        // An unknown id yields an empty ProductType rather than null, so .SKU can be read without
        // a null check.
        assertNull(config.findSKUByProductID("unknown").SKU);
        assertEquals("vip", config.findProductIDBypSKU("com.brineria.demo.vip"));
        assertNull(config.findProductIDBypSKU("com.brineria.demo.unknown"));

        // isSkuConsumable goes from SKU to product id to ProductType.Type; an unknown SKU gives a
        // null id, Items.get(null) returns null, and the empty ProductType answers false.
        assertTrue(config.isSkuConsumable("com.brineria.demo.gem100"));
        assertFalse(config.isSkuConsumable("com.brineria.demo.noads"));
        assertTrue(config.isSkuSubscription("com.brineria.demo.vip"));
        assertFalse(config.isSkuSubscription("com.brineria.demo.noads"));
    }

    @Test
    public void reportWithoutServerUrlFails() throws Exception {
        Game game = new Game();
        // PaymentNetwork reads ServerUrl when SendRespToServer is called, so clearing it here
        // first is expected to make this report fail.
        game.channel.getIapConfig().ServerUrl = null;
        // A future is needed because the callback runs on PaymentNetwork's own thread; get waits
        // at most 10 seconds and throws TimeoutException if neither callback fires.
        CompletableFuture<String> answer = new CompletableFuture<>();
        game.controller.getPaymentNetwork().SendRespToServer(new GProductPrice(),
                Game.buyInStore("com.brineria.demo.gem100", BillingClient.SkuType.INAPP), new INetworkEventCallback() {
                    @Override
                    public void OnSuccess(Map<String, String> optDict) {
                        answer.complete("success");
                    }

                    @Override
                    public void OnFail(Map<String, String> optDict) {
                        answer.complete("fail");
                    }
                });
        assertEquals("fail", answer.get(10, TimeUnit.SECONDS));
    }
}
