// Stand-in for Amazon's In-App Purchasing client (v1, com.amazon.inapp.purchasing): the answer to an item
// data request, the catalogue's items for the skus asked about (the unavailable ones are left out).
package com.amazon.inapp.purchasing;

import java.util.Map;

public final class ItemDataResponse
{
	public enum ItemDataRequestStatus
	{
		SUCCESSFUL,
		SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
		FAILED
	}

	private final ItemDataRequestStatus status;
	private final Map<String, Item> itemData;

	ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData)
	{
		this.status = status;
		this.itemData = itemData;
	}

	public ItemDataRequestStatus getItemDataRequestStatus()
	{
		return status;
	}

	public Map<String, Item> getItemData()
	{
		return itemData;
	}
}
