// Stand-in for the Android License Verification Library's Obfuscator interface
// (com.android.vending.licensing.Obfuscator).
package com.android.vending.licensing;

public interface Obfuscator
{
	String obfuscate(String original);

	String unobfuscate(String obfuscated) throws ValidationException;
}
