/*
 * Backs CacheTransferer with memcached. The client connects in the constructor, so a bad host or
 * port fails when the transferer is first requested. Because RESTProperties stores nothing on
 * failure, the next request tries again.
 */
package com.zoho.resource.internal;

import com.zoho.resource.RESTProperties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;

import net.spy.memcached.MemcachedClient;

/**
 * The cache on memcached, at memcached.host:memcached.port.
 */
public class MemcacheTransferer extends CacheTransferer {

	private final MemcachedClient client;

	public MemcacheTransferer() {
		super("MEMCACHE");
		RESTProperties rp = RESTProperties.getInstance();
		try {
			client = new MemcachedClient(new InetSocketAddress(rp.get("memcached.host", "localhost"), Integer.parseInt(rp.get("memcached.port", "11211"))));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	protected byte[] get(String key) {
		return (byte[]) client.get(key);
	}

	@Override
	protected void put(String key, byte[] value) throws Exception {
		// Expiry 0 sets no time limit. Waiting on the future makes the write complete, or throw,
		// before the method returns.
		client.set(key, 0, value).get();
	}
}
