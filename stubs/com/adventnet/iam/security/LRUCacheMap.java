/*
 * Stand-in for the platform's LRUCacheMap (outside code that cannot be had): a thread-safe map that
 * evicts its least recently used entry past maxSize and forgets entries older than the expiry.
 */
package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LRUCacheMap<K, V> {

	private record Entry<V>(V value, long time) {
	}

	private final long expiryMillis;
	private final LinkedHashMap<K, Entry<V>> map;

	public LRUCacheMap(int maxSize, int initialCapacity, long expiry, TimeUnit unit) {
		expiryMillis = unit.toMillis(expiry);
		map = new LinkedHashMap<>(initialCapacity, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized V get(Object key) {
		Entry<V> entry = live(key);
		return entry == null ? null : entry.value();
	}

	public synchronized boolean containsKey(Object key) {
		return live(key) != null;
	}

	public synchronized V put(K key, V value) {
		Entry<V> old = map.put(key, new Entry<>(value, System.currentTimeMillis()));
		return old == null ? null : old.value();
	}

	public synchronized int size() {
		map.values().removeIf(this::expired);
		return map.size();
	}

	private Entry<V> live(Object key) {
		Entry<V> entry = map.get(key);
		if (entry != null && expired(entry)) {
			map.remove(key);
			return null;
		}
		return entry;
	}

	private boolean expired(Entry<V> entry) {
		return System.currentTimeMillis() - entry.time() > expiryMillis;
	}
}
