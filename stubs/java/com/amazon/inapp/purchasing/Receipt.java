// Stand-in for Amazon's In-App Purchasing client (v1, com.amazon.inapp.purchasing): the receipt for a sku
// the user holds.
package com.amazon.inapp.purchasing;

public final class Receipt
{
	private final String sku;

	Receipt(String sku)
	{
		this.sku = sku;
	}

	public String getSku()
	{
		return sku;
	}
}
