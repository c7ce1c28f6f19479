package com.syravan.pmk3D;

import android.content.pm.Signature;
import android.util.Log;

import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.ValidationException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.zip.CRC32;

public class CustomObfuscator implements Obfuscator {
	
    private static final String TAG = "CustomObfuscator";
    
    
    // The encoding used for strings.
    private static final String PREFERRED_ENCODING = "UTF-8";

    
    public static Signature signature = null;
    public static String androidId = null;

    
    
    /**
     * The key is the first four bytes of androidId in the default charset; androidId must encode
     * to at least four bytes or the copy throws ArrayIndexOutOfBoundsException.
     */
    public byte[] getAndroidId() {

    	byte[] finalBytes = new byte[4]; 
    	
    	if ( androidId != null) {
    		byte[] androidIdBytes = androidId.getBytes();
    		for (int i = 0; i<4; i++) {
    			finalBytes[i] = androidIdBytes[i]; 
    		}
    	}
    	else {
    		for (int i = 0; i<4; i++) {
    			finalBytes[i] = 0; 
    		}
    	}
    	return finalBytes;
    }
    
    /**
     * Takes the first four bytes of the signature's byte form, with the same four-byte minimum.
     */
    public byte[] getSignatureBytes() {

    	byte[] finalBytes = new byte[4]; 
    	
    	if ( signature != null) {
    		byte[] signatureBytes = signature.toByteArray();
    		for (int i = 0; i<4; i++) {
    			finalBytes[i] = signatureBytes[i]; 
    		}
    	}
    	else {
    		for (int i = 0; i<4; i++) {
    			finalBytes[i] = 0; 
    		}
    	}
    	return finalBytes;
    }
    
    
    
    
    public String obfuscate(String original) {
        // Encrypt the original string
        // (this is a trivial XOR cipher)
    	
    	byte[] originalBytes = original.getBytes();
    	
    	// create a slightly longer array to accommodate the signature. 
    	byte[] tempBytes = new byte[originalBytes.length+4];
    
    	// get android id
    	byte[] androidIdBytes = getAndroidId();
    	// number of full 4-byte blocks and the bytes left over
    	int iNumLoops = originalBytes.length / 4;
    	// For a 6-byte input, iNumLoops is 1 and iNumLoopsRemain is 2: bytes 0-3 are XORed with
    	// key bytes 0-3 and bytes 4-5 with key bytes 0-1, so byte i uses key byte i % 4.
    	int iNumLoopsRemain = originalBytes.length % 4;
    	int index = 0;
	    for (int i = 0; i < iNumLoops; i++) {
			for (int j = 0; j<4; j++) {
				tempBytes[index] = (byte)(originalBytes[index] ^ androidIdBytes[j]);
				index++;
			}
	    }
		for (int i = 0; i < iNumLoopsRemain; i++) {
			tempBytes[index + i] = (byte)(originalBytes[index + i] ^ androidIdBytes[i]);			
		}
    

    	// add the signature
    	byte[] sigBytes = getSignatureBytes();
  	
		for (int i = 0; i < 4; i++) 
		{
			// Signature bytes fill positions length to length+3, after the masked text.
			tempBytes[originalBytes.length + i] = sigBytes[i];
		}
		
	
    	
		String finalStr = new String(tempBytes);

		// Append the checksum as a hex string
		String crc32 = crc32(tempBytes);
		return finalStr + ';' + crc32;
    }

    public String unobfuscate(String obfuscated) throws ValidationException {
        // Decrypt the obfuscated string into something readable
        // (this is a trivial XOR cipher)

        String[] split = obfuscated.split(";");

        // Check for multiple delimiters
        if (split.length != 2) {
            throw new ValidationException("Multiple delimiters detected");
        }
        String msgOriginal = split[0];
        String crc32 = split[1];
       
        // The checksum is checked before any decoding, so altered or truncated input fails with
        // ValidationException.
        if (!crc32(msgOriginal).equals(crc32)) {
        	HashMap<String, String> flurry_signature_drm_check = new HashMap<String, String>(); 
        	flurry_signature_drm_check.put("Checksum_Failed", androidId);
            throw new ValidationException("Checksum mismatch");
        }
        
        byte[] recievedBytes = msgOriginal.getBytes();
        // The last four bytes are the appended signature and are dropped; for example, a 10-byte
        // message leaves 6 bytes to decode, and 4 or fewer bytes is rejected.
        int length = recievedBytes.length - 4;
        if (length <= 0)
        {
        	HashMap<String, String> flurry_signature_drm_check = new HashMap<String, String>(); 
        	flurry_signature_drm_check.put("message_length_mismatch", androidId);
        	throw new ValidationException("message length is 0");
        }
        
        byte[] tempBytes = new byte[length];
        for (int i = 0; i<length; i++) {
        	tempBytes[i] = recievedBytes[i];    	
        }
        
    	// number of full 4-byte blocks and the bytes left over
    	int iNumLoops = tempBytes.length / 4;
    	int iNumLoopsRemain = tempBytes.length % 4;
     	byte[] androidIdBytes = getAndroidId();
       	int index = 0;
	    for (int i = 0; i < iNumLoops; i++) {
			for (int j = 0; j<4; j++) {
				tempBytes[index] = (byte)(tempBytes[index] ^ androidIdBytes[j]);
				index++;
			}
	    }
		for (int i = 0; i < iNumLoopsRemain; i++) {
			tempBytes[index + i] = (byte)(tempBytes[index + i] ^ androidIdBytes[i]);
		}

		return new String(tempBytes);
    }
    
    /**
     * Hashes the string's UTF-8 bytes and returns the CRC32 in lowercase hex without leading
     * zeros, so 0x0000abcd becomes "abcd".
     */
    private String crc32(String str) {
        CRC32 crc32 = new CRC32();
        try {
            crc32.update(str.getBytes(PREFERRED_ENCODING));
        } catch (UnsupportedEncodingException e) {
        	
        	HashMap<String, String> flurry_signature_drm_check = new HashMap<String, String>(); 
        	flurry_signature_drm_check.put("unsupported_encoding", com.syravan.pmk3D.CustomObfuscator.androidId);
        	
            Log.w(TAG, "java.io.UnsupportedEncodingException while converting into UTF-8");
            crc32.update(str.getBytes()); // we would want to do this anyways if the encoding doesn't exist 
        }
        return Long.toHexString(crc32.getValue());
    }
    
    /**
     * Uses the same hex form as the String overload, over the bytes as given.
     */
    private String crc32(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        return Long.toHexString(crc32.getValue());
    }
}
