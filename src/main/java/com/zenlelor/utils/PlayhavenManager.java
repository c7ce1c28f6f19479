package com.zenlelor.utils;

import android.app.Activity;

import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;

/**
 * Ad network manager for PlayHaven interstitials and more-games content. AdManager creates it
 * through its no-argument constructor and calls its public methods by name through reflection.
 */
public class PlayhavenManager
{
	private static final String s_StaticDebugTag = PlayhavenManager.class.getSimpleName();

	private static final String TOKEN_KEY = "PlayHavenToken";
	private static final String SECRET_KEY = "PlayHavenSecret";

	private boolean m_bInitialised = false;

	public PlayhavenManager()
	{
		DebugLog.d(s_StaticDebugTag, "PlayhavenManager Created");
	}

	/**
	 * Needs AdManager.onCreate to have loaded the settings first. Without both credentials it
	 * stays uninitialised, so a later call reads the settings again.
	 */
	public void init()
	{
		if( !m_bInitialised )
		{
			String token = AdManager.getSetting(TOKEN_KEY);
			String secret = AdManager.getSetting(SECRET_KEY);
			if ( token == null || secret == null )
			{
				DebugLog.e(s_StaticDebugTag, "No Credentials");
				return;
			}
			DebugLog.credentials(s_StaticDebugTag, "Token " + token);
			DebugLog.credentials(s_StaticDebugTag, "Secret " + secret);
			PHConfig.token = token;
			PHConfig.secret = secret;
			m_bInitialised = true;
			DebugLog.d(s_StaticDebugTag, "PlayhavenManager initialised");
		}
	}

	public void launchInterstitial(Activity activity, String placement)
	{
		if ( !m_bInitialised )
		{
			DebugLog.w(s_StaticDebugTag, "Not initialised: " + placement + " not sent");
			return;
		}
		DebugLog.d(s_StaticDebugTag, "Launching PlayHaven placement " + placement);
		new PHPublisherContentRequest(activity, placement).send();
	}

	public void launchMoreGames(Activity activity, String placement)
	{
		launchInterstitial(activity, placement);
	}

	// PlayHaven has no banners
	public void onBannerVisibilityChange(boolean visible)
	{
		DebugLog.d(s_StaticDebugTag, "onBannerVisibilityChange(" + visible + ")");
	}

	public void onInternetConnectionFailure()
	{
		DebugLog.d(s_StaticDebugTag, "onInternetConnectionFailure()");
	}
}
