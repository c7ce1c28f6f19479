package com.zenlelor.utils;

import android.util.Log;

/**
 * Log front end of the ad and purchase libraries: nothing is written until enableDebugging is
 * called.
 */
public class DebugLog
{
	private static boolean s_bDebugging = false;

	public static void enableDebugging()
	{
		s_bDebugging = true;
	}

	public static void d(String tag, String msg)
	{
		if ( s_bDebugging )
			Log.d(tag, msg);
	}

	public static void w(String tag, String msg)
	{
		if ( s_bDebugging )
			Log.w(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		if ( s_bDebugging )
			Log.e(tag, msg);
	}

	// Account ids and keys of the ad networks
	public static void credentials(String tag, String msg)
	{
		if ( s_bDebugging )
			Log.i(tag, msg);
	}
}
