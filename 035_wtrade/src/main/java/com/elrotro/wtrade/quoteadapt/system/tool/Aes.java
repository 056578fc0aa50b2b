/*
 * Encrypts and decrypts with AES/CBC/PKCS5Padding, using a key passed as Base64 text that must
 * decode to exactly 16 bytes. The class also converts between bytes and hex text. A null key, a
 * key of the wrong length or any cipher exception is printed, and the input comes back unchanged.
 * A caller therefore cannot tell from the return value whether encryption really happened. The
 * String overloads build on the byte overloads and convert text with the platform default charset.
 */
package com.elrotro.wtrade.quoteadapt.system.tool;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes {

	public static byte[] Encrypt(byte[] byteContent, String key) {
		try {
			if (key == null) {
				System.out.print("Key\u03aanull \ufffd\ufffd\ufffd\ufffd Key\ufffd\u0133\ufffd\ufffd\u0232\ufffd\ufffd\ufffd16\u03aa");
				return byteContent;
			}
			// 16 decoded bytes gives AES-128. For example, a 24-character Base64 string ending in
			// "==" decodes to 16 bytes and passes the check below.
			byte[] enCodeFormat = Base64.decode(key);

			if (enCodeFormat.length != 16) {
				System.out.print("Key\u03aanull \ufffd\ufffd\ufffd\ufffd Key\ufffd\u0133\ufffd\ufffd\u0232\ufffd\ufffd\ufffd16\u03aa");
				return byteContent;
			}

			SecretKeySpec secretKey = new SecretKeySpec(enCodeFormat, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// 全零IV
			byte[] kb = new byte[16];
			// Decrypt builds the same IV. CBC needs matching IVs on both sides for a round trip to
			// give back the plaintext.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(kb));
			// PKCS5 padding always adds at least one byte, rounding up to a multiple of 16. A
			// 20-byte input gives 32 bytes, and a 16-byte input also gives 32.
			byte[] result = cipher.doFinal(byteContent);
			return result;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return byteContent;
	}

	public static byte[] Encrypt(String content, String key) {
		byte[] result;
		try {

			// getBytes uses the platform default charset. A null content throws
			// NullPointerException here, the catch turns it into a null result, and that null is
			// returned.
			result = Encrypt(content.getBytes(), key);

		} catch (Exception e) {
			e.printStackTrace();
			result = (content == null ? null : content.getBytes());
		}
		return result;

	}

	public static byte[] Decrypt(byte[] byteContent, String key) {
		return Decrypt(byteContent, key, -1);
	}

	public static byte[] Decrypt(byte[] byteContent, String key, int length) {
		try {
			if (key == null) {
				System.out.print("Key\u03aanull \ufffd\ufffd\ufffd\ufffd Key\ufffd\u0133\ufffd\ufffd\u0232\ufffd\ufffd\ufffd16\u03aa");
				return byteContent;

			}
			byte[] enCodeFormat = Base64.decode(key);

			if (enCodeFormat.length != 16) {
				System.out.print("Key\u03aanull \ufffd\ufffd\ufffd\ufffd Key\ufffd\u0133\ufffd\ufffd\u0232\ufffd\ufffd\ufffd16\u03aa");
				return byteContent;
			}

			SecretKeySpec secretKey = new SecretKeySpec(enCodeFormat, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// 全零IV
			byte[] kb = new byte[16];
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(kb));
			// doFinal checks and strips the padding. With a wrong key or damaged data it usually
			// throws BadPaddingException, which is caught, and the ciphertext is returned as it
			// came in.
			byte[] arr = cipher.doFinal(byteContent);

			return arr;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return byteContent;
	}

	/**
	 * 
	 * <br>
	 * 解密并将生成的byte组转化为字符串<br>
	 * 
	 * @param content
	 * @return
	 */
	public static String DecryptToString(byte[] content, String key) {
		return DecryptToString(content, key, -1);

	}

	public static String DecryptToString(byte[] content, String key, int length) {
		byte[] byteCode = Decrypt(content, key, length);
		// Decodes with the platform default charset. If Decrypt fell back, this is the undecrypted
		// input read as text.
		String str = new String(byteCode);
		return str;

	}

	/**
	 * 
	 * <br>
	 * 将十六进制字符串转化为二进制数组<br>
	 * 
	 * @param strHex
	 * @return
	 */
	public static byte[] hex2byte(String strHex) {
		if (strHex == null) {
			return null;
		}
		int l = strHex.length();
		// Both null and odd-length input give null; every byte needs two hex characters.
		if (l % 2 == 1) {
			return null;
		}
		byte[] b = new byte[l / 2];
		for (int i = 0; i != l / 2; i++) {
			// Each pair is read in base 16 and narrowed to a byte, so "FF" gives 255 and then -1.
			// A non-hex pair throws NumberFormatException to the caller.
			b[i] = (byte) Integer.parseInt(strHex.substring(i * 2, i * 2 + 2),
					16);

		}
		return b;
	}

	/**
	 * 
	 * <br>
	 * 将字节数组转化为16进制字符串
	 * 
	 * @param bytes
	 * @return
	 */
	public static String byte2hex(byte[] bytes) {
		StringBuilder js = new StringBuilder();
		String s = "";
		for (int n = 0; n < bytes.length; n++) {
			// The & 0xFF mask stops sign extension, so -1 becomes "ff" and not "ffffffff". A
			// single digit gets a leading zero, so 10 becomes "0a". For example, {10, -1} comes
			// out as "0AFF".
			s = Integer.toHexString(bytes[n] & 0xFF);
			if (s.length() == 1)
				js.append("0").append(s);
			else
				js.append(s);
		}

		return js.toString().toUpperCase();
	}

}
