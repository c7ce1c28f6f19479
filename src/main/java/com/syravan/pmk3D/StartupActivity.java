package com.syravan.pmk3D;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: starts the licence check this device or build needs, else the game.
 */
public class StartupActivity extends Activity {
	public static Context appContext;

	// The id of the app's resource of that name and type, 0 when there is none
	public static int getIdentifier(String name, String type) {
		return appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		DRMLicensing.loadPrefs(appContext);

		Class<?> next;
		if (CTC.GetNookType() > 0) {
			next = BNLicense.class;
		} else if (DRMLicensing.ENABLE_VCAST_DRM) {
			next = VZWLicense.class;
		} else {
			next = CTC.class;
		}
		startActivity(new Intent(this, next));
		finish();
	}
}
