package com.zenlelor.iap;

import com.syravan.pmk3D.AGS;

/**
 * Build switches for in-app purchases. buildType selects the store (see AGS's IAP types);
 * DISABLE_MARKET turns purchases off, as TMobileIAPActivity does when the engine has no products.
 */
public class AppConfig {
	public static boolean DISABLE_MARKET = false;
	public static int buildType = AGS.IAP_TYPE;
}
