/*
 * Builds the Google Play channel in one step: it parses gpc.bin from assets into AppIapConfig with
 * Gson, then creates the IapCheckout on the same Activity, and exposes both through getters.
 */
package com.brineria.channel_googleplay;

import android.app.Activity;

import com.brineria.android.billinghelper.IapCheckout;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.gameworks_payment_java.BaseGameCenterChannel2;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The Google Play channel, made on the game's Activity: reads the products from gpc.bin in the
 * game's assets. Without a readable gpc.bin billing is not available.
 */
public class ChannelSDK_googleplay extends BaseGameCenterChannel2 {

    private static final String IAP_CONFIG_FILE = "gpc.bin";

    private AppIapConfig m_IapConfig;
    private final IapCheckout m_Billing;

    public ChannelSDK_googleplay(Activity activity) {
        super(activity);
        // try-with-resources closes the asset stream whether parsing succeeds or not; the file is
        // read as UTF-8.
        try (Reader reader = new InputStreamReader(activity.getAssets().open(IAP_CONFIG_FILE), StandardCharsets.UTF_8)) {
            m_IapConfig = new Gson().fromJson(reader, AppIapConfig.class);
        } catch (Exception e) {
            // Any failure, such as a missing asset or malformed JSON, leaves m_IapConfig null, yet
            // the constructor still finishes and creates m_Billing.
            GLog.LogError("no readable " + IAP_CONFIG_FILE + " in assets: " + e);
        }
        m_Billing = new IapCheckout(activity);
    }

    public IapCheckout getBilling() {
        return m_Billing;
    }

    public AppIapConfig getIapConfig() {
        return m_IapConfig;
    }

    public boolean isBillingAvaliable() {
        return m_IapConfig != null;
    }
}
