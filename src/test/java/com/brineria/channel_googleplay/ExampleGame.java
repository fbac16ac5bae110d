/*
 * Sets up an Activity, ChannelSDK_googleplay, PaymentController and a GameCallback, then runs each
 * command in turn through a switch on its first word. After every command the main Looper is idled
 * so that callbacks posted there run. printed then advances, so only callbacks that are new since
 * the previous command are shown.
 */
package com.brineria.channel_googleplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brineria.channel_googleplay.payment.PaymentController;
import com.brineria.gameworks_payment_java.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The example game (not one of the tests): creates the Activity, the channel and the controller as a
 * game does, makes the calls of -Dcalls (separated by ';') and prints each answer and callback.
 * Run: mvn -q test -Dtest=ExampleGame -Dcalls="prices;buy gem100;restore;subs;missing;complete T O;update;crc"
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentController controller = new PaymentController(new ChannelSDK_googleplay(activity));
        GameCallback callback = new GameCallback();
        controller.Initalize(callback);

        int printed = 0;
        // Without -Dcalls this default list runs, and it has no complete command.
        for (String call : System.getProperty("calls", "prices;buy gem100;restore;subs;missing;update;crc").split(";")) {
            // Splitting on one or more spaces tolerates repeated spaces; a buy or complete without
            // its words throws ArrayIndexOutOfBoundsException and ends the run.
            String[] words = call.trim().split(" +");
            System.out.println("> " + call.trim());
            switch (words[0]) {
                case "prices":
                    controller.GetPriceTable();
                    break;
                case "buy":
                    // The order id comes from the current time in milliseconds, so buys made a
                    // millisecond or more apart get different ids.
                    controller.PurchaseItem(words[1], "order-" + System.currentTimeMillis(), "", false);
                    break;
                case "restore":
                    controller.RestorePurchase();
                    break;
                case "subs":
                    controller.GetSubscriptionDetails((code, subscriptions) ->
                            System.out.println("onResp " + code + " " + Utility.JsonSerialize(subscriptions, false)));
                    break;
                case "missing":
                    controller.RequestMissingOrders();
                    break;
                case "complete":
                    // words[1] is the channel transaction number and words[2] the cp_order,
                    // matching the parameter order of NotifyMissingOrderComplete.
                    controller.NotifyMissingOrderComplete(words[1], words[2]);
                    break;
                case "update":
                    controller.SetEnvironment();
                    // The shadow returns the next activity started for a result, or null when
                    // SetEnvironment started none.
                    ShadowActivity.IntentForResult update = shadowOf(activity).getNextStartedActivityForResult();
                    System.out.println(update == null ? "no update" : "update flow started, request code " + update.requestCode);
                    break;
                case "crc":
                    System.out.println(controller.GetFakeDeviceCRC());
                    break;
                default:
                    System.out.println("unknown call");
            }
            // Runs the work queued on the main thread, so callbacks posted there are in Received
            // before printing.
            shadowOf(Looper.getMainLooper()).idle();
            for (; printed < callback.Received.size(); printed++) {
                System.out.println(callback.Received.get(printed));
            }
        }
    }
}
