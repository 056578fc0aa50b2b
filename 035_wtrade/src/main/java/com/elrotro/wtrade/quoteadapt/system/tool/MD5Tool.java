/*
 * Hashes a whole byte array in one pass and returns the 16-byte MD5 digest. It returns null only
 * when the runtime has no MD5 provider.
 */
package com.elrotro.wtrade.quoteadapt.system.tool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Tool {
	public static byte[] getMD5(byte[] source) {
		byte[] dest = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");

			md.reset();
			md.update(source);

		} catch (NoSuchAlgorithmException nsae) {
			System.out.println("NoSuchAlgorithmException caught!");
			return null;
		}
		dest = md.digest();
		return dest;
	}

}
