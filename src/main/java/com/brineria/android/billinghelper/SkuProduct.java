/*
 * Immutable record of one SKU and its two flags, consumable and subscription, set only through the
 * constructor; InventoryTest passes one to SkuInventory.updateSkuProduct.
 */
package com.brineria.android.billinghelper;

public class SkuProduct {

    private final String sku;
    private final boolean consumable;
    private final boolean subscription;

    public SkuProduct(String sku, boolean consumable, boolean subscription) {
        this.sku = sku;
        this.consumable = consumable;
        this.subscription = subscription;
    }

    public String getSku() {
        return sku;
    }

    public boolean IsConsumable() {
        return consumable;
    }

    public boolean IsSubscription() {
        return subscription;
    }
}
