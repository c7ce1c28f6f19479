// Stand-in for the Android Market in-app billing service (plain stand-in): the market answers from its own
// record of what the user holds, which only purchaseResponse (a test's own call) fills; unpaid otherwise.
package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.Consts.ResponseCode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain class rather than a bound Android service: each request logs, posts its answer straight
 * to ResponseHandler on the main looper, and returns true, with no signed data or notification ids
 * to verify or confirm.
 */
public class BillingService {
	private static final String TAG = "Market";

	/** What the market holds for one product. */
	static class Held {
		final PurchaseState state;
		final String orderId;
		final long purchaseTime;
		final String developerPayload;

		Held(PurchaseState state, String orderId, long purchaseTime, String developerPayload) {
			this.state = state;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}

	/** The market's record of what the user holds: product id -> last notified state. */
	private static final Map<String, Held> sHeld = new LinkedHashMap<String, Held>();

	static synchronized void record(String productId, Held held) {
		sHeld.put(productId, held);
	}

	private static synchronized Held held(String productId) {
		return sHeld.get(productId);
	}

	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}

	private final Handler mMarket = new Handler(Looper.getMainLooper());
	private Context mContext;

	public BillingService() {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		Log.d(TAG, "checkBillingSupported() -> true");
		// Billing is always reported supported, whereas the Market can report it unavailable.
		mMarket.post(() -> ResponseHandler.checkBillingSupportedResponse(true));
		return true;
	}

	public boolean requestPurchase(final String productId, String developerPayload) {
		final Context context = mContext;
		final RequestPurchase request = new RequestPurchase(productId, developerPayload);
		final Held held = held(productId);
		// Instead of the Market's checkout page, a product with no PURCHASED record is answered
		// RESULT_USER_CANCELED straight away.
		if (held != null && held.state == PurchaseState.PURCHASED) {
			Log.d(TAG, "requestPurchase(" + productId + ") -> RESULT_OK");
			mMarket.post(() -> {
				ResponseHandler.responseCodeReceived(context, request, ResponseCode.RESULT_OK);
				ResponseHandler.purchaseResponse(context, PurchaseState.PURCHASED, productId,
						held.orderId, held.purchaseTime, held.developerPayload);
			});
		} else {
			Log.d(TAG, "requestPurchase(" + productId + ") -> RESULT_USER_CANCELED");
			mMarket.post(() -> ResponseHandler.responseCodeReceived(context, request, ResponseCode.RESULT_USER_CANCELED));
		}
		return true;
	}

	public boolean restoreTransactions() {
		final Context context = mContext;
		final Map<String, Held> held;
		synchronized (BillingService.class) {
			held = new LinkedHashMap<String, Held>(sHeld);
		}
		Log.d(TAG, "restoreTransactions() -> " + held.size() + " held");
		mMarket.post(() -> {
			for (Map.Entry<String, Held> entry : held.entrySet()) {
				Held h = entry.getValue();
				ResponseHandler.purchaseResponse(context, h.state, entry.getKey(), h.orderId, h.purchaseTime, h.developerPayload);
			}
			ResponseHandler.responseCodeReceived(context, new RestoreTransactions(), ResponseCode.RESULT_OK);
		});
		return true;
	}

	public void unbind() {
		// Only logs, since there is no service connection to release.
		Log.d(TAG, "unbind()");
	}
}
