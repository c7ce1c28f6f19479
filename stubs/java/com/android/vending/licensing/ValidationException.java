// Stand-in for the Android License Verification Library's ValidationException
// (com.android.vending.licensing.ValidationException).
package com.android.vending.licensing;

public class ValidationException extends Exception
{
	public ValidationException()
	{
		super();
	}

	public ValidationException(String message)
	{
		super(message);
	}
}
