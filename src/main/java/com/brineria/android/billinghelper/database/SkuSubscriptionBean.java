/*
 * Immutable subscription row read back from the inventory, which convertTo turns into the
 * game-facing SubscriptionDetail.
 */
package com.brineria.android.billinghelper.database;

import com.brineria.gameworks_payment_java.payment.SubscriptionDetail;

/**
 * A subscription row of the inventory: state is one of InventoryDBOperator.SUBSCRIPTION_STATE.
 */
public class SkuSubscriptionBean
{
	private final String sku;
	private final String token;
	private final int state;
	private final long expiryTime;
	private final long purchaseTime;
	private final boolean autoRenewing;

	public SkuSubscriptionBean(String sku, String token, int state,
			long expiryTime, long purchaseTime, boolean autoRenewing)
	{
		this.sku = sku;
		this.token = token;
		this.state = state;
		this.expiryTime = expiryTime;
		this.purchaseTime = purchaseTime;
		this.autoRenewing = autoRenewing;
	}

	public String getSku()
	{
		return sku;
	}

	/**
	 * Copies all six stored fields and adds the product id the caller gives, because the row keeps
	 * only the SKU; InventoryTest passes the SKU itself when it only needs State.
	 */
	public SubscriptionDetail convertTo(String productId)
	{
		SubscriptionDetail detail = new SubscriptionDetail();
		detail.ProductID = productId;
		detail.SKU = sku;
		detail.OrderToken = token;
		detail.State = state;
		detail.ExpiryTime = expiryTime;
		detail.PurchaseTime = purchaseTime;
		detail.AutoRenewing = autoRenewing;
		return detail;
	}
}
