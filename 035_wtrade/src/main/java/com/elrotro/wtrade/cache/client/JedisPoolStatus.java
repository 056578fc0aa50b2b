/*
 * Plain holder pairing one Redis server's ip and port with its JedisPool and an isok flag. Nothing
 * here checks the server, so isok is only what a caller last set, and it is false until then.
 */
package com.elrotro.wtrade.cache.client;

import redis.clients.jedis.JedisPool;

/**
 * 一个 redis 实例的连接池及其可用状态
 */
public class JedisPoolStatus {
	private String ip;
	private int port;
	private JedisPool pool;
	private boolean isok;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public JedisPool getPool() {
		return pool;
	}

	public void setPool(JedisPool pool) {
		this.pool = pool;
	}

	public boolean isIsok() {
		return isok;
	}

	public void setIsok(boolean isok) {
		this.isok = isok;
	}

	@Override
	public String toString() {
		return ip + ":" + port;
	}
}
