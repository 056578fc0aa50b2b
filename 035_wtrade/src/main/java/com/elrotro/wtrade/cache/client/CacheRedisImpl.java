/*
 * Redis-backed cache that spreads keys over one JedisPool per host listed in redis.ip. Every
 * operation hashes the key to pick a pool, moves on to the next usable pool if that one is down,
 * borrows a Jedis, runs one command, and returns the connection in finally. Each pool carries an
 * isok flag: getJedis clears it when a borrow fails, and connect sets it again. A scheduled
 * monitor calls connect on every pool so that failed hosts rejoin. Objects are stored as
 * Java-serialized bytes through ClassLoaderService. The String and Long methods store plain
 * strings, so the two families cannot read each other's values.
 */
package com.elrotro.wtrade.cache.client;

import com.elrotro.wtrade.config.ConfigReader;
import com.elrotro.wtrade.util.hash.HashAlgorithm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * 说明：redis 的连接池管理
 * 
 */
public class CacheRedisImpl implements CacheImpl {

	/**
	 * The order is fixed at construction and the key hash indexes into this list, so changing the
	 * host list sends most keys to different pools.
	 */
	private List<JedisPoolStatus> jedisPools = new ArrayList<JedisPoolStatus>();
	private Logger logger = Logger.getLogger(CacheRedisImpl.class);
	/**
	 * Seconds between monitor runs.
	 */
	private int heartbeat_interval = 30;
	/**
	 * Static, so each new instance overwrites the serializer used by all instances.
	 */
	private static ClassLoaderService classLoaderService;
	
	public CacheRedisImpl(ClassLoaderService classLoaderService ) throws IOException {
 
		CacheRedisImpl.classLoaderService = classLoaderService;

		JedisPoolConfig conf = this.getConfig();
		String ip_port = ConfigReader.getString("redis.ip");
		// A blank or missing redis.ip ends the JVM through System.exit(0) instead of throwing, so
		// CacheManager's fallback never runs for this case.
		if (ip_port == null || "".equals(ip_port.trim()))
		{
			logger.error("please set redis.ip,or System.exit(0)");
			System.exit(0);
			return;
		}

		String[] ips = ip_port.split(",");
		// A value made only of commas, such as ",", splits into an empty array, which this check
		// catches.
		if (ips == null || ips.length < 1)
		{
			logger.error("please set redis.ip,or System.exit(0)");
			System.exit(0);
			return;
		}
		for (String ipPort : ips)
		{
			// "hostA:6380" gives host hostA on port 6380, and "hostA" keeps port 6379. Three or
			// more parts leave the host empty, and a non-numeric port throws NumberFormatException
			// out of the constructor.
			String[] tmpips = ipPort.split(":");
			String ip = "";
			int port = 6379;
			if (tmpips.length == 1)
			{
				ip = tmpips[0];
			}
			if (tmpips.length == 2)
			{
				ip = tmpips[0];
				port = Integer.valueOf(tmpips[1]);
			}
			JedisPoolStatus jps = new JedisPoolStatus();
			// Set true before the check and left for connect to decide. A pool that fails is still
			// added to the list so the monitor can retry it.
			jps.setIsok(true);
			jps.setIp(ip);
			jps.setPort(port);
			jps.setPool(new JedisPool(conf, ip, port));
			jedisPools.add(jps);
			// 启动失败的记录进来 监听程序再去处理他
			if (!this.connect(jps))
			{
				logger.error("connect reis IP: " + ip + " port:" + port
						+ "  fail!");
				System.out.println("connect redis IP: " + ip + " port:" + port
						+ "  fail!");
			}
		}
		// The first monitor run comes 10 seconds after construction.
		this.startMonitor();
	}

	/**
	 * Every pool setting comes from config. A missing integer key makes Integer.valueOf throw
	 * NumberFormatException and aborts the constructor, while a missing boolean key reads as
	 * false.
	 */
	private JedisPoolConfig getConfig() {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxIdle(Integer
				.valueOf(ConfigReader.getString("redis.pool.maxIdle")));// 最大允许闲置数量
		config.setMaxTotal(Integer.valueOf(ConfigReader
				.getString("redis.pool.maxTotal")));// 最大连接数
		config.setMaxWaitMillis(Integer.valueOf(ConfigReader
				.getString("redis.pool.maxWait")).intValue());// 获取连接时最大等待毫秒数,如果超时就抛异常
		config.setTestOnBorrow(Boolean.valueOf(ConfigReader
				.getString("redis.pool.testOnBorrow")));// 在获取连接的时候检查是否有效
		config.setTestOnReturn(Boolean.valueOf(ConfigReader
				.getString("redis.pool.testOnReturn")));// 在进行returnObject对对象进行校验
		return config;
	}

	@Override
	public void add(String key, Object object, int expiration) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return;
		}
		try {
			// SETEX overwrites any existing value, so add behaves the same as set here.
			jds.setex(key.getBytes(), expiration,
					classLoaderService.serialize(object));
		} catch (Exception e) {
			this.returnBrokenJedis(jps, jds);
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			this.returnJedis(jps, jds);
		}
	}

	@Override
	public Object get(String key) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return null;
		}
		try {
			// A missing key gives null. Bytes that cannot be deserialized also give null, because
			// ClassLoaderService swallows the error.
			byte[] items = jds.get(key.getBytes());
			if (items == null) {
				return null;
			}
			return classLoaderService.deserialize(items);

		} catch (Exception e) {
			e.printStackTrace();
			this.returnBrokenJedis(jps, jds);
			logger.error(e.getMessage(), e);
		} finally {
			this.returnJedis(jps, jds);
		}
		return null;
	}

	@Override
	public void stop() {
		for(JedisPoolStatus poolStatus : this.jedisPools)
		{
			if(poolStatus ==null || poolStatus.getPool() == null){
				continue;
			}
			// Once destroyed, the pool is marked unusable, so operations made after stop return
			// null, false or -1.
			poolStatus.getPool().destroy();
			poolStatus.setIsok(false);
			
		}
	}

	public JedisPoolStatus getCurrentJedisPoolStatus(String key) {
		// The suffix is appended before FNV1_32 hashing, and the modulo picks the home pool.
		// Example with 3 pools: a hash of 10 gives index 1; if pool 1 is down, the loop below
		// tries 2 and then 0.
		long id = HashAlgorithm.FNV1_32_HASH.hash(key + "REDISS_KEY");
		int size = jedisPools.size();
		int ida = (int) (id % size);
		JedisPoolStatus jpds = jedisPools.get(ida);
		boolean isok = this.isConnected(jpds);
		if (isok) {
			return jpds;
		}
		// 循环找后面可用的实例
		for (int i = 0; i < size - 1; i++) {
			// Wraps around the list. With size 3 and ida 2, i=0 gives tmp 3, which becomes 0, and
			// i=1 gives 4, which becomes 1.
			int tmp = ida + 1 + i;
			if (tmp > size - 1) {
				tmp = tmp - size;
			}
			isok = this.isConnected(jedisPools.get(tmp));
			if (isok) {
				return jedisPools.get(tmp);
			}
		} // 如果没找到 就返回null
		// Reaching this point means no pool was usable. The null makes getJedis return null and
		// every operation return its empty result.
		if (!this.isConnected(jpds)) {
			return null;
		}
		return null;

	}

	/**
	 * Only a failed borrow marks a pool down; an error while running a command on a borrowed
	 * connection leaves isok unchanged.
	 */
	private Jedis getJedis(JedisPoolStatus jds) {
		if (jds == null || !jds.isIsok() || jds.getPool() == null) {
			return null;
		}
		Jedis jedis = null;
		try {
			jedis = jds.getPool().getResource();
			jds.setIsok(true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// 取连接失败 标记此池不可用 下次不再从此池中取连接
			e.printStackTrace();
			jds.setIsok(false);
			return null;
		}
		return jedis;
	}

	/**
	 * Reads the flag only, with no network round trip. A host that dropped since the last check
	 * counts as connected until a borrow from it fails.
	 */
	public boolean isConnected(JedisPoolStatus jds) {
		boolean isok = false;
		try {
			if (jds == null || !jds.isIsok() || jds.getPool() == null) {
				return false;
			}
			isok = jds.isIsok();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			 e.printStackTrace();
		}
		return isok;
	}

	/**
	 * Called at startup and by the monitor. It borrows a connection and connects it explicitly, so
	 * an unreachable host sets isok false here, and a success sets it true and revives the pool.
	 */
	public boolean connect(JedisPoolStatus jds) {
		try {
			if (jds == null || jds.getPool() == null) {
				return false;
			}
			Jedis jds1 = jds.getPool().getResource();
			jds1.connect();
			jds.setIsok(true);
			this.returnJedis(jds, jds1);
			logger.info("connect reids " + jds.toString() + " ok");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.info("connect redis " + jds.toString() + "  err");
			jds.setIsok(false);
			return false;
		}
		return true;
	}

	public void returnJedis(JedisPoolStatus jds, Jedis jds1) {
		if (jds == null || jds.getPool() == null) {
			return;
		}
		try {
			// If the normal return fails, the connection is returned as broken so the pool can
			// discard it.
			jds.getPool().returnResource(jds1);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			this.returnBrokenJedis(jds, jds1);
		}
	}

	public void returnBrokenJedis(JedisPoolStatus jds, Jedis jds1) {
		if (jds == null || jds.getPool() == null) {
			return;
		}
		try {
			jds.getPool().returnBrokenResource(jds1);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void startMonitor() {

		ScheduledExecutorService scheduledThreadPool = Executors
				.newSingleThreadScheduledExecutor();

		// Checks every pool on each run, healthy or not. The catch keeps an exception from
		// escaping, because scheduleAtFixedRate stops repeating a task that throws.
		scheduledThreadPool.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					for (JedisPoolStatus jds : jedisPools) {
						if (connect(jds)) {

						}
					}

				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}

			}
		}, 10, heartbeat_interval, TimeUnit.SECONDS);// 第一次执行等待10s 以后每隔heartbeat_interval秒执行
														// 每次执行时长另算

	}

	@Override
	public boolean safeAdd(String key, Object object, int expiration) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return false;
		}
		try {
			jds.setex(key.getBytes(), expiration,
					classLoaderService.serialize(object));
		} catch (Exception e) {
			this.returnBrokenJedis(jps, jds);
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			this.returnJedis(jps, jds);
		}
		return true;
	}

	@Override
	public long incr(String key, int by) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return -1;
		}
		long result = -1;
		try {
			// Redis treats a missing key as 0 before adding, and rejects a value that is not an
			// integer, such as serialized bytes written by add.
			result = jds.incrBy(key, by);
		} catch (Exception e) {
			this.returnBrokenJedis(jps, jds);
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			this.returnJedis(jps, jds);
		}
		return result;
	}

	@Override
	public long decr(String key, int by) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return -1;
		}
		long result = -1;
		try {
			result = jds.decrBy(key, by);
		} catch (Exception e) {
			this.returnBrokenJedis(jps, jds);
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			this.returnJedis(jps, jds);
		}
		return result;
	}

	@Override
	public void delete(String key) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return;
		}
		try {
			// A failure is only logged here; use safeDelete to learn whether the delete worked.
			jds.del(key);
		} catch (Exception e) {
			this.returnBrokenJedis(jps, jds);
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			this.returnJedis(jps, jds);
		}
	}

	@Override
	public boolean safeDelete(String key) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return false;
		}
		try {
			jds.del(key);
		} catch (Exception e) {
			this.returnBrokenJedis(jps, jds);
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			this.returnJedis(jps, jds);
		}
		return true;
	}

	@Override
	public void set(String key, Object object, int expiration) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return;
		}
		try {
			jds.setex(key.getBytes(), expiration,
					classLoaderService.serialize(object));
		} catch (Exception e) {
			this.returnBrokenJedis(jps, jds);
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			this.returnJedis(jps, jds);
		}

	}

	@Override
	public void addString(String key, String value, int expiration) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return;
		}
		try {
			// Stored as a plain string that getString can read. get would try to deserialize it
			// and return null.
			jds.setex(key, expiration, value);
		} catch (Exception e) {
			this.returnBrokenJedis(jps, jds);
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			this.returnJedis(jps, jds);
		}

	}

	@Override
	public void addLong(String key, Long value, int expiration) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return;
		}
		try {
			// A null value throws inside the try and is only logged.
			jds.setex(key, expiration, value.toString());
		} catch (Exception e) {
			this.returnBrokenJedis(jps, jds);
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			this.returnJedis(jps, jds);
		}
	}

	@Override
	public String getString(String key) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return null;
		}
		try {
			return jds.get(key);
		} catch (Exception e) {
			this.returnBrokenJedis(jps, jds);
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			this.returnJedis(jps, jds);
		}

		return null;
	}

	@Override
	public Long getLong(String key) {
		JedisPoolStatus jps = this.getCurrentJedisPoolStatus(key);
		Jedis jds = this.getJedis(jps);
		if (jds == null) {
			return null;
		}
		try {
			// A missing key or a non-numeric value makes Long.valueOf throw. The error is logged,
			// the connection is returned as broken, and the result is null.
			return Long.valueOf(jds.get(key));
		} catch (Exception e) {
			this.returnBrokenJedis(jps, jds);
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			this.returnJedis(jps, jds);
		}

		return null;
	}
}
