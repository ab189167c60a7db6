/*
 * One Jedis pool serves both these counters and RedisTransferer, through the package-visible
 * JEDIS. The pool is made from redis.host and redis.port when the class loads. Instances are
 * cached per hash name.
 */
package com.zoho.resource.redis;

import com.zoho.resource.RESTProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPooled;

/**
 * Counters kept in the Redis hash of the given name, at redis.host:redis.port.
 */
public class RedisStats {

	static final JedisPooled JEDIS = new JedisPooled(RESTProperties.getInstance().get("redis.host", "localhost"), Integer.parseInt(RESTProperties.getInstance().get("redis.port", "6379")));
	private static final Map<String, RedisStats> STATS = new ConcurrentHashMap<>();

	private final String name;

	private RedisStats(String name) {
		this.name = name;
	}

	public static RedisStats getInstance(String name) {
		return STATS.computeIfAbsent(name, RedisStats::new);
	}

	public void increment(String key) {
		// Redis creates a missing hash and field, starting the count from 0.
		JEDIS.hincrBy(name, key, 1);
	}
}
