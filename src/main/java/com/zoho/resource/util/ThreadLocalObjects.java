/*
 * Gives each thread its own string-keyed map, created empty on first use. Flags such as
 * StorageTransferer.IGNORE_RAC can then pass down a call chain without being parameters.
 */
package com.zoho.resource.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values kept for the current thread.
 */
public class ThreadLocalObjects {

	/**
	 * Entries stay until overwritten, so a reused thread still sees them. Callers reset a flag by
	 * putting null.
	 */
	private static final ThreadLocal<Map<String, Object>> STORE = ThreadLocal.withInitial(HashMap::new);

	public static Object getThreadLocal(String key) {
		return STORE.get().get(key);
	}

	public static Object getThreadLocal(String key, Object defaultValue) {
		// If the key is present but mapped to null, this gives null, not defaultValue.
		return STORE.get().getOrDefault(key, defaultValue);
	}

	public static void addToThreadLocal(String key, Object value) {
		STORE.get().put(key, value);
	}
}
