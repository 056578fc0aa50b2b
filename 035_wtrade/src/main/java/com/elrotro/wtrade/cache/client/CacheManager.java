/*
 * Static facade that all callers go through. Each write first checks that the value is
 * Serializable, converts the duration string with Time.parseDuration, and forwards to the one
 * shared cacheImpl. init must run before any other method: cacheImpl starts null, so any earlier
 * call throws NullPointerException. init picks the Redis client when the config key redis equals
 * "enabled", and falls back to EhCacheImpl if building the Redis client throws. Any other config
 * value goes straight to EhCacheImpl. stop closes whichever backend was chosen.
 */
package com.elrotro.wtrade.cache.client;

import com.elrotro.wtrade.config.ConfigReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.Properties;

import net.sf.ehcache.CacheException;

import org.apache.log4j.Logger;

public class CacheManager {
	private static Logger logger = Logger.getLogger(CacheManager.class);
	private static ClassLoaderService classLoaderService;
	/**
	 * Public and reassigned by each init call, so the most recent call decides the backend for
	 * every caller.
	 */
	public static CacheImpl cacheImpl = null;
	private static Properties p;
	/**
	 * add(添加缓存)
	 * @param key
	 * @param value
	 * @param duration
	 */

	public static void add(String key, Object value, String duration) {
		// A non-serializable value is rejected with CacheException before the backend is touched.
		// A null value passes the check.
		checkSerializable(value);
		cacheImpl.add(key, value, Time.parseDuration(duration));
	}

	
	/**
	 *安全的添加缓存
	 *1.不抛异常
	 * @param key
	 * @param value
	 * @param duration
	 * @return
	 */
	public static boolean safeAdd(String key, Object value, String duration) { 
		checkSerializable(value);
		return cacheImpl.safeAdd(key, value, Time.parseDuration(duration));
	}

	/**
	 * 添加缓存
	 * 1.使用默认有效期
	 * @param key
	 * @param value
	 */
	public static void add(String key, Object value) {
		checkSerializable(value);
		// Time.parseDuration receives null here, and what it returns for null becomes the expiry.
		cacheImpl.add(key, value, Time.parseDuration(null));
	}

	
	/**
	 *设置值
	 * @param key
	 * @param value
	 * @param duration
	 */
	public static void set(String key, Object value, String duration) {
		checkSerializable(value);
		cacheImpl.set(key, value, Time.parseDuration(duration));
	}

	/**
	 * 设置key对应的值
	 * 1.使用默认有效期
	 * @param key
	 * @param value
	 */
	public static void set(String key, Object value) {
		checkSerializable(value);
		cacheImpl.set(key, value, Time.parseDuration(null));
	}

	/**
	 *  原子修改器(增量)
	 *  
	 * @param key
	 * @param by 增量
	 * @return
	 */
	public static long incr(String key, int by) {
		// With the Redis backend, a missing connection or a failed command returns -1, the same
		// value a counter holding -1 would return.
		return cacheImpl.incr(key, by);
	}

	/**
	 *  原子修改器(增量 1)
	 * 
	 * @param key
	 * @return
	 */
	public static long incr(String key) {
		return cacheImpl.incr(key, 1);
	}

	/**
	 *   原子修改器(减量)
	 * @param key
	 * @param by 减量
	 * @return
	 */
	public static long decr(String key, int by) {
		return cacheImpl.decr(key, by);
	}

	/**
	 *   原子修改器(减量1)
	 * @param key
	 * @return
	 */
	public static long decr(String key) {
		return cacheImpl.decr(key, 1);
	}

	/**
	 * 获取缓存
	 * @param key
	 * @return
	 */
	public static Object get(String key) {
		return cacheImpl.get(key);
	}

	
	/**
	 *删除缓存
	 * @param key
	 */
	public static void delete(String key) {
		cacheImpl.delete(key);
	}

	/**
	 *安全删除 ，不抛异常
	 * @param key
	 * @return
	 */
	public static boolean safeDelete(String key) {
		return cacheImpl.safeDelete(key);
	}

	
	/**
	 * 初始化
	 */
	public static void init(ClassLoaderService classLoaderService) {
		// A null argument is replaced by a default ClassLoaderService, so the Redis client always
		// gets a non-null serializer.
		if (classLoaderService == null) {
			CacheManager.classLoaderService = new ClassLoaderService();
		} else {
			CacheManager.classLoaderService = classLoaderService;

		}
		
		// Only the exact string "enabled" selects Redis. A missing key or any other value selects
		// the local cache.
		String redis = ConfigReader.getString("redis");
		if ("enabled".equals(redis)) {
			try {
				// Any exception thrown while building the pools lands in the catch below and
				// switches to the local cache.
				cacheImpl = new CacheRedisImpl(CacheManager.classLoaderService);
				logger.info("Connected to redis");
			} catch (Exception e) {
				logger.error("Error while connecting to redis", e);
				logger.warn("Fallback to local cache");
				e.printStackTrace();
				cacheImpl = EhCacheImpl.newInstance();
			}

		} else {
			cacheImpl = EhCacheImpl.newInstance();
		}
	 
		
	}

	
	
	/**
	 * Makes the same backend choice as init(ClassLoaderService), but always with a fresh default
	 * ClassLoaderService.
	 */
	public static void init() {
		CacheManager.classLoaderService = new ClassLoaderService();
		String redis = ConfigReader.getString("redis");
		if ("enabled".equals(redis)) {
			try {
				cacheImpl = new CacheRedisImpl(CacheManager.classLoaderService);
				logger.info("Connected to redis");
			} catch (Exception e) {
				logger.error("Error while connecting to redis", e);
				logger.warn("Fallback to local cache");
				e.printStackTrace();
				cacheImpl = EhCacheImpl.newInstance();
			}
			 
			 

		} else { 
			cacheImpl = EhCacheImpl.newInstance();
		} 
		
	}

	/**
	 *  关闭缓存
	 */
	public static void stop() {
		cacheImpl.stop() ;
	}

	/**
	 * Shared by all write paths. The NotSerializableException is attached as the cause so that
	 * logs show the offending class name.
	 */
	static void checkSerializable(Object value) {
		if (value != null && !(value instanceof Serializable)) {
			throw new CacheException(
					"Cannot cache a non-serializable value of type "
							+ value.getClass().getName(),
					new NotSerializableException(value.getClass().getName()));
		}
	}

	/**
	 * 添加String数据缓存
	 * @param key
	 * @param value
	 * @param duration
	 */
	public static void addString(String key, String value, String duration) {
		// A null key or value makes this a silent no-op; nothing reaches the backend.
		if(key !=null && value !=null){  
			checkSerializable(value);
			cacheImpl.addString(key, value, Time.parseDuration(duration));
		}
	}
	
	/**
	 * 添加Long数据缓存
	 * @param key
	 * @param value
	 * @param duration
	 */
	public static void addLong(String key, Long value, String duration) {
		checkSerializable(value);
		cacheImpl.addLong(key, value, Time.parseDuration(duration));
	}
	
	/**
	 * 获取String数据缓存
	 * @param key
	 */
	public static String getString(String key) {
		return cacheImpl.getString(key);
	}
	
	/**
	 * 获取Long数据缓存
	 * @param key
	 */
	public static Long getLong(String key) {
		return cacheImpl.getLong(key);
	}
	
	/**
	 * Manual loop that uses CacheRedisImpl directly without init. It writes keys "1113", "1114"
	 * and so on, one per second, and prints each read-back value with the elapsed milliseconds. It
	 * runs until the process is stopped.
	 */
	public static void main(String[] args) throws IOException, InterruptedException{
		Properties p=new Properties(); 
		p.load(CacheManager.class.getResourceAsStream("/wtrade.properties"));
		CacheRedisImpl cacheRedisImpl=new CacheRedisImpl(new ClassLoaderService());
		int i=3;
		while(true){
			long time=System.currentTimeMillis();
			String key="111"+i++;
			cacheRedisImpl.add(key, 2222, 2000);
			Thread.sleep(1000);
			System.err.println(cacheRedisImpl.get(key)+"  "+(System.currentTimeMillis()-time)+"ms");
		}
	}
}
