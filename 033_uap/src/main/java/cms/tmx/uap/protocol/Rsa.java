/*
 * Chunked RSA for handshake data. The constructor decodes Base64 key text, trying a public key
 * first and then a private key, and fixes the block size from the modulus. Encryption cuts input
 * into pieces small enough for PKCS#1 padding; decryption cuts it into whole cipher blocks. Either
 * side's key can therefore encrypt or decrypt.
 */
package cms.tmx.uap.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 padding for the handshake. The key is the text of a Base64 X.509 public key
 * (the client's side: it encrypts for, and decrypts what was encrypted with, the matching private
 * key); a Base64 PKCS#8 private key is taken too, for the gateway's side. Data longer than one
 * block is handled block by block.
 */
public class Rsa {
	private Key key;
	private int blockSize;

	public Rsa(byte[] byteKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The MIME decoder skips line breaks inside the key text, and trim drops surrounding
		// whitespace.
		byte[] der = Base64.getMimeDecoder().decode(new String(byteKey, StandardCharsets.US_ASCII).trim());
		KeyFactory factory = KeyFactory.getInstance("RSA");
		try {
			key = factory.generatePublic(new X509EncodedKeySpec(der));
		} catch (InvalidKeySpecException e) {
			key = factory.generatePrivate(new PKCS8EncodedKeySpec(der));
		}
		// The modulus length in whole bytes; for example, a 2048-bit key gives (2048 + 7) / 8 =
		// 256.
		blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
	}

	public byte[] encrypt(byte[] data) throws Exception {
		// PKCS#1 v1.5 padding uses 11 bytes of each block. With a 256-byte block, input goes in
		// 245-byte pieces, so 500 bytes become pieces of 245, 245 and 10, which yield 3 × 256 =
		// 768 bytes.
		return run(Cipher.ENCRYPT_MODE, data, blockSize - 11);
	}

	public byte[] decrypt(byte[] data) throws Exception {
		// Ciphertext is split at the block size, so its length must be a multiple of it.
		return run(Cipher.DECRYPT_MODE, data, blockSize);
	}

	private byte[] run(int mode, byte[] data, int step) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each chunk goes through its own doFinal, which resets the cipher for the next one.
		for (int i = 0; i < data.length; i += step) {
			out.write(cipher.doFinal(data, i, Math.min(step, data.length - i)));
		}
		return out.toByteArray();
	}
}
