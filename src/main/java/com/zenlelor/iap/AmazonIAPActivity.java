/*
 * Connects the Amazon Appstore purchasing SDK to IAPManager for a CTC activity. Requests go out
 * through PurchasingManager, and their answers come back later to the inner observer, which turns
 * them into IAPManager calls for the skus in IAPManager.getIAPList. A successful user-id answer
 * starts a purchase-updates request from the beginning, and that answer reports owned and refunded
 * items. getPricingInfo asks for item data to fill in prices. mPurchaseRequests, locked on itself,
 * carries the sku of each purchase from its request to its answer.
 */
package com.zenlelor.iap;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.GetUserIdResponse.GetUserIdRequestStatus;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.syravan.pmk3D.CTC;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AmazonIAPActivity {

	private static final String TAG = "AmazonIAPActivity";
	CTC mainActivity;
	AmazonPurchasingObserver mPurchasingObserver;
	// purchase request id -> sku asked for
	Map<String, String> mPurchaseRequests = new HashMap<String, String>();

	public AmazonIAPActivity(CTC activity)
	{
		Log.d(TAG, "[AmazonIAPActivity] AmazonIAPActivity()");
		// mainActivity must be set before the observer is built, because the observer's
		// constructor passes it to BasePurchasingObserver.
		mainActivity = activity;
		mPurchasingObserver = new AmazonPurchasingObserver();
		PurchasingManager.registerObserver(mPurchasingObserver);
	}

	public void RegisterObserver() {
		PurchasingManager.registerObserver(mPurchasingObserver);
	}

	public void UnregisterObserver() {
		// Registering null takes the observer off; RegisterObserver puts the same one back.
		PurchasingManager.registerObserver(null);
	}

	public void InitiateGetUserIdRequest()
	{
		Log.d(TAG, "InitiateGetUserIdRequest()");
		PurchasingManager.initiateGetUserIdRequest();
	}

	public void checkProductsState()
	{
		Log.d(TAG, "checkProductsState()");
		// Offset.BEGINNING asks for the whole purchase history, not only the changes since an
		// earlier request.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	public void getPricingInfo()
	{
		// The set drops repeated skus and keeps the list order.
		Set<String> skus = new LinkedHashSet<String>(Arrays.asList(IAPManager.getIAPList()));
		Log.d(TAG, "getPricingInfo() : skus = " + skus);
		PurchasingManager.initiateItemDataRequest(skus);
	}

	public void MakeRequestPurchase(String sku)
	{
		Log.d(TAG, "[BILLING] >>>>> AmazonIAPActivity::MakeRequestPurchase() : sku = " + sku);
		// the answer may come on the main thread before this one records the request
		synchronized (mPurchaseRequests) {
			// The returned request id is the key onPurchaseResponse looks up to find the sku.
			mPurchaseRequests.put(PurchasingManager.initiatePurchaseRequest(sku), sku);
		}
	}

	/**
	 * A {@link BasePurchasingObserver} gets the answers of the Amazon Appstore and forwards
	 * them to IAPManager.
	 */
	private class AmazonPurchasingObserver extends BasePurchasingObserver {
		public AmazonPurchasingObserver() {
			super(AmazonIAPActivity.this.mainActivity);
			Log.d(TAG, "AmazonPurchasingObserver creation");
		}

		@Override
		public void onSdkAvailable(boolean isSandboxMode) {
			Log.d(TAG, "onSdkAvailable() isSandboxMode: " + isSandboxMode);
		}

		@Override
		public void onGetUserIdResponse(GetUserIdResponse response) {
			Log.d(TAG, "onGetUserIdResponse(): " + response.getUserIdRequestStatus());
			if (response.getUserIdRequestStatus() == GetUserIdRequestStatus.SUCCESSFUL) {
				Log.d(TAG, "userId = " + response.getUserId());
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			} else {
				Log.d(TAG, "getting the user failed");
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
			Log.d(TAG, "onPurchaseUpdatesResponse(): " + response.getPurchaseUpdatesRequestStatus());
			// On failure nothing is reported, so IAPManager keeps the states it had.
			if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesRequestStatus.SUCCESSFUL) {
				Log.d(TAG, "purchase updates failed");
				return;
			}
			Set<String> bought = new LinkedHashSet<String>();
			for (Receipt receipt : response.getReceipts()) {
				bought.add(receipt.getSku());
			}
			Set<String> revoked = response.getRevokedSkus();
			String[] buyProducts = IAPManager.getIAPList();
			for (int i = 0;i < buyProducts.length;i++)
			{
				// Revoked is checked first, so a sku that is both bought and revoked is reported
				// as refunded. Skus outside getIAPList are ignored, and listed skus in neither set
				// get no call.
				if (revoked.contains(buyProducts[i])) {
					Log.d(TAG, "!!!!!!! REVOKED : " + buyProducts[i]);
					IAPManager.PurchaseResponse(buyProducts[i], IAPManager.CBPURCHASE_REFUNDED);
				} else if (bought.contains(buyProducts[i])) {
					Log.d(TAG, "!!!!!!! PURCHASED : " + buyProducts[i]);
					IAPManager.PurchaseResponse(buyProducts[i], IAPManager.CBPURCHASE_PURCHASED);
				}
			}
		}

		@Override
		public void onItemDataResponse(ItemDataResponse response) {
			Log.d(TAG, "onItemDataResponse(): " + response.getItemDataRequestStatus());
			// Only FAILED counts as an error here; every other status goes on to the per-sku
			// check.
			if (response.getItemDataRequestStatus() == ItemDataRequestStatus.FAILED) {
				IAPManager.callIAPWithNetworkError();
				return;
			}
			Map<String, Item> items = response.getItemData();
			String[] buyProducts = IAPManager.getIAPList();
			String[] prices = new String[buyProducts.length];
			for (int i = 0;i < buyProducts.length;i++)
			{
				Item item = items.get(buyProducts[i]);
				// One missing sku drops the whole answer. For example, with three listed skus and
				// the second absent, the error is reported and no price reaches IAPManager.
				if (item == null) {
					Log.d(TAG, "unavailable sku : " + buyProducts[i]);
					IAPManager.callIAPWithNetworkError();
					return;
				}
				Log.d(TAG, buyProducts[i] + " : " + item.getTitle() + " : " + item.getPrice());
				prices[i] = item.getPrice();
			}
			// prices[i] lines up with getIAPList()[i], and the description is passed as null.
			IAPManager.setIAPPricesAndApplicationDesc(prices, null);
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			String sku;
			synchronized (mPurchaseRequests) {
				// Removing the entry keeps the map from growing. sku is null when this request id
				// was never recorded.
				sku = mPurchaseRequests.remove(response.getRequestId());
			}
			PurchaseRequestStatus status = response.getPurchaseRequestStatus();
			Log.d(TAG, "onPurchaseResponse(): " + sku + ": " + status);
			if (status == PurchaseRequestStatus.SUCCESSFUL) {
				Log.d(TAG, "!!!!!!! PURCHASED");
				// A success takes its sku from the receipt, while the other two cases use the sku
				// stored with the request.
				IAPManager.PurchaseResponse(response.getReceipt().getSku(), IAPManager.CBPURCHASE_PURCHASED);
			} else if (status == PurchaseRequestStatus.ALREADY_ENTITLED) {
				Log.d(TAG, "already entitled");
				IAPManager.PurchaseResponse(sku, IAPManager.CBPURCHASE_PURCHASED);
			} else {
				Log.d(TAG, "purchase failed");
				IAPManager.PurchaseResponse(sku, IAPManager.CBPURCHASE_FAILED);
			}
		}
	}
}
