// Stand-in for Samsung AdHub's interstitial (com.sec.android.ad.AdHubInterstitial): no ad server;
// startAd reports a placeholder ad received and, as it is dismissed at once, closed (or failed
// without an inventory id). Logs with tag "AdHub".
package com.sec.android.ad;

import android.content.Context;
import android.util.Log;

public class AdHubInterstitial
{
	private static final String TAG = "AdHub";

	private final String inventoryId;
	private AdInterstitialListener listener = null;

	public AdHubInterstitial(Context context, String inventoryId)
	{
		this.inventoryId = inventoryId;
	}

	public void setListener(AdInterstitialListener listener)
	{
		this.listener = listener;
	}

	public void startAd()
	{
		Log.i(TAG, "interstitial startAd(" + inventoryId + ")");
		if (listener == null)
			return;
		if (inventoryId == null || inventoryId.length() == 0)
		{
			listener.onAdInterstitialFailed(this, new Exception("No inventory id"));
			return;
		}
		listener.onAdInterstitialReceived(this);
		listener.onAdInterstitialClosed(this);
	}
}
