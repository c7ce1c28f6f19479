// Stand-in for the PlayHaven SDK's content request
// (com.playhaven.src.publishersdk.content.PHPublisherContentRequest): no PlayHaven server; send
// logs the placement (tag "PlayHaven") when PHConfig holds a token and secret, else logs an error
// and sends nothing.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.util.Log;

import com.playhaven.src.common.PHConfig;

public class PHPublisherContentRequest
{
	private static final String TAG = "PlayHaven";

	private final String placement;

	public PHPublisherContentRequest(Activity activity, String placement)
	{
		this.placement = placement;
	}

	public String getPlacement()
	{
		return placement;
	}

	public void send()
	{
		if (PHConfig.token == null || PHConfig.token.length() == 0
				|| PHConfig.secret == null || PHConfig.secret.length() == 0)
		{
			Log.e(TAG, "send(" + placement + ") without token");
			return;
		}
		Log.i(TAG, "send(" + placement + ")");
	}
}
