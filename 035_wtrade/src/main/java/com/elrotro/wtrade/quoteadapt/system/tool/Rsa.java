/*
 * Turns Base64 text or raw bytes into RSA PublicKey and PrivateKey objects through KeyFactory,
 * writes keys out as Base64, generates 1024-bit key pairs, and encrypts or decrypts one block with
 * RSA/ECB/PKCS1Padding. Failures are printed, not thrown. Key parsing and Encrypt return null on
 * failure, while Decrypt returns its input unchanged.
 */
package com.elrotro.wtrade.quoteadapt.system.tool;

import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 这是加密中需要使用的类
 */
public class Rsa {
	public static byte[] getPublicKey(PublicKey key) {
		// getEncoded gives the X.509 form of an RSA public key; wrapping it in X509EncodedKeySpec
		// and reading it back returns the same bytes.
		byte[] keyBytes = key.getEncoded();
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
				keyBytes);
		return x509EncodedKeySpec.getEncoded();
	}

	public static PrivateKey getPrivateKey(String key) {
		PrivateKey prikey = null;
		try {

			// The Base64 text must decode to a DER-encoded PKCS#8 private key, or generatePrivate
			// throws InvalidKeySpecException and the method returns null.
			byte[] buffer = Base64.decode(key);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			prikey = keyFactory.generatePrivate(keySpec);
		} catch (IOException e) {
			e.printStackTrace();
			prikey = null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			prikey = null;
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			prikey = null;
		}
		return prikey;

	}

	public static PublicKey getPublicKey(String publickey) {
		try {
			return getPublicKey(Base64.decode(publickey));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static PublicKey getPublicKey(byte[] buffer) {
		PublicKey pubKey = null;// 功能：在公钥数据前补上X.509头部、末尾补上两个字节后生成公钥实例
		try {
			KeyFactory keyFactory;
			byte[] head = new byte[] { 0x30, (byte) 0x81, (byte) 0x9F, 0x30,
					0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
					(byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00, 0x03,
					(byte) 0x81, (byte) 0x8D, 0x00 };
			// The buffer for the key spec is laid out as the fixed header, then buffer, then the
			// two fixed trailing bytes. If the result is not a valid X.509 key, generatePublic
			// throws, and the catch leaves pubKey null.
			byte[] pk = new byte[buffer.length + head.length + 2];
			System.arraycopy(head, 0, pk, 0, head.length);
			System.arraycopy(buffer, 0, pk, head.length, buffer.length);
			pk[pk.length - 2] = 0;
			pk[pk.length - 1] = 1;
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pk);
			keyFactory = KeyFactory.getInstance("RSA");
			pubKey = keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return pubKey;
	}

	public static String getKeyString(Key key) {
		byte[] keyBytes = key.getEncoded();
		// For a private key this is the PKCS#8 form, which getPrivateKey(String) reads back.
		return Base64.encode(keyBytes, 0, keyBytes.length);
	}

	public static KeyPair genKeys(String nameSeed) {
		KeyPair keys = null;
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			SecureRandom random = new SecureRandom();
			random.setSeed(nameSeed.getBytes());
			keyGen.initialize(1024);// 产生的密钥位数为1024
			keys = keyGen.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return keys;
	}

	public static byte[] Encrypt(byte[] byteContent, Key key) {
		byte[] result = null;
		try {
			// PKCS#1 v1.5 padding takes 11 bytes of each block, so a 1024-bit key takes at most
			// 117 bytes of input. Longer input throws inside doFinal, and the method returns null.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			result = cipher.doFinal(byteContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static byte[] Decrypt(byte[] byteContent, Key key) {
		// result starts as the input, so a failed decryption returns the ciphertext, not null as
		// Encrypt does. With a 1024-bit key the input must be a single 128-byte block.
		byte[] result = byteContent;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			result = cipher.doFinal(byteContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
