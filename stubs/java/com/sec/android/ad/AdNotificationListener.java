// Stand-in for Samsung AdHub's banner listener (com.sec.android.ad.AdNotificationListener).
package com.sec.android.ad;

public interface AdNotificationListener
{
	void onAdReceived(AdHubView adView);

	void onAdFailed(AdHubView adView, Exception ex);
}
