package com.brineria.channel_googleplay.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The channel's settings from gpc.bin (JSON): the game server's URL for purchase reports and the
 * products, product id -> SKU and its type.
 */
public class AppIapConfig {

    public static final String CONSUMABLE = "consumable";
    public static final String SUBSCRIPTION = "subscription";

    public String ServerUrl;
    public Map<String, ProductType> Items = new LinkedHashMap<>();

    public static class ProductType {
        public String SKU;
        // consumable, nonconsumable or subscription
        public String Type;

        public boolean IsConsumable() {
            return CONSUMABLE.equals(Type);
        }

        public boolean IsSubscription() {
            return SUBSCRIPTION.equals(Type);
        }
    }

    /**
     * An unknown product id gives an empty ProductType, whose SKU is null.
     */
    public ProductType findSKUByProductID(String productId) {
        ProductType item = Items.get(productId);
        return item != null ? item : new ProductType();
    }

    public String findProductIDBypSKU(String sku) {
        for (Map.Entry<String, ProductType> item : Items.entrySet()) {
            if (item.getValue().SKU != null && item.getValue().SKU.equals(sku)) {
                return item.getKey();
            }
        }
        return null;
    }

    public boolean isSkuConsumable(String sku) {
        return findSKUByProductID(findProductIDBypSKU(sku)).IsConsumable();
    }

    public boolean isSkuSubscription(String sku) {
        return findSKUByProductID(findProductIDBypSKU(sku)).IsSubscription();
    }
}
