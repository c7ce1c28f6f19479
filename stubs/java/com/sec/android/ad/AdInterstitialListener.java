// Stand-in for Samsung AdHub's interstitial listener (com.sec.android.ad.AdInterstitialListener).
package com.sec.android.ad;

public interface AdInterstitialListener
{
	void onAdInterstitialClosed(AdHubInterstitial interstitial);

	void onAdInterstitialFailed(AdHubInterstitial interstitial, Exception e);

	void onAdInterstitialReceived(AdHubInterstitial interstitial);
}
