/*
 * Keeps cached values in a single ehcache Cache named wtrade, reached through a lazily created
 * instance that newInstance guards with a class lock. Every writer goes through put, which gives
 * each entry its own time to live in seconds. Strings and longs are read back by converting the
 * stored object with toString. incr and decr emulate counters by reading, adding and storing under
 * the instance lock. stop shuts the manager down and clears the instance, so the next newInstance
 * builds a new one.
 */
package com.elrotro.wtrade.cache.client;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * 说明：本地缓存（ehcache），redis 未启用或连接失败时使用
 */
public class EhCacheImpl implements CacheImpl {

	private static final String CACHE_NAME = "wtrade";
	private static EhCacheImpl uniqueInstance;

	private net.sf.ehcache.CacheManager cacheManager;
	private Cache cache;

	private EhCacheImpl() {
		// CacheManager.create returns the shared manager, so the wtrade cache may already exist;
		// the check avoids adding it twice.
		cacheManager = net.sf.ehcache.CacheManager.create();
		if (!cacheManager.cacheExists(CACHE_NAME)) {
			cacheManager.addCache(CACHE_NAME);
		}
		cache = cacheManager.getCache(CACHE_NAME);
	}

	public static synchronized EhCacheImpl newInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new EhCacheImpl();
		}
		return uniqueInstance;
	}

	private void put(String key, Object value, int expiration) {
		Element element = new Element(key, value);
		element.setTimeToLive(expiration);
		cache.put(element);
	}

	@Override
	public void add(String key, Object object, int expiration) {
		put(key, object, expiration);
	}

	@Override
	public void set(String key, Object value, int expiration) {
		put(key, value, expiration);
	}

	@Override
	public void addString(String key, String value, int expiration) {
		put(key, value, expiration);
	}

	@Override
	public void addLong(String key, Long value, int expiration) {
		put(key, value, expiration);
	}

	@Override
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	@Override
	public Long getLong(String key) {
		Object value = get(key);
		// A stored value that is not numeric text makes Long.valueOf throw NumberFormatException.
		return value == null ? null : Long.valueOf(value.toString());
	}

	@Override
	public boolean safeAdd(String key, Object object, int expiration) {
		try {
			add(key, object, expiration);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Object get(String key) {
		Element element = cache.get(key);
		return element == null ? null : element.getObjectValue();
	}

	/**
	 * 与 redis 的 incrBy 一致：不存在的 key 从 0 开始
	 */
	@Override
	public synchronized long incr(String key, int amount) {
		// Because the method is synchronized, two incr calls cannot read the same old value.
		Object value = get(key);
		// For example, a missing key incremented by 5 stores and returns 5, and a stored 5 then
		// decremented by 2 gives 3.
		long result = (value == null ? 0 : Long.parseLong(value.toString())) + amount;
		// The new Element carries no per-entry time to live of its own.
		cache.put(new Element(key, Long.valueOf(result)));
		return result;
	}

	@Override
	public long decr(String key, int amount) {
		// Negating the amount reuses incr's lock and its start-from-zero rule.
		return incr(key, -amount);
	}

	@Override
	public void delete(String key) {
		cache.remove(key);
	}

	@Override
	public boolean safeDelete(String key) {
		try {
			// remove returns whether an entry was present, so a missing key also gives false.
			return cache.remove(key);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void stop() {
		cacheManager.shutdown();
		// Clearing the field lets the next newInstance build a fresh manager and cache.
		uniqueInstance = null;
	}
}
