/*
 * One stateless static MD5 helper.
 */
package com.fensaria.utility;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	// Lower-case hex MD5 of the string's UTF-8 bytes (32 digits).
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			// Signum 1 reads the 16 digest bytes as unsigned, and %032x restores the leading zeros
			// BigInteger drops, so a digest starting 0x0f prints "0f", not "f".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is rethrown unchecked and callers need
			// no try.
			throw new IllegalStateException(e);
		}
	}
}
