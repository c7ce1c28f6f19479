/*
 * Shows one local image as a full-screen interstitial. onCreate picks the first file, in path
 * order, in AdManager's local interstitials folder that decodes as an image, and shows it over a
 * dark background. Lifting a touch closes the activity.
 */
package com.zenlelor.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

/**
 * The interstitial shown while offline: the first image of AdManager's local interstitials
 * folder, or a plain placeholder when none is set, until it is touched.
 */
public class LocalInterstitialActivity extends Activity
{
	private static final String DEBUG_TAG = "LocalInterstitialActivity";

	public static void startInterstitial(Activity activity)
	{
		activity.startActivity(new Intent(activity, LocalInterstitialActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ImageView view = new ImageView(this);
		view.setBackgroundColor(Color.rgb(20, 20, 60));
		Bitmap image = loadImage(AdManager.getLocalInterstitalsFolder());
		if ( image != null )
			view.setImageBitmap(image);
		else
			DebugLog.w(DEBUG_TAG, "No local interstitial image");
		setContentView(view);
	}

	private static Bitmap loadImage(String folder)
	{
		// listFiles gives null when the folder is missing or isn't a directory, so that case ends
		// with no image, just as a null setting does.
		File[] files = ( folder == null ) ? null : new File(folder).listFiles();
		if ( files == null )
			return null;
		// Sorting by path makes the same file win on every run, since listFiles promises no order.
		Arrays.sort(files);
		for ( File file : files )
		{
			// Files that don't decode give null and are skipped.
			Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
			if ( image != null )
				return image;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the lift finishes the activity, while every event is claimed.
		if ( event.getAction() == MotionEvent.ACTION_UP )
			finish();
		return true;
	}
}
