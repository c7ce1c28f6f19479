// Stand-in for the Android Market in-app billing service (plain stand-in): the purchase database kept on the device,
// a SQLite table of product id -> purchase state ordinal.
package com.android.vending.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.vending.billing.Consts.PurchaseState;

/**
 * Keeps only the last state of each product, as its ordinal, in one table, where the billing
 * sample's database keeps an order history and a table of purchased quantities.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	private static final String PRODUCT_ID_COL = "_id";
	private static final String STATE_COL = "state";

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/** The stored state ordinal of productId, or -1 when none is stored. */
	public int getPurchaseState(String productId) {
		Cursor cursor = mDb.query(PURCHASED_ITEMS_TABLE_NAME, new String[] { STATE_COL },
				PRODUCT_ID_COL + "=?", new String[] { productId }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	public void updatePurchase(String productId, PurchaseState state) {
		ContentValues values = new ContentValues();
		values.put(PRODUCT_ID_COL, productId);
		values.put(STATE_COL, state.ordinal());
		mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + " (" + PRODUCT_ID_COL
					+ " TEXT PRIMARY KEY, " + STATE_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
