/*
 * Reads wtrade.properties from the classpath root on the first lookup and answers every later
 * lookup from that one Properties object; the lock makes concurrent first calls load it only once.
 */
package com.elrotro.wtrade.config;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 读取 classpath 下的 wtrade.properties 配置
 */
public class ConfigReader {
	private static Logger logger = Logger.getLogger(ConfigReader.class);
	private static Properties props;

	/**
	 * 获取配置项，不存在时返回 null
	 * @param key
	 * @return
	 */
	public static synchronized String getString(String key) {
		// props is assigned before loading, so a missing or unreadable file is not tried again on
		// later calls.
		if (props == null) {
			props = new Properties();
			try (InputStream in = ConfigReader.class.getResourceAsStream("/wtrade.properties")) {
				if (in != null) {
					props.load(in);
				}
			} catch (Exception e) {
				logger.error("Could not read wtrade.properties", e);
			}
		}
		return props.getProperty(key);
	}
}
