// Stand-in for Amazon's In-App Purchasing client (v1, com.amazon.inapp.purchasing): PurchasingManager
// takes the app's requests to the stand-in Appstore (Store) and delivers each answer to the registered
// observer later, on the main looper. Registering null detaches the observer; answers then go nowhere.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;
import java.util.UUID;

/**
 * Each initiate call takes its answer from Store at once and posts it to the main looper, where it
 * goes to whichever observer is registered when it runs; no Appstore or SDK tester is involved.
 */
public final class PurchasingManager
{
	private static final String TAG = "PurchasingManager";

	private static BasePurchasingObserver registeredObserver;

	private PurchasingManager()
	{
	}

	private interface Answer
	{
		void deliverTo(BasePurchasingObserver observer);
	}

	private static void post(final Answer answer)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			BasePurchasingObserver observer = registeredObserver;
			if (observer == null)
			{
				Log.d(TAG, "no observer registered: answer dropped");
				return;
			}
			answer.deliverTo(observer);
		});
	}

	public static void registerObserver(BasePurchasingObserver observer)
	{
		Log.d(TAG, "registerObserver(" + observer + ")");
		registeredObserver = observer;
		if (observer != null)
		{
			// Always reports sandbox mode, unlike the real client, which reports true only when
			// run against the SDK tester.
			post(o -> o.onSdkAvailable(true));
		}
	}

	public static String initiateGetUserIdRequest()
	{
		String requestId = UUID.randomUUID().toString();
		Log.d(TAG, "initiateGetUserIdRequest() -> " + requestId);
		final GetUserIdResponse response = Store.getUserId();
		post(o -> o.onGetUserIdResponse(response));
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		String requestId = UUID.randomUUID().toString();
		Log.d(TAG, "initiatePurchaseUpdatesRequest() -> " + requestId);
		final PurchaseUpdatesResponse response = Store.purchaseUpdates();
		post(o -> o.onPurchaseUpdatesResponse(response));
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		String requestId = UUID.randomUUID().toString();
		Log.d(TAG, "initiateItemDataRequest(" + skus + ") -> " + requestId);
		final ItemDataResponse response = Store.itemData(skus);
		post(o -> o.onItemDataResponse(response));
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku)
	{
		String requestId = UUID.randomUUID().toString();
		Log.d(TAG, "initiatePurchaseRequest(" + sku + ") -> " + requestId);
		final PurchaseResponse response = Store.purchase(requestId, sku);
		post(o -> o.onPurchaseResponse(response));
		return requestId;
	}
}
