/*
 * Reads settings through one lookup method, get, where system properties win, and derives the
 * boolean, list and typed views from it. Handlers, the access controller and custom transferers
 * are built by reflection from class names; the local, memcache, Redis and Tarantool transferers
 * are built directly. All of them share one map, so each is made at most once per process. The
 * runtime config enable.Tarantool decides, on every call, which cluster store serves and which is
 * the other.
 */
package com.zoho.resource;

import com.zoho.resource.Transferer.Method;
import com.zoho.resource.internal.CacheTransferer;
import com.zoho.resource.internal.LocalTransferer;
import com.zoho.resource.internal.MemcacheTransferer;
import com.zoho.resource.redis.RedisTransferer;
import com.zoho.resource.tarantool.TarantoolTransferer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The settings of this process, from the classpath file rest.properties. A system property of the
 * same name overrides each key. The handlers and transferers are made once, when first asked for.
 */
public class RESTProperties {

	private static final RESTProperties INSTANCE = new RESTProperties();

	private final Properties properties = new Properties();
	private final Map<String, Object> made = new ConcurrentHashMap<>();

	private RESTProperties() {
		// A missing file is not an error: every key then falls back to system properties or
		// defaults. A read failure is rethrown unchecked, and because the static instance is built
		// here, the class then fails to load.
		try (InputStream in = RESTProperties.class.getClassLoader().getResourceAsStream("rest.properties")) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static RESTProperties getInstance() {
		return INSTANCE;
	}

	public String get(String key, String defaultValue) {
		// Example: a file with redis.enabled=true and -Dredis.enabled=false yields "false"; with
		// neither set, the result is defaultValue.
		return System.getProperty(key, properties.getProperty(key, defaultValue));
	}

	private boolean is(String key) {
		return Boolean.parseBoolean(get(key, "false"));
	}

	private boolean isListed(String key, String resource) {
		for (String listed : get(key, "").split(",")) {
			// Entries are trimmed and compared ignoring case, so gets.allowed=Deals, Notes matches
			// "notes". An unset key splits to one empty entry, so only an empty resource name
			// matches it.
			if (listed.trim().equalsIgnoreCase(resource)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private <T> T once(String name, Supplier<T> maker) {
		// computeIfAbsent on the ConcurrentHashMap runs maker at most once per name. If maker
		// throws, nothing is stored and the next call tries again.
		return (T) made.computeIfAbsent(name, n -> maker.get());
	}

	private <T> T instanceOf(String key) {
		// An unset key returns null without caching, so setting it later still takes effect. Once
		// an instance is made, later changes to the class name are not seen.
		String className = get(key, null);
		if (className == null) {
			return null;
		}
		return once(key, () -> {
			try {
				// The class needs a public no-argument constructor. The cast is unchecked, so a
				// class of the wrong type surfaces as a ClassCastException in the typed getter
				// that called this.
				return (T) Class.forName(className).getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Can not make " + className + " for " + key, e);
			}
		});
	}

	public RESTProperties initRESTHandler() {
		// Makes the handler now, so a missing or unbuildable class fails at this call instead of
		// at first use.
		getRestHandler();
		return this;
	}

	public boolean hasRestHandler() {
		return getRestHandler() != null;
	}

	public RESTHandler getRestHandler() {
		return instanceOf("rest.handler");
	}

	public AccessController getAccessController() {
		return instanceOf("access.controller");
	}

	public Transferer getCustomResourceHandler(String resource) {
		// Each resource has its own lower-cased key, such as custom.handler.deals for "Deals".
		return instanceOf("custom.handler." + resource.toLowerCase());
	}

	public boolean isAllowedForGETs(String resource) {
		return isListed("gets.allowed", resource);
	}

	public boolean isResourceWriteAllowed(Method method, String resource) {
		// Reads always pass. A POST, PUT or DELETE fails only for a resource listed in
		// readonly.resources: a PUT on Audit with readonly.resources=Audit gives false.
		return !method.isWritable() || !isListed("readonly.resources", resource);
	}

	public boolean isRedisCacheEnabled(URI uri) {
		return is("redis.enabled");
	}

	public boolean isExcludedFromRedis(URI uri) {
		return isListed("redis.excluded", uri.getResourceType());
	}

	public boolean isMemcacheEnabled(URI uri) {
		return is("memcache.enabled");
	}

	public boolean isClusterSyncEnabled() {
		return is("cluster.sync.enabled");
	}

	public boolean getTarantoolCacheEnabledProperty() {
		return is("tarantool.cache.enabled");
	}

	/**
	 * The setting read as the type of its default, or the default when it is not set.
	 */
	public Object getRuntimeConfig(String key, Object defaultValue) {
		// Examples: "TRUE" with default false gives Boolean.TRUE, and "42" with default 0 gives
		// 42. A null or String default returns the raw text. A non-numeric value with a number
		// default throws NumberFormatException.
		String value = get(key, null);
		if (value == null) {
			return defaultValue;
		}
		if (defaultValue instanceof Boolean) {
			return Boolean.valueOf(value);
		}
		if (defaultValue instanceof Integer) {
			return Integer.valueOf(value);
		}
		return defaultValue instanceof Long ? Long.valueOf(value) : value;
	}

	/**
	 * True when uri.log.threshold is set (in ms) and the request took at least that long.
	 */
	public boolean isURILoggable(long timeDuration) {
		// The default of -1 turns this off. With a threshold of 500, a 500 ms request is loggable
		// and a 499 ms one is not. A non-numeric setting throws NumberFormatException.
		long threshold = Long.parseLong(get("uri.log.threshold", "-1"));
		return threshold >= 0 && timeDuration >= threshold;
	}

	public boolean isDevelopment() {
		return is("development");
	}

	public boolean isLogDisabled() {
		return is("log.disabled");
	}

	public Transferer getLocalTransferer() {
		return once("local", LocalTransferer::new);
	}

	/** Redis, or Tarantool while the runtime config enable.Tarantool is on. */
	public CacheTransferer getClusterTransferer() {
		// The setting is read on every call, so changing it switches stores at once.
		// getSyncTransferer tests the same setting the other way round, so the two never return
		// the same store.
		return (Boolean) getRuntimeConfig("enable.Tarantool", false) ? tarantool() : redis();
	}

	/** The other of the two cluster stores. */
	public CacheTransferer getSyncTransferer() {
		return (Boolean) getRuntimeConfig("enable.Tarantool", false) ? redis() : tarantool();
	}

	public CacheTransferer getMemcacheTransferer() {
		return once("memcache", MemcacheTransferer::new);
	}

	private CacheTransferer redis() {
		return once("redis", RedisTransferer::new);
	}

	private CacheTransferer tarantool() {
		return once("tarantool", TarantoolTransferer::new);
	}
}
