/*
 * Keeps cache entries as byte arrays in the Tarantool space rest, one tuple per key holding the
 * key and then the value. The constructor opens the client once from the host and port properties.
 * get and put both go through that shared client's synchronous operations.
 */
package com.zoho.resource.tarantool;

import com.zoho.resource.RESTProperties;
import com.zoho.resource.internal.CacheTransferer;

import java.util.List;

import org.tarantool.Iterator;
import org.tarantool.TarantoolClient;
import org.tarantool.TarantoolClientConfig;
import org.tarantool.TarantoolClientImpl;

/**
 * The cluster cache on Tarantool, in the space rest at tarantool.host:tarantool.port.
 */
public class TarantoolTransferer extends CacheTransferer {

	/**
	 * Made once per transferer and shared by get and put. Every call blocks until Tarantool
	 * answers.
	 */
	private final TarantoolClient client;

	public TarantoolTransferer() {
		super("TARANTOOL");
		RESTProperties rp = RESTProperties.getInstance();
		// When the properties are unset this gives "localhost:3301".
		client = new TarantoolClientImpl(rp.get("tarantool.host", "localhost") + ":" + rp.get("tarantool.port", "3301"), new TarantoolClientConfig());
	}

	@Override
	protected byte[] get(String key) {
		// The select uses offset 0, limit 1 and an EQ match on the primary index, so at most one
		// tuple comes back.
		List<?> tuples = client.syncOps().select("rest", "primary", List.of(key), 0, 1, Iterator.EQ);
		// Field 1 is the value that put stored after the key in field 0. No tuple means a cache
		// miss, which is given as null.
		return tuples.isEmpty() ? null : (byte[]) ((List<?>) tuples.get(0)).get(1);
	}

	@Override
	protected void put(String key, byte[] value) {
		// replace inserts or overwrites, so repeated puts of one key leave a single tuple.
		client.syncOps().replace("rest", List.of(key, value));
	}
}
