/*
 * A symmetric cipher wrapper: it holds only the key and builds a new Cipher for every call.
 */
package cms.tmx.uap.protocol;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with the raw key bytes the client sent in the handshake ("crypto_key"):
 * the session cipher after the RSA exchange.
 */
public class Aes {
	private SecretKeySpec key;

	public Aes(byte[] byteKey) throws Exception {
		// The key length is not checked here; a key that is not 16, 24 or 32 bytes fails later,
		// when the cipher is initialised.
		key = new SecretKeySpec(byteKey, "AES");
	}

	public byte[] encrypt(byte[] data) throws Exception {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws Exception {
		return run(Cipher.DECRYPT_MODE, data);
	}

	private byte[] run(int mode, byte[] data) throws Exception {
		// A fresh Cipher per call means no cipher state carries over between encrypt and decrypt
		// calls.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}
}
