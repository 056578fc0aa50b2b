/*
 * Wraps java.util.Base64. encode gives the basic alphabet with no line breaks. decode uses the
 * MIME decoder, which skips characters outside the alphabet such as line breaks, and malformed
 * input becomes an IOException.
 */
package com.elrotro.wtrade.quoteadapt.system.tool;

import java.io.IOException;

/**
 * Base64 编解码（密钥和密文的文本形式）
 */
public class Base64 {

	public static String encode(byte[] data) {
		return encode(data, 0, data.length);
	}

	public static String encode(byte[] data, int offset, int len) {
		byte[] part = new byte[len];
		System.arraycopy(data, offset, part, 0, len);
		return java.util.Base64.getEncoder().encodeToString(part);
	}

	public static byte[] decode(String data) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
