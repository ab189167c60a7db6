/*
 * Tests ResultTableProcessor, which turns query result rows into resource messages. It is driven
 * both through full GETs on StorageTransferer and directly on a ResultTableHandler. setUp
 * recreates the tables and then posts parents a and b and three notes, and every test depends on
 * the ids this yields: parents 1 and 2, notes 1 and 2 under parent 1 and note 3 under parent 2.
 * The cell limit is static, so the test that lowers it must restore it.
 */
package com.zoho.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.example.ExampleApp;
import com.zoho.example.ExampleProto.BaseResource;
import com.zoho.example.ExampleProto.EventNotes;
import com.zoho.protobuf.ByteString;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ErrorCode;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;
import com.zoho.resource.internal.ResultTableHandler;
import com.zoho.resource.internal.StorageTransferer;

import java.util.ArrayList;
import java.util.List;

import javax.naming.LimitExceededException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rows of the example's tables (parents a and b; notes 1 and 2 under a, 3 under b) as messages.
 */
class ResultTableProcessorTest {

	static final String CONTEXT = "/restapi/example/portal/example";
	static final String BASE = CONTEXT + "/baseresource";
	/**
	 * One transferer is shared by setUp and all tests.
	 */
	static final StorageTransferer STORAGE = new StorageTransferer();

	@BeforeAll
	static void setUp() throws Exception {
		ExampleApp.setUp();
		DataSpaceCache.init();
		// Posting in this order is what makes a id 1 and b id 2.
		for (String name : new String[] {"a", "b"}) {
			STORAGE.transfer(new URI(BASE), Method.POST, BaseResource.newBuilder().setName(name).build());
		}
		// Posting under parents 1, 1 and 2 gives notes 1 and 2 under a and note 3 under b.
		for (int parent : new int[] {1, 1, 2}) {
			STORAGE.transfer(new URI(BASE + "/" + parent + "/eventnotes"), Method.POST, EventNotes.newBuilder().setNote("note").build());
		}
	}

	/**
	 * Gives the serialized messages of a GET in response order. The caller parses them with the
	 * right message type.
	 */
	static List<ByteString> get(String uri) throws Exception {
		return STORAGE.transfer(new URI(CONTEXT + uri), Method.GET, null).getPbrBuilder().getRepresentationList();
	}

	/**
	 * Gives the parent id of each note, in the notes' order.
	 */
	static List<Long> parents(List<ByteString> notes) throws Exception {
		List<Long> parents = new ArrayList<>();
		for (ByteString note : notes) {
			parents.add(EventNotes.parseFrom(note).getParent().getBaseresourceId());
		}
		return parents;
	}

	/**
	 * Skips the transferer: the SQL runs directly on the "example" data source, and the processor
	 * is built from that result plus the URI and the resource's metadata. With identifiersOnly
	 * true, only keys are collected.
	 */
	static ResultTableProcessor process(String sql, String uri, String resource, boolean identifiersOnly) throws Exception {
		ResultTableHandler rth = (ResultTableHandler) DataSpaceCache.lookupDataSourceBean("example").executeQuery(ResultTableHandler.class, sql, new Object[] {});
		return new ResultTableProcessor(rth, new URI(CONTEXT + uri), ResourceMetaDataUtil.getInstance(resource), identifiersOnly);
	}

	@Test
	void instanceAndCollection() throws Exception {
		assertEquals("a", BaseResource.parseFrom(get("/baseresource/1").get(0)).getName());
		// The name filter leaves only parent b, whose id is 2.
		List<ByteString> found = get("/baseresource?name=b");
		assertEquals(1, found.size());
		assertEquals(2, BaseResource.parseFrom(found.get(0)).getBaseresourceId());
	}

	@Test
	void childrenCarryTheirParent() throws Exception {
		// Only the two notes of parent 1 are returned, and each still names its parent.
		assertEquals(List.of(1L, 1L), parents(get("/baseresource/1/eventnotes")));
		// An empty parent id between the slashes returns the notes of every parent, here 1, 1 and
		// 2.
		assertEquals(List.of(1L, 1L, 2L), parents(get("/baseresource//eventnotes")));
	}

	@Test
	void joinNestsChildrenOncePerParent() throws Exception {
		// The join gives one message per parent (2), with its notes nested inside it, even though
		// parent a appears in two result rows.
		List<ByteString> parents = get("/baseresource/join/baseresource.eventnotes");
		assertEquals(2, parents.size());
		BaseResource a = BaseResource.parseFrom(parents.get(0));
		assertEquals(List.of(1L, 2L), List.of(a.getEventNotes(0).getEventnotesId(), a.getEventNotes(1).getEventnotesId()));
		assertEquals(1, BaseResource.parseFrom(parents.get(1)).getEventNotesCount());
	}

	@Test
	void identifiersOnlyGivesKeysWithoutMessages() throws Exception {
		// The LEFT JOIN repeats parent 1 on two rows. The processor must still list it once, with
		// both notes as children.
		ResultTableProcessor rtp = process("SELECT * FROM BaseResource LEFT JOIN EventNotes ON EventNotes.baseresource_id = BaseResource.baseresource_id",
				"/baseresource/join/baseresource.eventnotes", "BaseResource", true);
		// Root keys are full instance URIs, in row order.
		assertEquals(List.of(BASE + "/1", BASE + "/2"), rtp.getRootResourceKeys());
		// The key hierarchy maps each parent URI to its child URIs.
		assertEquals(List.of(BASE + "/1/eventnotes/1", BASE + "/1/eventnotes/2"), rtp.getKeyHierarchy().get(BASE + "/1"));
		// In identifiers-only mode, no message builder is made at all.
		assertNull(rtp.getMessageBuilders().get(BASE + "/1"));
	}

	@Test
	void refusesTooLargeResultsAndTablesWithoutIdentifier() throws Exception {
		// With a limit of one cell, even the two BaseResource rows are too many, so building the
		// processor throws.
		ResultTableProcessor.setMaxAllowedCells(1);
		try {
			assertThrows(LimitExceededException.class, () -> process("SELECT * FROM BaseResource", "/baseresource", "BaseResource", false));
		} finally {
			ResultTableProcessor.setMaxAllowedCells(10000000);
		}
		// SASAccounts is refused with Z101, as a table with no identifier for the resource.
		ResourceException e = assertThrows(ResourceException.class, () -> process("SELECT * FROM SASAccounts", "/sasaccounts", "SASAccounts", false));
		assertEquals(ErrorCode.Z101, e.getErrorCode());
	}
}
