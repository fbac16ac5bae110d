/*
 * Stores purchases, order states and subscription states for SkuInventory in a SQLite file under
 * the app's files directory. The constructor opens the database at once through access. onCreate
 * makes three tables: purchases keyed by token with the raw JSON and signature, states holding an
 * integer order state and a millisecond date per token, and subscriptions holding one row per SKU.
 * Each write method looks for an existing row by token or SKU and then updates or inserts, which
 * keeps one row per key without a unique constraint. If opening failed, mDB stays null and
 * hasPermission false, and each method returns null, an empty list, false or nothing.
 */
package com.brineria.android.billinghelper.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InventoryDBOperator extends SQLiteOpenHelper
{
	private static final int DEFAULT_VERSION = 1;
	private static final String DEFAULT_NAME = "_gpc_inventory.db";

	// Purchase objects
	public static final String TABLE_PURCHASES_DETAIL = "purchases";

	// Subscription objects
	public static final String TABLE_SUBSCRIPTIONS = "subscriptions";

	// payment token with states
	public static final String TABLE_PENDING_STATES = "states";

	/**
	 * Set only by access; every method below checks it together with mDB before touching the
	 * database.
	 */
	private boolean hasPermission = false;
	private boolean isInitialized = false;
	private SQLiteDatabase mDB;

	public InventoryDBOperator(Activity activity)
	{
		super(activity, activity.getFilesDir().getPath() + "/" + DEFAULT_NAME,
				null, DEFAULT_VERSION, null);
		// getWritableDatabase, reached through access, creates the file and runs onCreate the
		// first time, so the tables exist before any other method runs unless opening failed.
		access();
	}

	private void access()
	{
		if (isInitialized)
			return;
		try
		{
			this.mDB = getWritableDatabase();
			isInitialized = true;
			hasPermission = true;
		}
		catch (Exception e)
		{
			// A failure is only logged and leaves isInitialized false, so another call to access
			// would try again.
			e.printStackTrace();
			hasPermission = false;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Because these columns are NOT NULL, a purchase whose token, SKU, JSON or signature is
		// null fails to insert.
		String sql = String.format(
				"CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL); ",
				TABLE_PURCHASES_DETAIL, PURCHASE_OBJECTS.TOKEN,
				PURCHASE_OBJECTS.SKU, PURCHASE_OBJECTS.JSON_STRING,
				PURCHASE_OBJECTS.SIGNATURE);
		db.execSQL(sql);

		// State and date are kept as integers so findMissingOrders can compare them numerically
		// against OWNED and a millisecond cutoff.
		sql = String.format(
				"CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [%s] VARCHAR NOT NULL , [%s] INTEGER ,[%s] INTEGER);",
				TABLE_PENDING_STATES, ORDER_OBJECTS.TOKEN, ORDER_OBJECTS.STATE,
				ORDER_OBJECTS.DATE);
		db.execSQL(sql);

		sql = String.format(
				"CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [%s] VARCHAR NOT NULL , [%s] VARCHAR NOT NULL , [%s] INTEGER ,[%s] INTEGER ,[%s] INTEGER ,[%s] INTEGER);",
				TABLE_SUBSCRIPTIONS, SUBSCRIPTION_OBJECTS.SKU,
				SUBSCRIPTION_OBJECTS.TOKEN, SUBSCRIPTION_OBJECTS.STATE,
				SUBSCRIPTION_OBJECTS.EXPIRYTIME,
				SUBSCRIPTION_OBJECTS.PURCHASETIME,
				SUBSCRIPTION_OBJECTS.AUTORENEWING);
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	public List<Purchase> findPurchaseDetailBySku(String sku)
	{
		List<Purchase> ret = new ArrayList<>();

		if (mDB == null)
			return ret;

		if (!hasPermission)
			return ret;

		try
		{
			Cursor cursor = this.mDB.query(TABLE_PURCHASES_DETAIL,
					new String[] { PURCHASE_OBJECTS.ID, PURCHASE_OBJECTS.TOKEN,
							PURCHASE_OBJECTS.SKU, PURCHASE_OBJECTS.JSON_STRING,
							PURCHASE_OBJECTS.SIGNATURE },
					PURCHASE_OBJECTS.SKU + "=?", new String[] { sku }, null,
					null, null);
			// Cursor indexes follow the projection: 3 is the JSON string and 4 the signature, and
			// each Purchase is rebuilt from these two.
			while (cursor.moveToNext())
			{
				ret.add(new Purchase(cursor.getString(3), cursor.getString(4)));
			}
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	public Purchase findPurchaseDetailByToken(String token)
	{
		if (mDB == null)
			return null;

		if (!hasPermission)
			return null;

		Purchase ret = null;
		Cursor cursor = this.mDB.query(TABLE_PURCHASES_DETAIL,
				new String[] { PURCHASE_OBJECTS.ID, PURCHASE_OBJECTS.TOKEN,
						PURCHASE_OBJECTS.SKU, PURCHASE_OBJECTS.JSON_STRING,
						PURCHASE_OBJECTS.SIGNATURE },
				PURCHASE_OBJECTS.TOKEN + "=?", new String[] { token }, null,
				null, null);
		try
		{
			// Only the first row for the token is used.
			if (cursor.moveToNext())
			{
				ret = new Purchase(cursor.getString(3), cursor.getString(4));
			}
		}
		catch (Exception e)
		{
		}

		cursor.close();
		return ret;
	}

	public SkuSubscriptionBean findSubscriptionDetailBySku(String sku)
	{
		if (mDB == null)
			return null;

		if (!hasPermission)
			return null;

		SkuSubscriptionBean bean = null;

		Cursor cursor = this.mDB.query(TABLE_SUBSCRIPTIONS,
				new String[] { SUBSCRIPTION_OBJECTS.ID, SUBSCRIPTION_OBJECTS.SKU,
						SUBSCRIPTION_OBJECTS.TOKEN, SUBSCRIPTION_OBJECTS.STATE,
						SUBSCRIPTION_OBJECTS.EXPIRYTIME,
						SUBSCRIPTION_OBJECTS.PURCHASETIME,
						SUBSCRIPTION_OBJECTS.AUTORENEWING },
				SUBSCRIPTION_OBJECTS.SKU + "=?", new String[] { sku }, null,
				null, null);
		try
		{
			if (cursor.moveToNext())
			{
				// Indexes follow the projection: 1 is the SKU and 6 the stored 0 or 1 flag, which
				// > 0 turns back into a boolean.
				bean = new SkuSubscriptionBean(cursor.getString(1),
						cursor.getString(2), cursor.getInt(3),
						cursor.getLong(4), cursor.getLong(5),
						cursor.getInt(6) > 0);
			}
			cursor.close();
		}
		catch (Exception e)
		{
		}

		return bean;
	}

	/**
	 * find orders which was purchased but not process yet in the last 3 days
	 */
	public String[] findMissingOrders()
	{
		try
		{
			if (mDB == null)
				return null;

			if (!hasPermission)
				return null;

			Date now = new Date();
			Calendar nowCal = Calendar.getInstance();
			nowCal.setTime(now);
			// Subtracting 3 from Calendar.DATE gives the same clock time three days earlier, in
			// epoch milliseconds, the same unit as the purchase times SkuInventory stores.
			nowCal.add(Calendar.DATE, -3);

			long before3Day = nowCal.getTime().getTime();

			// Selects tokens whose state is below OWNED (3), meaning ZERO or PURCHASED, dated at
			// or after the cutoff; a PURCHASED order dated four days ago is not returned.
			Cursor cursor = mDB.query(TABLE_PENDING_STATES,
					new String[] { ORDER_OBJECTS.ID, ORDER_OBJECTS.TOKEN,
							ORDER_OBJECTS.STATE, ORDER_OBJECTS.DATE },
					ORDER_OBJECTS.STATE + " < ? AND " + ORDER_OBJECTS.DATE
							+ ">=?",
					new String[] { Integer.toString(ORDER_STATE.OWNED),
							Long.toString(before3Day) },
					null, null, null);
			List<String> list = new ArrayList<>();
			while (cursor.moveToNext())
			{
				list.add(cursor.getString(1));
			}
			cursor.close();
			return list.toArray(new String[list.size()]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Any exception, including a failed query, yields null rather than an empty array.
		return null;
	}

	public String[] findOwnedOrders()
	{
		if (mDB == null)
			return null;

		if (!hasPermission)
			return null;

		// Returns tokens whose state is exactly OWNED, whatever their date; an empty table gives
		// an empty array.
		Cursor cursor = mDB.query(TABLE_PENDING_STATES,
				new String[] { ORDER_OBJECTS.ID, ORDER_OBJECTS.TOKEN,
						ORDER_OBJECTS.STATE, ORDER_OBJECTS.DATE },
				ORDER_OBJECTS.STATE + "=?",
				new String[] { Integer.toString(ORDER_STATE.OWNED) }, null,
				null, null);
		List<String> list = new ArrayList<>();
		while (cursor.moveToNext())
		{
			list.add(cursor.getString(1));
		}
		cursor.close();
		return list.toArray(new String[list.size()]);
	}

	public boolean isSubscriptionActivated(String sku)
	{
		if (mDB == null)
			return false;

		if (!hasPermission)
			return false;

		boolean ret = false;

		Cursor cursor = this.mDB.query(TABLE_SUBSCRIPTIONS,
				new String[] { SUBSCRIPTION_OBJECTS.ID, SUBSCRIPTION_OBJECTS.SKU,
						SUBSCRIPTION_OBJECTS.TOKEN, SUBSCRIPTION_OBJECTS.STATE,
						SUBSCRIPTION_OBJECTS.EXPIRYTIME,
						SUBSCRIPTION_OBJECTS.PURCHASETIME,
						SUBSCRIPTION_OBJECTS.AUTORENEWING },
				SUBSCRIPTION_OBJECTS.SKU + "=?", new String[] { sku }, null,
				null, null);
		// ACTIVATED, WILL_CLOSED and ON_HOLD count as active and EXPIRED (0) does not; an SKU with
		// no row gives false.
		if (cursor.moveToNext())
		{
			int state = cursor.getInt(3);
			ret = state == SUBSCRIPTION_STATE.ACTIVATED
					|| state == SUBSCRIPTION_STATE.ON_HOLD
					|| state == SUBSCRIPTION_STATE.WILL_CLOSED;
		}
		cursor.close();
		return ret;
	}

	public void setSubscriptionState(String sku, String token, int state,
			long expiryTime, long purchaseTime, boolean autoRenewing)
	{
		if (mDB == null)
			return;

		if (!hasPermission)
			return;

		Cursor cursor = this.mDB.query(TABLE_SUBSCRIPTIONS,
				new String[] { SUBSCRIPTION_OBJECTS.ID, SUBSCRIPTION_OBJECTS.SKU,
						SUBSCRIPTION_OBJECTS.TOKEN, SUBSCRIPTION_OBJECTS.STATE,
						SUBSCRIPTION_OBJECTS.EXPIRYTIME,
						SUBSCRIPTION_OBJECTS.PURCHASETIME,
						SUBSCRIPTION_OBJECTS.AUTORENEWING },
				SUBSCRIPTION_OBJECTS.SKU + "=?", new String[] { sku }, null,
				null, null);
		// The row is found by SKU alone, so a new token for the same SKU replaces the old row's
		// token instead of adding a second row.
		boolean exists = cursor.moveToNext();

		ContentValues cv = new ContentValues();
		cv.put(SUBSCRIPTION_OBJECTS.SKU, sku);
		cv.put(SUBSCRIPTION_OBJECTS.TOKEN, token);
		cv.put(SUBSCRIPTION_OBJECTS.STATE, state);
		cv.put(SUBSCRIPTION_OBJECTS.EXPIRYTIME, expiryTime);
		cv.put(SUBSCRIPTION_OBJECTS.PURCHASETIME, purchaseTime);
		// The flag is stored as 1 or 0 in an INTEGER column.
		cv.put(SUBSCRIPTION_OBJECTS.AUTORENEWING, autoRenewing ? 1 : 0);

		cursor.close();
		if (exists)
		{
			mDB.update(TABLE_SUBSCRIPTIONS, cv, SUBSCRIPTION_OBJECTS.SKU + "=?",
					new String[] { sku });
		}
		else
		{
			mDB.insert(TABLE_SUBSCRIPTIONS, null, cv);
		}
	}

	public void setOrderState(String token, int state, long timeMillisec)
	{
		if (mDB == null)
			return;

		if (!hasPermission)
			return;

		Cursor cursor = this.mDB.query(TABLE_PENDING_STATES,
				new String[] { ORDER_OBJECTS.ID, ORDER_OBJECTS.TOKEN,
						ORDER_OBJECTS.STATE, ORDER_OBJECTS.DATE },
				ORDER_OBJECTS.TOKEN + "=?", new String[] { token }, null, null,
				null);
		boolean exists = cursor.moveToNext();
		int curState = -1;
		if (exists)
		{
			curState = cursor.getInt(2);
		}
		// Stored states only rise: with OWNED (3) stored, a request for ZERO (0) keeps 3 while the
		// date is still replaced by timeMillisec; a new token starts from -1, so any state is
		// accepted.
		if (state < curState)
		{
			state = curState;
		}
		ContentValues cv = new ContentValues();
		cv.put(ORDER_OBJECTS.TOKEN, token);
		cv.put(ORDER_OBJECTS.STATE, state);
		cv.put(ORDER_OBJECTS.DATE, timeMillisec);
		cursor.close();
		if (exists)
		{
			mDB.update(TABLE_PENDING_STATES, cv,
					ORDER_OBJECTS.TOKEN + "=?", new String[] { token });
		}
		else
		{
			mDB.insert(TABLE_PENDING_STATES, null, cv);
		}
	}

	public void updatePurchaseResult(Purchase purchase)
	{
		if (mDB == null)
			return;

		if (!hasPermission)
			return;

		String sku = purchase.getSku();

		String token = purchase.getPurchaseToken();
		String json = purchase.getOriginalJson();
		String signature = purchase.getSignature();

		ContentValues cv = new ContentValues();
		cv.put(PURCHASE_OBJECTS.TOKEN, token);
		cv.put(PURCHASE_OBJECTS.SKU, sku);
		cv.put(PURCHASE_OBJECTS.JSON_STRING, json);
		cv.put(PURCHASE_OBJECTS.SIGNATURE, signature);
		Cursor cursor = this.mDB.query(TABLE_PURCHASES_DETAIL,
				new String[] { PURCHASE_OBJECTS.ID, PURCHASE_OBJECTS.TOKEN },
				PURCHASE_OBJECTS.TOKEN + "=?", new String[] { token }, null,
				null, null);
		boolean exists = cursor.moveToNext();
		// replace into table
		cursor.close();
		// Rows are keyed by token, so a second report of the same purchase overwrites its SKU,
		// JSON and signature.
		if (exists)
		{
			mDB.update(TABLE_PURCHASES_DETAIL, cv,
					PURCHASE_OBJECTS.TOKEN + "=?", new String[] { token });
		}
		else
		{
			mDB.insert(TABLE_PURCHASES_DETAIL, null, cv);
		}
	}

	public static final class PURCHASE_OBJECTS
	{
		public static final String ID = "_id";
		public static final String TOKEN = "token";
		public static final String SKU = "sku";
		public static final String JSON_STRING = "json";
		public static final String SIGNATURE = "signature";
	}

	public static final class ORDER_OBJECTS
	{
		public static final String ID = "_id";
		public static final String TOKEN = "token";
		public static final String STATE = "state";
		public static final String DATE = "date";
	}

	/**
	 * The values are ordered so that setOrderState can keep the larger one and findMissingOrders
	 * can select states below OWNED.
	 */
	public static final class ORDER_STATE
	{
		public static final int ZERO = 0;
		public static final int PURCHASED = 1;
		public static final int OWNED = 3;
	}

	public static final class SUBSCRIPTION_OBJECTS
	{
		public static final String ID = "_id";
		public static final String TOKEN = "token";
		public static final String SKU = "sku";
		public static final String STATE = "state";
		public static final String EXPIRYTIME = "expiry_time";
		public static final String PURCHASETIME = "purchase_time";
		public static final String AUTORENEWING = "auto_renewing";
	}

	/**
	 * Integers stored in the subscriptions state column and compared by isSubscriptionActivated.
	 */
	public static final class SUBSCRIPTION_STATE
	{
		public static final int EXPIRED = 0;
		public static final int ACTIVATED = 1;
		public static final int WILL_CLOSED = 2;
		public static final int ON_HOLD = 3;
	}

}
