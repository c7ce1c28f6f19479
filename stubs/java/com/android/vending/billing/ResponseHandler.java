// Stand-in for the Android Market in-app billing service (plain stand-in): delivers the market's answers
// to the single registered PurchaseObserver, on the observer's handler.
package com.android.vending.billing;

import android.content.Context;
import android.util.Log;

import com.android.vending.billing.BillingService.RequestPurchase;
import com.android.vending.billing.BillingService.RestoreTransactions;
import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.Consts.ResponseCode;

public class ResponseHandler {
	private static final String TAG = "Market";
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	private static synchronized PurchaseObserver observer() {
		return sPurchaseObserver;
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postBillingSupported(supported);
		}
	}

	public static void responseCodeReceived(Context context, RequestPurchase request, ResponseCode responseCode) {
		Log.d(TAG, "requestPurchase response(" + request.mProductId + ") -> " + responseCode);
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context, RestoreTransactions request, ResponseCode responseCode) {
		Log.d(TAG, "restoreTransactions response -> " + responseCode);
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postRestoreTransactionsResponse(request, responseCode);
		}
	}

	/**
	 * The market's purchase-state notification: records the state in the device's PurchaseDatabase
	 * and in the market's record of what the user holds, then tells the observer.
	 */
	public static void purchaseResponse(Context context, PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload) {
		Log.d(TAG, "purchaseResponse(" + productId + ", " + orderId + ") -> " + purchaseState);
		PurchaseDatabase db = new PurchaseDatabase(context);
		try {
			db.updatePurchase(productId, purchaseState);
		} finally {
			db.close();
		}
		BillingService.record(productId, new BillingService.Held(purchaseState, orderId, purchaseTime, developerPayload));
		PurchaseObserver observer = observer();
		if (observer != null) {
			// The quantity is always 1 in this stub, and the database update runs on the caller's
			// thread. The Android Market billing sample's ResponseHandler does this work on a new
			// thread and passes the count that updatePurchase returns.
			observer.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
		}
	}
}
