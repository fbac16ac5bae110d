/*
 * Turns a price and a Purchase into a JSON report and POSTs it from a new background thread,
 * reading the target URL from the controller's AppIapConfig at call time. The
 * INetworkEventCallback is invoked on that background thread, not the caller's, with a map that
 * holds at least the status code.
 */
package com.brineria.channel_googleplay.payment;

import com.android.billingclient.api.Purchase;
import com.brineria.gameworks_payment_java.payment.GProductPrice;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports purchases to the game's server, at the ServerUrl of gpc.bin.
 */
public class PaymentNetwork {

    private final PaymentController m_Controller;

    public PaymentNetwork(PaymentController controller) {
        m_Controller = controller;
    }

    /**
     * POSTs the purchase as JSON off the main thread: OnSuccess with the server's answer on 2xx,
     * else OnFail, also when no URL is set.
     */
    public void SendRespToServer(final GProductPrice price, final Purchase purchase, final INetworkEventCallback callback) {
        // ServerUrl is read before the thread starts, so a value changed after this call does not
        // affect this report.
        final String serverUrl = m_Controller.getIapConfig().ServerUrl;
        Map<String, String> report = new HashMap<>();
        report.put("ProductID", price.ProductID);
        report.put("Price", price.Price);
        report.put("CurrencyType", price.CurrencyType);
        report.put("OrderToken", purchase.getPurchaseToken());
        report.put("SKU", purchase.getSku());
        report.put("OriginalJson", purchase.getOriginalJson());
        report.put("Signature", purchase.getSignature());
        // The body is built on the caller's thread, so the worker thread only sends ready bytes
        // and never touches the Purchase.
        final byte[] body = Utility.JsonSerialize(report, false).getBytes(StandardCharsets.UTF_8);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new HashMap<>();
                // -1 stays when opening, writing or reading the status throws first, which routes
                // the result to OnFail; a null ServerUrl ends here too, as ChannelConfigTest
                // expects.
                int code = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    code = connection.getResponseCode();
                    // Integer division keeps the status class: 200 and 204 give 2 and read the
                    // body, while 302 gives 3 and 404 gives 4.
                    if (code / 100 == 2) {
                        try (InputStream in = connection.getInputStream()) {
                            result.put("result", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                } catch (Exception e) {
                    GLog.LogWarning("purchase report to " + serverUrl + " failed: " + e);
                }
                result.put("code", Integer.toString(code));
                // Only the status decides: a 2xx whose body read threw still goes to OnSuccess,
                // with code but no result entry.
                if (code / 100 == 2) {
                    callback.OnSuccess(result);
                } else {
                    callback.OnFail(result);
                }
            }
        }).start();
    }
}
