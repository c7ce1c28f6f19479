// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): logs sessions and
// events through android.util.Log (tag "Flurry") instead of sending them to Flurry's servers.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
	private static final String TAG = "Flurry";

	private static boolean sessionOpen = false;

	private FlurryAgent()
	{
	}

	public static void onStartSession(Context context, String apiKey)
	{
		sessionOpen = true;
		Log.i(TAG, "onStartSession(" + apiKey + ")");
	}

	public static void onEndSession(Context context)
	{
		sessionOpen = false;
		Log.i(TAG, "onEndSession()");
	}

	public static void onEvent(String eventId, Map<String, String> params)
	{
		Log.i(TAG, "onEvent(" + eventId + ", " + params + ")");
	}
}
