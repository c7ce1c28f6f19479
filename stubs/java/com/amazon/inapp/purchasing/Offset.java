// Stand-in for Amazon's In-App Purchasing client (v1, com.amazon.inapp.purchasing): where a purchase updates
// request starts; the stand-in always answers from the beginning.
package com.amazon.inapp.purchasing;

public final class Offset
{
	public static final Offset BEGINNING = new Offset();

	private Offset()
	{
	}
}
