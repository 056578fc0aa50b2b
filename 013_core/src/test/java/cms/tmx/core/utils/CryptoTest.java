/*
 * Round-trips DesEncrypt with a given key and with its default key, and checks that it rejects
 * input that is not its own cipher text. Also checks that CmsRsa's Base64 output decrypts with the
 * private half of a freshly generated RSA pair under PKCS#1 padding, and that CmsRsa rejects a bad
 * key.
 */
package cms.tmx.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class CryptoTest {

	@Test
	void desRoundTripWithGivenAndDefaultKey() throws Exception {
		// The plain text mixes CJK and ASCII characters, so the round trip also covers multi-byte
		// characters.
		String enc = DesEncrypt.encrypt("密码pwd1", "CHANGEME");
		assertNotEquals("密码pwd1", enc);
		assertEquals("密码pwd1", DesEncrypt.decrypt(enc, "CHANGEME"));
		// The message log is written with the default key and read back with this one.
		assertEquals("{\"a\":1}", DesEncrypt.decrypt(DesEncrypt.encrypt("{\"a\":1}"), "<DES_KEY_PLACEHOLDER>"));
	}

	@Test
	void desRefusesTextThatIsNotItsCipherText() {
		assertThrows(Exception.class, () -> DesEncrypt.decrypt("not base64 !", "CHANGEME"));
		// Five zero bytes are valid Base64 but do not fill an eight-byte DES block, so decryption
		// must throw.
		assertThrows(Exception.class, () -> DesEncrypt.decrypt(Base64.getEncoder().encodeToString(new byte[5]), "CHANGEME"));
	}

	@Test
	void rsaCipherTextOpensWithThePrivateKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		// CmsRsa takes the public key as Base64 of the encoded form that getEncoded returns for an
		// RSA public key.
		String pub = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
		String enc = CmsRsa.encrypt("user@uuid", pub);
		// Decrypting with RSA/ECB/PKCS1Padding ties CmsRsa to that transformation and padding.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertEquals("user@uuid", new String(cipher.doFinal(Base64.getDecoder().decode(enc)), StandardCharsets.UTF_8));
	}

	@Test
	void rsaRefusesABadKey() {
		// A string that is not an RSA public key makes encrypt throw instead of returning text.
		assertThrows(Exception.class, () -> CmsRsa.encrypt("x", "bm90IGEga2V5"));
	}
}
