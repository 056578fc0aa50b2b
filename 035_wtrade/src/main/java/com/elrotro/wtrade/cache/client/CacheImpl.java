/*
 * Declares the cache operations that CacheManager forwards every call to: storing objects, strings
 * and longs under a key with an expiration, reading them back, atomic increments and decrements,
 * and deletion. The safe variants report failure by returning false instead of throwing. The Redis
 * implementation passes the expiration straight to SETEX, so it is read there as seconds.
 */
package com.elrotro.wtrade.cache.client;

public interface CacheImpl {
    /**
     *  添加数据
     * @param key
     * @param object
     * @param expiration
     */
	public void add(String key, Object object, int expiration) ;

	
	/**
	 *  设置key对应的数据
	 * @param key
	 * @param value
	 * @param expiration
	 */
	public void set(String key, Object value, int expiration);
	
	
	/**
	 * 添加String数据
	 * @param key
	 * @param value
	 * @param expiration
	 */
	public void addString(String key, String value, int expiration) ;
	
	/**
	 * 添加long数据
	 * @param key
	 * @param value
	 * @param expiration
	 */
	public void addLong(String key, Long value, int expiration) ;
	
	/**
	 * 获取String数据
	 * @param key
	 */
	public String getString(String key) ;
	
	/**
	 * 获取long数据
	 * @param key
	 */
	public Long getLong(String key) ;
	
	
	/**
	 * 1.以安全的放在去缓存数据，不抛异常
	 * @param key
	 * @param object
	 * @param expiration
	 * @return
	 */
	public boolean safeAdd(String key, Object object, int expiration);
	
	/**
	 * 1.获取key对应的数据
	 * @param key
	 * @return
	 */
	public Object get(String key);
	
	/**
	 * 1. 增加数字
	 * @param key
	 * @param amount
	 * @return
	 */
	public long incr(String key, int amount) ;
	
	/**
	 * 1. 减少数字
	 * @param key
	 * @param amount
	 * @return
	 */
	public long decr(String key, int amount) ;
	
	/**
	 * 1.移除key对应的数据
	 * @param key
	 */
	public void delete(String key) ;
	
	/**
	 * 1.安全的移除key对应的数据，不抛异常
	 * @param key
	 * @return
	 */
	public boolean safeDelete(String key);
	
	 /**
	  * Releases the backend's resources. The Redis implementation destroys every pool and marks it
	  * unusable, so every later operation finds no connection.
	  */
	 public void stop();
}
