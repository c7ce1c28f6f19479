// Stand-in for Amazon's In-App Purchasing client (v1, com.amazon.inapp.purchasing): an item of the store's
// catalogue.
package com.amazon.inapp.purchasing;

public final class Item
{
	private final String price;
	private final String title;

	Item(String price, String title)
	{
		this.price = price;
		this.title = title;
	}

	public String getPrice()
	{
		return price;
	}

	public String getTitle()
	{
		return title;
	}
}
