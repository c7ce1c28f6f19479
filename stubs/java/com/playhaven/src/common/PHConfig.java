// Stand-in for the PlayHaven SDK's credentials holder (com.playhaven.src.common.PHConfig).
package com.playhaven.src.common;

public class PHConfig
{
	public static String token, secret;
}
