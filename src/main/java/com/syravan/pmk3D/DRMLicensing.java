package com.syravan.pmk3D;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Licence switches of this build and the grace runs VZWLicense allows while the licence server
 * can't be reached, kept obfuscated like BNLicense's.
 */
public class DRMLicensing {
	public static boolean ENABLE_MOBIROO_BANNER = false;
	public static boolean ENABLE_VCAST_DRM = false;
	public static boolean DEBUG_VCAST_DRM = false;

	public static int drmGraceRun = 0;
	public static CustomObfuscator obfuscator = new CustomObfuscator();

	public static void savePrefs(Context context) {
		try {
			SharedPreferences pref = context.getSharedPreferences("VCAST_DRM", 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("GraceRun", obfuscator.obfuscate(String.valueOf(drmGraceRun)));
			editor.commit();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public static void loadPrefs(Context context) {
		try {
			SharedPreferences pref = context.getSharedPreferences("VCAST_DRM", 0);
			drmGraceRun = Integer.valueOf(obfuscator.unobfuscate(pref.getString("GraceRun", "")));
		} catch (Exception e) {
			// nothing stored yet, or unreadable: no grace run used
			drmGraceRun = 0;
		}
	}
}
