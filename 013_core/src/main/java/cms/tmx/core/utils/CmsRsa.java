/*
 * Encrypts short UTF-8 text with an RSA public key given as Base64 X.509 bytes; each call decodes
 * the key and builds a new Cipher.
 */
package cms.tmx.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5 padding) with a Base64 X.509 public key; the cipher text in Base64.
 */
public class CmsRsa {

	public static String encrypt(String data, String publicKey) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// doFinal throws for input longer than the key size minus 11 bytes, which is 245 bytes for
		// a 2048-bit key.
		return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}
}
