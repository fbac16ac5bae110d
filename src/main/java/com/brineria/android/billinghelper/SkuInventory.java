/*
 * Keeps an in-memory view of store product details, product flags and recent purchases, and copies
 * purchases, order states and subscription states into the SQLite store behind
 * InventoryDBOperator. Callers share one instance from getInstance, and initiaize must run first
 * because most methods call dbOperator directly. Purchase lookups try the purchaseCaches map first
 * and fall back to the database. Writes go through mLock, so each cache update and its matching
 * database rows are written together. isNonConsumablePurchased combines the product flags from
 * updateSkuProduct with those purchase lookups.
 */
package com.brineria.android.billinghelper;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brineria.android.billinghelper.database.InventoryDBOperator;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SkuInventory
{
	/**
	 * Created lazily by getInstance; the second null check inside the class lock stops two threads
	 * that both saw null from each building an instance.
	 */
	private static SkuInventory sInstance = null;

	private InventoryDBOperator dbOperator;

	/**
	 * Keyed by SKU and filled only by update(List); getAllDetails, getSkuDetail and the
	 * subscription methods read from it.
	 */
	private Map<String, SkuDetails> detailCaches = new ConcurrentHashMap<>();
	/**
	 * Keyed by purchase token; update(Purchase) empties it once it grows past 32 entries, and
	 * older purchases are then read back from the database.
	 */
	private Map<String, Purchase> purchaseCaches = new ConcurrentHashMap<>();
	private Map<String, SkuProduct> skuProductCaches = new ConcurrentHashMap<>();

	/**
	 * Serialises the writing methods; the readers use the concurrent maps without taking it.
	 */
	private final Object mLock = new Object();

	public static SkuInventory getInstance()
	{
		if (sInstance == null)
		{
			synchronized (SkuInventory.class)
			{
				if (sInstance == null)
				{
					sInstance = new SkuInventory();
				}
			}
		}
		return sInstance;
	}

	private SkuInventory()
	{

	}

	public void initiaize(Activity activity)
	{
		dbOperator = new InventoryDBOperator(activity);
	}

	public List<SkuDetails> getAllDetails()
	{
		// Returns null rather than an empty list until initiaize has run.
		if (dbOperator == null)
		{
			return null;
		}

		List<SkuDetails> retList = new ArrayList<>();
		for (SkuDetails sku : detailCaches.values())
		{
			if (sku == null) continue;
			retList.add(sku);
		}

		return retList;
	}

	public void updateSkuProduct(SkuProduct sku)
	{
		if (sku != null && !TextUtils.isEmpty(sku.getSku()))
			skuProductCaches.put(sku.getSku(), sku);
	}

	/**
	 * SKUs never registered through updateSkuProduct count as consumable, so
	 * isNonConsumablePurchased returns false for them.
	 */
	public boolean isConsumable(String sku)
	{
		if (skuProductCaches.containsKey(sku))
		{
			final SkuProduct product = skuProductCaches.get(sku);
			if (product == null)
			{
				return true;
			}
			return product.IsConsumable();
		}
		return true;
	}

	/**
	 * Unlike isConsumable, an unregistered SKU yields false here.
	 */
	public boolean isSubscription(String sku)
	{
		if (skuProductCaches.containsKey(sku))
		{
			final SkuProduct product = skuProductCaches.get(sku);
			if (product == null)
			{
				return true;
			}
			return product.IsSubscription();
		}
		return false;
	}

	public boolean isNonConsumablePurchased(String sku)
	{
		if (!isConsumable(sku))
		{
			Purchase purchase = findPurchaseDetailWithSkuFirstOrDefault(sku);
			if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
			{
				return true;
			}
		}
		return false;
	}

	public void update(Purchase p)
	{
		synchronized (mLock)
		{
			if (p == null) return;

			// With 33 cached entries the map is emptied before the new put, which leaves 1, so it
			// never holds more than 33.
			if (purchaseCaches.size() > 32)
			{
				purchaseCaches.clear();
			}
			purchaseCaches.put(p.getPurchaseToken(), p);
			dbOperator.updatePurchaseResult(p);

			// save order state
			if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
					&& p.isAcknowledged())
			{
				// Acknowledged purchases map to OWNED (3) and unacknowledged ones to PURCHASED
				// (1); setOrderState never lowers a stored state, so a later ZERO report keeps an
				// earlier OWNED.
				dbOperator.setOrderState(p.getPurchaseToken(),
						InventoryDBOperator.ORDER_STATE.OWNED,
						p.getPurchaseTime());
			}
			else if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
					&& !p.isAcknowledged())
			{
				dbOperator.setOrderState(p.getPurchaseToken(),
						InventoryDBOperator.ORDER_STATE.PURCHASED,
						p.getPurchaseTime());
			}
			else
			{
				dbOperator.setOrderState(p.getPurchaseToken(),
						InventoryDBOperator.ORDER_STATE.ZERO,
						p.getPurchaseTime());
			}
		}
	}

	public void updateSubscriptions(List<Purchase> subscriptioins)
	{
		synchronized (mLock)
		{
			if (subscriptioins == null)
			{
				return;
			}
			List<SkuDetails> subDetails = getAllDetails();
			Map<String, SkuDetails> subDetailMap = new HashMap<>();
			Map<String, Purchase> verify = new HashMap<>();
			for (Purchase p : subscriptioins)
			{
				// If the list holds two purchases for one SKU, the later one replaces the earlier
				// one in verify.
				if (p != null)
					verify.put(p.getSku(), p);
			}
			// Only SUBS entries from the detail cache are written, so a purchase whose SKU has no
			// cached detail is ignored.
			for (SkuDetails detail : subDetails)
			{
				if (detail.getType().equals(BillingClient.SkuType.SUBS))
				{
					subDetailMap.put(detail.getSku(), detail);

					// subscriptions without a current purchase are stored as expired
					if (verify.containsKey(detail.getSku()))
					{
						Purchase p = verify.get(detail.getSku());
						if (p != null)
						{
							// Auto-renewing purchases are stored as ACTIVATED and the others as
							// WILL_CLOSED, both with an expiry time of 0.
							dbOperator.setSubscriptionState(detail.getSku(),
									p.getPurchaseToken(),
									p.isAutoRenewing()
											? InventoryDBOperator.SUBSCRIPTION_STATE.ACTIVATED
											: InventoryDBOperator.SUBSCRIPTION_STATE.WILL_CLOSED,
									0, p.getPurchaseTime(), p.isAutoRenewing());
						}
					}
					else
					{
						// The token "0" and zero times mark the row, and an existing row for the
						// SKU is overwritten.
						dbOperator.setSubscriptionState(detail.getSku(), "0",
								InventoryDBOperator.SUBSCRIPTION_STATE.EXPIRED,
								0, 0, false);
					}
				}
			}
		}
	}

	public String[] findMissingOrders()
	{
		return dbOperator.findMissingOrders();
	}

	public String[] findOwnedOrders()
	{
		return dbOperator.findOwnedOrders();
	}

	public void updateOrderToken(String token, int state, long timeMillisec)
	{
		synchronized (mLock)
		{
			dbOperator.setOrderState(token, state, timeMillisec);
		}
	}

	public Purchase findPurchaseDetail(String token)
	{
		if (purchaseCaches.containsKey(token))
		{
			return purchaseCaches.get(token);
		}
		else
		{
			return dbOperator.findPurchaseDetailByToken(token);
		}
	}

	public Purchase findPurchaseDetailWithSkuFirstOrDefault(String sku)
	{
		// find in cache
		Purchase detail = null;
		// The concurrent map does not iterate in insertion order, so with several cached purchases
		// for one SKU any one of them may be returned.
		for (Purchase p : purchaseCaches.values())
		{
			if (p.getSku().equals(sku))
			{
				detail = p;
				break;
			}
		}
		if (detail == null)
		{
			// find in DataBase
			List<Purchase> purchaseDetails = dbOperator
					.findPurchaseDetailBySku(sku);
			if (purchaseDetails != null && purchaseDetails.size() > 0)
			{
				detail = purchaseDetails.get(0);
			}
		}
		return detail;
	}

	public void update(List<SkuDetails> details)
	{
		synchronized (mLock)
		{
			for (SkuDetails detail : details)
			{
				if (detail != null)
				{
					detailCaches.put(detail.getSku(), detail);
				}
			}
		}
	}

	public SkuDetails getSkuDetail(String sku)
	{
		if (detailCaches.containsKey(sku))
		{
			return detailCaches.get(sku);
		}
		return null;
	}

	public List<SkuSubscriptionBean> findSkuSubscriptionDetails()
	{
		List<SkuDetails> allDetails = getAllDetails();

		List<SkuSubscriptionBean> details = new ArrayList<>();
		for (SkuDetails skuDetail : allDetails)
		{
			// Non-subscription details are skipped, and SUBS products with no stored row are left
			// out of the result.
			if (skuDetail.getType().equals(BillingClient.SkuType.SUBS))
			{
				SkuSubscriptionBean bean = dbOperator
						.findSubscriptionDetailBySku(skuDetail.getSku());
				if (bean != null)
				{
					details.add(bean);
				}
			}
		}

		return details;
	}

}
