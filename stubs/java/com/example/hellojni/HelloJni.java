// Stand-in for the Xperia Play touchpad helper's Java side (com.example.hellojni.HelloJni): loads
// libhellojni (the native stand-in in stubs/native) and reports whether it loaded.
package com.example.hellojni;

public class HelloJni
{
	private static boolean loaded = false;

	static
	{
		try
		{
			System.loadLibrary("hellojni");
			loaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			loaded = false;
		}
	}

	public static boolean libraryIsLoaded()
	{
		return loaded;
	}

	public static native String stringFromJNI(int instance, Object decorViewParent, boolean processAsPointer);
}
