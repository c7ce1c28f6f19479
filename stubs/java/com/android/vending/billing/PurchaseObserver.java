// Stand-in for the Android Market in-app billing service (plain stand-in): the observer an app registers
// with ResponseHandler; each answer reaches it on its own handler.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;

import com.android.vending.billing.BillingService.RequestPurchase;
import com.android.vending.billing.BillingService.RestoreTransactions;
import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.Consts.ResponseCode;

/**
 * Unlike the billing sample's observer, it has no method to open the Market's buy page, so the
 * activity it holds plays no part here.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		mHandler.post(() -> onBillingSupported(supported));
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(() -> onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload));
	}

	void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
		mHandler.post(() -> onRequestPurchaseResponse(request, responseCode));
	}

	void postRestoreTransactionsResponse(final RestoreTransactions request, final ResponseCode responseCode) {
		mHandler.post(() -> onRestoreTransactionsResponse(request, responseCode));
	}
}
