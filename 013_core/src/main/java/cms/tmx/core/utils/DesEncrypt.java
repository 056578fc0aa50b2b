/*
 * encrypt and decrypt share cipher(), which builds a fresh Cipher on each call from the key
 * string's UTF-8 bytes, so decrypt undoes encrypt only under a key with the same leading bytes.
 */
package cms.tmx.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) of UTF-8 text, the cipher text in Base64. The key is the first 8 bytes
 * of the given key string; without one, the default key the message log is read back with.
 */
public class DesEncrypt {
	private static final String ALGORITHM = "DES";
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	public static final String DEFAULT_KEY = "<DES_KEY_PLACEHOLDER>";

	public static String encrypt(String data) throws Exception {
		return encrypt(data, DEFAULT_KEY);
	}

	public static String encrypt(String data, String key) throws Exception {
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String data, String key) throws Exception {
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, key);
		// Trims first, so a trailing newline in stored text is harmless; a mismatched key normally
		// surfaces as BadPaddingException.
		return new String(cipher.doFinal(Base64.getDecoder().decode(data.trim())), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// DESKeySpec throws for keys under 8 bytes and ignores the rest, so "abcdefgh1" and
		// "abcdefgh2" act as the same key.
		SecretKey secret = SecretKeyFactory.getInstance(ALGORITHM)
				.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8)));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, secret);
		return cipher;
	}
}
