/*
 * End-to-end tests of StorageTransferer on the example database and, in some tests, on local
 * Redis, Tarantool and memcache. They cover CRUD, refusals, access-check counting, the per-thread
 * GET store, the cache tiers, and how failures become HTTP and error codes. Settings go in as
 * system properties through set, which records each key. reset then clears them after every test,
 * together with ExampleApp's switches and thread-local storage. Each test creates its own row and
 * clears that row's cache entries before it relies on hitFrom, which tells which tier answered.
 */
package com.zoho.resource.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccessException;
import com.zoho.data.DataSpaceCache;
import com.zoho.example.ExampleApp;
import com.zoho.example.ExampleProto.BaseResource;
import com.zoho.protobuf.Message;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ErrorCode;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;
import com.zoho.resource.tarantool.TarantoolRedisDataChecker;
import com.zoho.resource.util.RESTConstants;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import redis.clients.jedis.JedisPooled;

class StorageTransfererTest {

	static final String BASE = "/restapi/example/portal/example/baseresource";
	static final StorageTransferer STORAGE = new StorageTransferer();
	static final RESTProperties RP = RESTProperties.getInstance();
	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time.
	 */
	final List<String> settings = new ArrayList<>();

	@BeforeAll
	static void setUp() throws Exception {
		ExampleApp.setUp();
		DataSpaceCache.init();
	}

	@AfterEach
	void reset() {
		// Clears only the keys this test set, so properties from elsewhere survive.
		settings.forEach(System::clearProperty);
		ExampleApp.allowed = true;
		ExampleApp.customFailure = null;
		ExampleApp.customResourceType = "custom";
		StorageTransferer.enableRESTThreadLocalStorage(false);
	}

	/**
	 * Takes key-value pairs. An odd number of arguments throws when the last value is read.
	 */
	void set(String... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			System.setProperty(keyValues[i], keyValues[i + 1]);
			settings.add(keyValues[i]);
		}
	}

	static PBRepresentation send(Method method, String uri, Message message) throws Exception {
		return STORAGE.transfer(new URI(uri), method, message).getPbrBuilder().build();
	}

	/**
	 * Gives the generated id, read from the first message of the POST reply.
	 */
	static long post(String name) throws Exception {
		return BaseResource.parseFrom(send(Method.POST, BASE, BaseResource.newBuilder().setName(name).build()).getRepresentation(0)).getBaseresourceId();
	}

	static String name(PBRepresentation pbr) throws Exception {
		return BaseResource.parseFrom(pbr.getRepresentation(0)).getName();
	}

	/**
	 * Gives the level and raw message of each record logged under source's class name while action
	 * runs. The handler is removed in finally, so a failing action leaves no capture attached to
	 * the logger.
	 */
	static List<String> logged(Class<?> source, Executable action) throws Throwable {
		List<String> messages = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getLevel() + " " + record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(source.getName());
		logger.addHandler(handler);
		try {
			action.execute();
		} finally {
			logger.removeHandler(handler);
		}
		return messages;
	}

	@Test
	void writesAndReadsOnTheDatabase() throws Exception {
		// A fresh row keeps this test independent of the rows other tests add or delete.
		String uri = BASE + "/" + post("written");
		assertEquals("written", name(send(Method.GET, uri, null)));
		assertEquals(200, send(Method.HEAD, uri, null).getHttpResponseCode());
		assertEquals(200, send(Method.PUT, uri, BaseResource.newBuilder().setName("rewritten").build()).getHttpResponseCode());
		assertEquals("rewritten", name(send(Method.GET, uri, null)));
		assertEquals(200, send(Method.DELETE, uri, null).getHttpResponseCode());
		// After DELETE, GET and HEAD report 404 in the representation rather than throwing.
		assertEquals(404, send(Method.GET, uri, null).getHttpResponseCode());
		assertEquals(404, send(Method.HEAD, uri, null).getHttpResponseCode());
	}

	@Test
	void refusals() throws Exception {
		// A collection GET gets 405 until gets.allowed names the resource.
		assertEquals(405, send(Method.GET, BASE, null).getHttpResponseCode());
		set("gets.allowed", "BaseResource");
		assertEquals(200, send(Method.GET, BASE, null).getHttpResponseCode());
		set("readonly.resources", "BaseResource");
		// A read-only resource makes the POST throw R105, instead of returning an error
		// representation.
		assertEquals(ErrorCode.R105, assertThrows(ResourceException.class, () -> post("read-only")).getErrorCode());
		ExampleApp.allowed = false;
		// A refusal by the access controller also throws, with R106.
		assertEquals(ErrorCode.R106, assertThrows(ResourceException.class, () -> send(Method.GET, BASE + "/1", null)).getErrorCode());
	}

	@Test
	void accessControlRunsOncePerWritableFlow() throws Exception {
		// doProcess runs for the POST but not for the GET, so the count grows by exactly one.
		int before = ExampleApp.accessChecks.get();
		post("checked");
		send(Method.GET, BASE + "/1", null);
		assertEquals(before + 1, ExampleApp.accessChecks.get());
		// If a caller has already set IGNORE_RAC to "true", a nested write skips the check. It
		// also leaves the flag in place.
		ThreadLocalObjects.addToThreadLocal(StorageTransferer.IGNORE_RAC, "true");
		post("nested");
		assertEquals(before + 1, ExampleApp.accessChecks.get());
		assertEquals("true", ThreadLocalObjects.getThreadLocal(StorageTransferer.IGNORE_RAC), "a nested flow leaves the flag to its caller");
		// The thread's map outlives the test, so the flag is cleared by hand.
		ThreadLocalObjects.addToThreadLocal(StorageTransferer.IGNORE_RAC, null);
	}

	@Test
	void threadLocalStoreServesRepeatedGetsUntilAWrite() throws Exception {
		String uri = BASE + "/" + post("local");
		// Enabled after the POST, so only the GETs below use the store.
		StorageTransferer.enableRESTThreadLocalStorage(true);
		JedisPooled redis = new JedisPooled("localhost", 6379);
		// A per-resource counter in a Redis hash. It is null until first used, hence the null case
		// below.
		String count = redis.hget("REST_THREAD_LOCAL_STORE", "example-baseresource");
		RESTRepresentation first = STORAGE.transfer(new URI(uri), Method.GET, null);
		// The second GET gets back the very same object from the thread's store.
		assertSame(first, STORAGE.transfer(new URI(uri), Method.GET, null));
		// Over the two GETs, the counter grows by exactly one.
		assertEquals(count == null ? 1 : Long.parseLong(count) + 1, Long.parseLong(redis.hget("REST_THREAD_LOCAL_STORE", "example-baseresource")));
		// Any write empties the thread's store, even a write to a different row.
		post("write");
		assertNotSame(first, STORAGE.transfer(new URI(uri), Method.GET, null));
	}

	@Test
	void redisReadsThroughAndWritesClear() throws Exception {
		String uri = BASE + "/" + post("cached");
		set("redis.enabled", "true");
		// Clears any earlier entry, so the first GET must go to the database.
		RP.getClusterTransferer().handleClearance(new URI(uri));
		// The first GET comes from the database and fills Redis, so the second GET is served from
		// Redis.
		assertEquals("DB", send(Method.GET, uri, null).getHitFrom());
		assertEquals("REDIS", send(Method.GET, uri, null).getHitFrom());
		// The PUT clears the cached entry, so the next GET shows the new name.
		send(Method.PUT, uri, BaseResource.newBuilder().setName("changed").build());
		assertEquals("changed", name(send(Method.GET, uri, null)));
		String join = uri + "/join/baseresource.eventnotes";
		send(Method.GET, join, null);
		// The join GET is cached under its own URI, separately from the plain instance.
		assertNotNull(RP.getClusterTransferer().doGET(new URI(join), null));
		assertEquals("REDIS", send(Method.GET, join, null).getHitFrom());
		set("redis.excluded", "BaseResource");
		assertEquals("DB", send(Method.GET, uri, null).getHitFrom());
	}

	@Test
	void clusterSyncFollowsRedis() throws Throwable {
		String uri = BASE + "/" + post("synced");
		set("redis.enabled", "true", "cluster.sync.enabled", "true");
		// Both tiers are cleared, so the GET below fills them afresh.
		RP.getClusterTransferer().handleClearance(new URI(uri));
		RP.getSyncTransferer().handleClearance(new URI(uri));
		// With cluster sync on, this GET also stores the reply in Tarantool.
		send(Method.GET, uri, null);
		assertEquals("TARANTOOL", RP.getSyncTransferer().doGET(new URI(uri), null).getPBROrBuilder().getHitFrom());

		set("tarantool.cache.enabled", "true", "iam3.tarantool.data.check", "true");
		// Writing through the local transferer changes the row. Only the Tarantool entry is then
		// cleared, so the tiers disagree, and with the data check on, the GET logs a warning
		// first.
		RP.getLocalTransferer().transfer(new URI(uri), Method.PUT, BaseResource.newBuilder().setName("behind the caches").build());
		RP.getSyncTransferer().handleClearance(new URI(uri));
		assertTrue(logged(TarantoolRedisDataChecker.class, () -> send(Method.GET, uri, null)).get(0).startsWith("WARNING"));
		set("enable.Tarantool", "true");
		assertEquals("TARANTOOL", send(Method.GET, uri, null).getHitFrom());

		// A POST of a different row still leaves no Tarantool entry for uri.
		post("cleared");
		assertNull(RP.getSyncTransferer().doGET(new URI(uri), null));
	}

	@Test
	void memcacheUnlessIgnored() throws Exception {
		String uri = BASE + "/" + post("memcached");
		set("memcache.enabled", "true");
		// After the clearance, the first GET fills memcache and the second is served from it.
		RP.getMemcacheTransferer().handleClearance(new URI(uri));
		send(Method.GET, uri, null);
		assertEquals("MEMCACHE", send(Method.GET, uri, null).getHitFrom());
		URI ignoring = new URI(uri);
		// The header sends this GET to the database even though memcache holds the entry.
		ignoring.addHeader(RESTConstants.HTTPHeader.IGNORE_MEMCACHE, "true");
		assertEquals("DB", STORAGE.transfer(ignoring, Method.GET, null).getPBROrBuilder().getHitFrom());
	}

	@Test
	void customResourceGoesToItsHandler() throws Exception {
		// The custom node is routed to ExampleApp's transfer, not to the database.
		assertEquals("CUSTOM", send(Method.GET, "/restapi/example/portal/example/custom", null).getHitFrom());
	}

	@Test
	void databaseFailuresNameTheirColumns() throws Exception {
		long id = post("unique");
		// The unique key on NAME turns a duplicate into 400 Z102, naming the table and the column.
		PBRepresentation duplicate = send(Method.POST, BASE, BaseResource.newBuilder().setName("unique").build());
		assertEquals(List.of(400, "Z102", "BaseResource", List.of("NAME")),
				List.of(duplicate.getHttpResponseCode(), duplicate.getErrorCode(), duplicate.getErrorResource(), duplicate.getErrorColumnList()));
		// A message with no name is refused with Z103, also naming NAME.
		PBRepresentation empty = send(Method.PUT, BASE + "/" + id, BaseResource.getDefaultInstance());
		assertEquals(List.of("Z103", List.of("NAME")), List.of(empty.getErrorCode(), empty.getErrorColumnList()));
		// event_notes is not a column of BaseResource, so the generated SQL fails with 500 Z113.
		PBRepresentation badSql = send(Method.GET, BASE + "?event_notes=1", null);
		assertEquals(List.of(500, "Z113"), List.of(badSql.getHttpResponseCode(), badSql.getErrorCode()));
	}

	@Test
	void otherFailures() throws Throwable {
		PBRepresentation.Builder noRows = PBRepresentation.newBuilder();
		// A "No rows found" message gives 404 with no error code set.
		StorageTransferer.handleException(new URI(BASE), null, noRows, new DataAccessException("No rows found for the table UserDomains in this DataObject"));
		assertEquals(404, noRows.getHttpResponseCode());
		assertFalse(noRows.hasErrorCode());
		PBRepresentation.Builder noMessage = PBRepresentation.newBuilder();
		// A DataAccessException with a null message gives 400 Z101.
		StorageTransferer.handleException(new URI(BASE), null, noMessage, new DataAccessException(null));
		assertEquals(List.of(400, "Z101"), List.of(noMessage.getHttpResponseCode(), noMessage.getErrorCode()));

		String custom = "/restapi/example/portal/example/custom";
		// An unchecked failure in the custom handler becomes 500 Z101 in the representation.
		ExampleApp.customFailure = new IllegalStateException("broken");
		PBRepresentation broken = send(Method.GET, custom, null);
		assertEquals(List.of(500, "Z101"), List.of(broken.getHttpResponseCode(), broken.getErrorCode()));
		// A102 from the handler gives 404. A103 is rethrown to the caller.
		ExampleApp.customFailure = new ResourceException(ErrorCode.A102);
		assertEquals(404, send(Method.GET, custom, null).getHttpResponseCode());
		ExampleApp.customFailure = new ResourceException(ErrorCode.A103);
		assertEquals(ErrorCode.A103, assertThrows(ResourceException.class, () -> send(Method.GET, custom, null)).getErrorCode());
		ExampleApp.customFailure = null;
		// If the handler reports a type other than its own resource, the transferer throws Z101.
		ExampleApp.customResourceType = "baseresource";
		assertEquals(ErrorCode.Z101, assertThrows(ResourceException.class, () -> send(Method.GET, custom, null)).getErrorCode());

		set("uri.log.threshold", "0");
		assertTrue(logged(StorageTransferer.class, () -> send(Method.GET, BASE + "/1", null)).get(0).startsWith("INFO URI access log"));
	}
}
