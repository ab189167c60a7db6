/*
 * Test-side database setup and application hooks. setUp runs example.sql on the database named by
 * db.url, then registers BaseResource metadata with a unique key on NAME. The tests rely on that
 * key to get errors that name the column. As access controller, REST handler and custom
 * transferer, this class answers from static fields that tests change and must reset afterwards.
 * allowed decides access, accessChecks counts doProcess calls, customFailure makes transfer throw,
 * and customResourceType sets the type that transfer reports.
 */
package com.zoho.example;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.protobuf.Message;
import com.zoho.resource.AccessController;
import com.zoho.resource.RESTHandler;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The example app's part, named in its rest.properties: its RESTHandler, its AccessController and
 * the handler of its custom resource. The static fields let a test steer them.
 */
public class ExampleApp implements RESTHandler, AccessController, Transferer {

	/**
	 * volatile, so a change made by a test is seen by whichever thread the REST code calls from.
	 */
	public static volatile boolean allowed = true;
	/**
	 * Never reset: tests compare the value before and after a request.
	 */
	public static final AtomicInteger accessChecks = new AtomicInteger();
	public static volatile Exception customFailure;
	public static volatile String customResourceType = "custom";

	/** Makes the app's tables anew, with its SASAccounts rows, and registers their metadata. */
	public static void setUp() throws Exception {
		try (Connection c = DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/rest?user=rest&password=rest"));
				Statement s = c.createStatement()) {
			// The script is split on every ';', so no statement in it may contain ';' inside a
			// literal. Blank pieces, such as the one after the last ';', are skipped.
			for (String sql : new String(ExampleApp.class.getResourceAsStream("/example.sql").readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (!sql.isBlank()) {
					s.execute(sql);
				}
			}
		}
		// Only BaseResource is registered: primary key BASERESOURCE_ID, a NAME column with no
		// allowed values, and unique key UK_NAME on NAME.
		MetaDataUtil.addTableDefinition(new TableDefinition("BaseResource", new PrimaryKeyDefinition(List.of("BASERESOURCE_ID")),
				List.of(new ColumnDefinition("NAME", null)), List.of(new UniqueKeyDefinition("UK_NAME", List.of("NAME")))));
	}

	@Override
	public boolean isAllowed(URI uri, Method method) {
		return allowed;
	}

	@Override
	public String setResourceSpaceAndGetRootResource(URI uri, Method method) {
		// The root resource is always the first node of the URI.
		return uri.getNodes()[0];
	}

	@Override
	public URI canonicalize(String rootResource, URI uri, Method method) {
		// URIs pass through unchanged.
		return uri;
	}

	@Override
	public void doProcess(URI uri, Method method) {
		accessChecks.incrementAndGet();
	}

	@Override
	public RESTRepresentation transfer(URI uri, Method httpMethod, Message representation) throws Exception {
		// The failure is thrown as it is, checked or not, so tests can see how the transferer maps
		// each kind.
		if (customFailure != null) {
			throw customFailure;
		}
		// A 200 reply with no messages, marked CUSTOM so tests can tell this handler answered.
		return new RESTRepresentation(PBRepresentation.newBuilder().setResourceType(customResourceType).setHttpResponseCode(200).setHitFrom("CUSTOM"));
	}
}
