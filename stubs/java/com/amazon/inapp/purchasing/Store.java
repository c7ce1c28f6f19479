// Stand-in for Amazon's In-App Purchasing client (v1, com.amazon.inapp.purchasing): the Appstore behind
// PurchasingManager. It answers unpaid: a sku is bought only once a test's own call records a payment
// for it, and it sells only the items a test puts in its catalogue. Only tests call its public methods.
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Store
{
	private static final String USER_ID = "user-1";

	private static final Map<String, Item> catalogue = new HashMap<String, Item>();
	private static final Set<String> payments = new LinkedHashSet<String>();
	private static final Set<String> revoked = new LinkedHashSet<String>();

	private Store()
	{
	}

	/** Puts sku in the catalogue with its price and title. */
	public static synchronized void setItem(String sku, String price, String title)
	{
		catalogue.put(sku, new Item(price, title));
	}

	/** Records that the user paid for sku: from now on its purchase succeeds and its receipt is listed. */
	public static synchronized void recordPayment(String sku)
	{
		payments.add(sku);
		revoked.remove(sku);
	}

	/** Takes back the recorded payment for sku: it is listed as revoked instead. */
	public static synchronized void revoke(String sku)
	{
		if (payments.remove(sku))
		{
			revoked.add(sku);
		}
	}

	/** Forgets the catalogue, the payments and the revocations. */
	public static synchronized void reset()
	{
		catalogue.clear();
		payments.clear();
		revoked.clear();
	}

	static synchronized GetUserIdResponse getUserId()
	{
		return new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID);
	}

	static synchronized PurchaseUpdatesResponse purchaseUpdates()
	{
		Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		for (String sku : payments)
		{
			receipts.add(new Receipt(sku));
		}
		return new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				receipts, new LinkedHashSet<String>(revoked));
	}

	static synchronized ItemDataResponse itemData(Set<String> skus)
	{
		Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus)
		{
			Item item = catalogue.get(sku);
			if (item != null)
			{
				items.put(sku, item);
			}
		}
		return new ItemDataResponse(items.size() == skus.size()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, items);
	}

	static synchronized PurchaseResponse purchase(String requestId, String sku)
	{
		if (!catalogue.containsKey(sku))
		{
			return new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null);
		}
		if (payments.contains(sku))
		{
			return new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku));
		}
		return new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
	}
}
