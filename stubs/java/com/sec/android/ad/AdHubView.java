// Stand-in for Samsung AdHub's banner view (com.sec.android.ad.AdHubView): no ad server; the
// banner is a plain coloured placeholder of the AdSize, and startAd reports an ad received
// (or failed without an inventory id) on the main thread. Logs with tag "AdHub".
package com.sec.android.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.sec.android.ad.info.AdSize;

public class AdHubView extends View
{
	private static final String TAG = "AdHub";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String inventoryId = null;
	private AdNotificationListener listener = null;
	private boolean started = false;

	public AdHubView(Context context)
	{
		super(context);
	}

	public void init(Context context, String inventoryId, AdSize adSize)
	{
		this.inventoryId = inventoryId;
		float density = getResources().getDisplayMetrics().density;
		setBackgroundColor(Color.DKGRAY);
		setMinimumWidth(Math.round(adSize.getWidth() * density));
		setMinimumHeight(Math.round(adSize.getHeight() * density));
		Log.i(TAG, "init(" + inventoryId + ", " + adSize.getWidth() + "x" + adSize.getHeight() + ")");
	}

	public void setListener(AdNotificationListener listener)
	{
		this.listener = listener;
	}

	public void startAd()
	{
		Log.i(TAG, "startAd(" + inventoryId + ")");
		started = true;
		handler.post(new Runnable() {
			public void run()
			{
				if (!started || listener == null)
					return;
				if (inventoryId == null || inventoryId.length() == 0)
					listener.onAdFailed(AdHubView.this, new Exception("No inventory id"));
				else
					listener.onAdReceived(AdHubView.this);
			}
		});
	}

	public void stopAd()
	{
		Log.i(TAG, "stopAd(" + inventoryId + ")");
		started = false;
	}
}
