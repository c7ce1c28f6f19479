/*
 * Puts the game view in a vertical LinearLayout with a fixed-height text strip under it, and
 * returns that layout for the caller to show.
 */
package com.syravan.pmk3D;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The Mobiroo store build: the game view above a Mobiroo banner strip.
 */
public class MobirooActivity {

	public static View getBanner(Activity activity, View gameView) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		// A view may have only one parent, and adding it to a second one throws, so the game view
		// is first taken out of any layout holding it.
		if (gameView.getParent() != null) {
			((ViewGroup) gameView.getParent()).removeView(gameView);
		}
		// Height 0 with weight 1 gives the game view all the height the strip leaves.
		layout.addView(gameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// Placeholder strip where the Mobiroo banner shows
		TextView banner = new TextView(activity);
		banner.setText("Mobiroo");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(0, 90, 160));
		banner.setGravity(Gravity.CENTER);
		// These 50 are pixels, not density-independent units.
		layout.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
		return layout;
	}
}
