/*
 * Stores keys as UTF-8 bytes and values as raw bytes, with no expiry. A missing key reads as null,
 * which CacheTransferer treats as a miss.
 */
package com.zoho.resource.redis;

import com.zoho.resource.internal.CacheTransferer;

import java.nio.charset.StandardCharsets;

/**
 * The cluster cache on Redis, through the connection of RedisStats.
 */
public class RedisTransferer extends CacheTransferer {

	public RedisTransferer() {
		super("REDIS");
	}

	@Override
	protected byte[] get(String key) {
		return RedisStats.JEDIS.get(key.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected void put(String key, byte[] value) {
		RedisStats.JEDIS.set(key.getBytes(StandardCharsets.UTF_8), value);
	}
}
