// Stand-in for AllJoyn's org.alljoyn.bus.alljoyn.DaemonInit: there is no AllJoyn daemon here, so
// preparing it only logs (tag "AllJoyn") and reports success.
package org.alljoyn.bus.alljoyn;

import android.content.Context;
import android.util.Log;

public class DaemonInit
{
	private static final String TAG = "AllJoyn";

	public static boolean PrepareDaemon(Context context)
	{
		Log.i(TAG, "PrepareDaemon()");
		return true;
	}
}
