/*
 * Keeps a local SQLite table of game orders looked up by cp_order. notifyRawOrder writes or
 * overwrites the purchase data of an order, notifyMissingOrderComplete sets its state to COMPLETE,
 * and findOrderDetailInfoByCpOrder reads back the channel transaction number and product id. All
 * three share the one writable handle opened in the constructor.
 */
package com.brineria.gameworks_payment_java.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the order SQLite file: one row per game order (cp_order) with the channel's purchase, and
 * its state, raw until the game reports the order complete.
 */
public class OrderDBOperator extends SQLiteOpenHelper
{
	private static final int DEFAULT_VERSION = 1;
	private static final String DEFAULT_NAME = "_gw_orders.db";

	public static final String TABLE_ORDERS = "orders";

	private SQLiteDatabase mDB;

	public OrderDBOperator(Activity activity)
	{
		// The database file lives under getFilesDir(); getWritableDatabase() opens it at once,
		// which runs onCreate when the file is new.
		super(activity, activity.getFilesDir().getPath() + "/" + DEFAULT_NAME,
				null, DEFAULT_VERSION, null);
		this.mDB = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Arguments must follow the placeholders in order: the third column, cp_order, is the only
		// NOT NULL one, and state defaults to ORDER_STATE.RAW, 0.
		db.execSQL(String.format(
				"CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [%s] VARCHAR, [%s] VARCHAR, [%s] VARCHAR NOT NULL, [%s] VARCHAR, [%s] VARCHAR, [%s] VARCHAR, [%s] VARCHAR, [%s] VARCHAR, [%s] VARCHAR, [%s] INTEGER DEFAULT %d);",
				TABLE_ORDERS, ORDER_OBJECTS.CHANNEL, ORDER_OBJECTS.PRODUCT_ID,
				ORDER_OBJECTS.CP_ORDER, ORDER_OBJECTS.PRICE,
				ORDER_OBJECTS.CURRENCY, ORDER_OBJECTS.CHANNEL_TRANS_NO,
				ORDER_OBJECTS.SKU, ORDER_OBJECTS.JSON_STRING,
				ORDER_OBJECTS.SIGNATURE, ORDER_OBJECTS.STATE, ORDER_STATE.RAW));
	}

	/**
	 * SQLiteOpenHelper calls this only when DEFAULT_VERSION rises above the version stored in the
	 * file; at 1 it is not reached.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	/**
	 * Stores the order as raw. An order already stored keeps its row and its state.
	 */
	public void notifyRawOrder(String channel, String productId, String cpOrder,
			String price, String currency, String channelTransNo, String sku,
			String json, String signature)
	{
		// state is left out of the values, so an insert takes the column default RAW and an update
		// leaves the stored state as it was.
		ContentValues cv = new ContentValues();
		cv.put(ORDER_OBJECTS.CHANNEL, channel);
		cv.put(ORDER_OBJECTS.PRODUCT_ID, productId);
		cv.put(ORDER_OBJECTS.CP_ORDER, cpOrder);
		cv.put(ORDER_OBJECTS.PRICE, price);
		cv.put(ORDER_OBJECTS.CURRENCY, currency);
		cv.put(ORDER_OBJECTS.CHANNEL_TRANS_NO, channelTransNo);
		cv.put(ORDER_OBJECTS.SKU, sku);
		cv.put(ORDER_OBJECTS.JSON_STRING, json);
		cv.put(ORDER_OBJECTS.SIGNATURE, signature);
		// The schema has no UNIQUE on cp_order, so trying the update first is what keeps one row
		// per order: the first call for A updates 0 rows and inserts, and a second call updates
		// that row.
		if (mDB.update(TABLE_ORDERS, cv, ORDER_OBJECTS.CP_ORDER + "=?",
				new String[] { cpOrder }) == 0)
		{
			mDB.insert(TABLE_ORDERS, null, cv);
		}
	}

	public DBOrderDetailInfo findOrderDetailInfoByCpOrder(String cpOrder)
	{
		DBOrderDetailInfo info = null;
		Cursor cursor = mDB.query(TABLE_ORDERS,
				new String[] { ORDER_OBJECTS.CHANNEL_TRANS_NO,
						ORDER_OBJECTS.PRODUCT_ID },
				ORDER_OBJECTS.CP_ORDER + "=?", new String[] { cpOrder }, null,
				null, null);
		// Only the first matching row is read; indexes 0 and 1 follow the projection order, and no
		// match returns null.
		if (cursor.moveToNext())
		{
			info = new DBOrderDetailInfo();
			info.ChannelTransNo = cursor.getString(0);
			info.ProductId = cursor.getString(1);
		}
		cursor.close();
		return info;
	}

	public void notifyMissingOrderComplete(String cpOrder)
	{
		ContentValues cv = new ContentValues();
		cv.put(ORDER_OBJECTS.STATE, ORDER_STATE.COMPLETE);
		// An unknown cpOrder matches no row and changes nothing, without an error.
		mDB.update(TABLE_ORDERS, cv, ORDER_OBJECTS.CP_ORDER + "=?",
				new String[] { cpOrder });
	}

	public static final class ORDER_OBJECTS
	{
		public static final String CHANNEL = "channel";
		public static final String PRODUCT_ID = "product_id";
		public static final String CP_ORDER = "cp_order";
		public static final String PRICE = "price";
		public static final String CURRENCY = "currency";
		public static final String CHANNEL_TRANS_NO = "channel_trans_no";
		public static final String SKU = "sku";
		public static final String JSON_STRING = "json";
		public static final String SIGNATURE = "signature";
		public static final String STATE = "state";
	}

	public static final class ORDER_STATE
	{
		public static final int RAW = 0;
		public static final int COMPLETE = 1;
	}
}
