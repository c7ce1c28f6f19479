/*
 * Connects one ad network to the AdManager dispatcher, which creates it by reflection and later
 * calls init, launchInterstitial, launchMoreGames, onBannerVisibilityChange and
 * onInternetConnectionFailure by name. init reads both inventory IDs from AdManager's settings.
 * When a banner ID exists and the main activity is set, init also builds an AdHubView sized by
 * screen width, and that view adds itself to AdManager's ad layout once an ad arrives. Each
 * interstitial launch creates a new interstitial with this object as listener, and the close
 * callback records a timestamp that blocks launches for one second after a dismissal. The
 * inventory IDs, instance and dismiss time are static, so every instance shares them.
 */
package com.zenlelor.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sec.android.ad.AdHubInterstitial;
import com.sec.android.ad.AdHubView;
import com.sec.android.ad.AdInterstitialListener;
import com.sec.android.ad.AdNotificationListener;
import com.sec.android.ad.info.AdSize;

import java.util.Date;

public class AdHubManager implements AdInterstitialListener
{
	private static final String s_StaticDebugTag = AdHubManager.class.getSimpleName();
	
	/**
	 * Set by init; while it is null, launchInterstitial only logs a warning.
	 */
	private static String interstitialInventoryID = null;
	private static String bannersIntventoryID = null; 
	/**
	 * Set by the first constructor call only; later constructions leave it pointing at the first
	 * object.
	 */
	private static AdHubManager instance = null;
	
	private static final String INTERSTITIAL_INVENTORY_ID_KEY = "AdHubInterstitialInventoryID";
	private static final String BANNERS_INVENTORY_ID_KEY = "AdHubBannerInventoryID";
	
	private AdHubView adhubView = null;
	/**
	 * Keeps init to a single run, so settings are read and the banner built at most once; it stays
	 * false when neither ID is configured, so a later init re-reads the settings.
	 */
	private boolean  m_bInitialised = false;
	
	/**
	 * Wall-clock milliseconds of the last interstitial close; while it is 0 the difference in
	 * launchInterstitial is huge, so the first launch always passes.
	 */
	private static long s_InterstitialDismissTime = 0;
	private static final long s_minTimeBetweenDismissAndLaunch = 1000; 

	public boolean enabled = false;
	
	public AdHubManager()
	{
		if ( instance == null )
		{
			m_bInitialised = false;
			DebugLog.d(s_StaticDebugTag, "AdHubManager Created");
			instance = this;
		}
	}
	
	public static AdHubManager GetInstance()
	{
		if( instance == null )
		{
			instance = new AdHubManager();
		}
		
		return instance;
	}
	
	public void init()
	{
		if( !m_bInitialised )
		{
			bannersIntventoryID = AdManager.getSetting(BANNERS_INVENTORY_ID_KEY);
			interstitialInventoryID = AdManager.getSetting(INTERSTITIAL_INVENTORY_ID_KEY);
			// With both IDs missing, init returns before setting m_bInitialised, leaving the
			// manager uninitialised but retryable.
			if ( interstitialInventoryID == null && bannersIntventoryID == null)
			{
				DebugLog.e(s_StaticDebugTag, "No Credentials");
				return;
			}
			else
			{
				DebugLog.credentials(s_StaticDebugTag, "Banners' inventory ID " + bannersIntventoryID);
				DebugLog.credentials(s_StaticDebugTag, "Interstitial's inventory ID " + interstitialInventoryID);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// The banner is built only when a banner ID and a main activity exist; otherwise
				// init still completes, and onBannerVisibilityChange later finds adhubView null.
				if ( bannersIntventoryID != null && AdManager.getMainActivity() != null)
				{

					// Choose the right banner
					AdSize adSize = AdSize.BANNER;
					DisplayMetrics dm = new DisplayMetrics();
					AdManager.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
					// Example: a width of 1920 px picks TABLET_728x90, 1280 px picks
					// TABLET_480x60, and 720 px keeps BANNER.
					if( dm.widthPixels >= 1900 )
						adSize = AdSize.TABLET_728x90;
					else if( dm.widthPixels >= 1024 )
						adSize = AdSize.TABLET_480x60;
					
					adhubView = new AdHubView(AdManager.getMainActivity()); 
					adhubView.setLayoutParams(lp);
					
					adhubView.init (AdManager.getMainActivity(),bannersIntventoryID, adSize);
					adhubView.setListener(new AdNotificationListener() {
						public void onAdReceived(AdHubView adView) {
							// The parent check stops a later received ad from adding the same view
							// a second time, which a ViewGroup rejects for a view that already has
							// a parent.
							if (adhubView.getParent() == null)
								AdManager.getAdLayout().addView(adhubView);
						}
						
						public void onAdFailed(AdHubView adView, Exception ex) {
							DebugLog.w(s_StaticDebugTag, "Banner Ad Failed");
							if ( ex != null && ex.getMessage() != null )
								DebugLog.w(s_StaticDebugTag, "Exception : " + ex.getMessage());
							if ( ex != null )
								ex.printStackTrace();
						}
						} );
					
				}
				
				m_bInitialised = true;
				DebugLog.d(s_StaticDebugTag, "AdHubManager initialised");
			}
		}
	}
	
	public void launchInterstitial(Activity activity, String placement)
	{
		if( interstitialInventoryID == null )
			DebugLog.w(s_StaticDebugTag, "Interstitials : No inventory id was set up");
		else
		{
			long startTime = new Date().getTime();
			// Example: a close at 10000 ms and a launch at 10600 ms differ by 600, which is below
			// 1000, so nothing is started.
			if ( (startTime - s_InterstitialDismissTime ) < s_minTimeBetweenDismissAndLaunch )
			{
				DebugLog.w(s_StaticDebugTag, "AdHubManager -> Resuming from previous request");
			}
			else
			{
				try
				{
					// A new interstitial per call; its callbacks below feed the dismiss timestamp.
					AdHubInterstitial interstitial = new AdHubInterstitial(activity,interstitialInventoryID);
					interstitial.setListener(this);
					interstitial.startAd();
					DebugLog.d(s_StaticDebugTag, "Launching AdHubManager Interstitial");				
				}
				catch ( Exception ex)
				{
					DebugLog.e(s_StaticDebugTag, "Interstitial not launched");
					if ( ex.getMessage() != null )
						DebugLog.e(s_StaticDebugTag, "Reason: " + ex.getMessage());
					else
						ex.printStackTrace();
				}
			}
		}				
	}
	
	/**
	 * Reuses the interstitial path, so more-games requests show the same ad type and share the
	 * one-second dismiss guard.
	 */
	public void launchMoreGames(Activity activity, String placement)
	{
		launchInterstitial(activity, placement);
	}

	/**
	 * Receives AdManager's combined visibility flag and only starts or stops ad requests; the
	 * container's visibility is set by AdManager itself.
	 */
	public void onBannerVisibilityChange(boolean visible)
	{
		if ( adhubView == null )
		{
			DebugLog.e(s_StaticDebugTag, "adhubView was null");
			return;
		}
		
		DebugLog.d(s_StaticDebugTag, "onBannerVisibilityChange(" + visible + ")");
		if ( visible )
		{
			adhubView.startAd();
		}
		else
		{
			adhubView.stopAd();
		}
	}
	
	public void onInternetConnectionFailure()
	{
		DebugLog.d(s_StaticDebugTag, "onInternetConnectionFailure()");
	}

	@Override
	public void onAdInterstitialClosed(AdHubInterstitial interstitial) {
		DebugLog.d(s_StaticDebugTag, "Intersitial Closed");
		// This timestamp is what launchInterstitial compares against.
		s_InterstitialDismissTime = new Date().getTime();
	}

	@Override
	public void onAdInterstitialFailed(AdHubInterstitial interstitial,
			Exception e) {
		DebugLog.d(s_StaticDebugTag, "Intersitial Failed.");
		if ( e != null && e.getMessage() != null )
			DebugLog.d(s_StaticDebugTag, e.getMessage());
	}

	@Override
	public void onAdInterstitialReceived(AdHubInterstitial interstitial) {
		DebugLog.d(s_StaticDebugTag, "Intersitial Recieved");
	}	
}
