// Stand-in for the Verizon VCAST licence server client (com.verizon.vcast.apps.LicenseAuthenticator):
// it always refuses, test licences too, answering LICENSE_VALIDATION_FAILED. Logs with tag "VCAST".
package com.verizon.vcast.apps;

import android.content.Context;
import android.util.Log;

public class LicenseAuthenticator
{
	private static final String TAG = "VCAST";

	public static final int LICENSE_VALIDATION_FAILED = 50;

	public LicenseAuthenticator(Context context)
	{
	}

	public int checkLicense(String keyword)
	{
		Log.i(TAG, "checkLicense(" + keyword + ") refused: " + LICENSE_VALIDATION_FAILED);
		return LICENSE_VALIDATION_FAILED;
	}

	public int checkTestLicense(String keyword, int requestedResult)
	{
		Log.i(TAG, "checkTestLicense(" + keyword + ", " + requestedResult + ") refused: " + LICENSE_VALIDATION_FAILED);
		return LICENSE_VALIDATION_FAILED;
	}
}
