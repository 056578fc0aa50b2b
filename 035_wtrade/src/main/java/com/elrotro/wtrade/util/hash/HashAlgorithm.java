/*
 * FNV-1 over the key's UTF-8 bytes: each step multiplies by the prime, masks to 32 bits, then XORs
 * in the byte.
 */
package com.elrotro.wtrade.util.hash;

/**
 * key 分布用的哈希算法
 */
public enum HashAlgorithm {
	/**
	 * 32 位 FNV-1 哈希，结果为 0 到 2^32-1 的非负数
	 */
	FNV1_32_HASH;

	private static final long FNV_32_INIT = 2166136261L;
	private static final long FNV_32_PRIME = 16777619L;

	public long hash(String key) {
		long rv = FNV_32_INIT;
		for (byte b : key.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			// The mask keeps rv below 2^32, so the product stays below 2^56 and the long never
			// overflows.
			rv = (rv * FNV_32_PRIME) & 0xffffffffL;
			rv ^= (b & 0xff);
		}
		return rv;
	}
}
