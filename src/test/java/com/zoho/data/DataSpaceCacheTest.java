/*
 * Checks DataSpaceCache on the example database. Names map to data-space ids loaded by init, and
 * names added later are still found. Unknown names give null, and a null name fails. Persistence,
 * master and slave data-source beans are shared by all names of one data space. setUp must
 * recreate the tables before init, so the preload sees the example rows.
 */
package com.zoho.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.ds.DataSourceBean;
import com.adventnet.persistence.DataAccessException;
import com.zoho.example.ExampleApp;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataSpaceCacheTest {

	@BeforeAll
	static void setUp() throws Exception {
		ExampleApp.setUp();
		DataSpaceCache.init();
	}

	@Test
	void findsPreloadedLaterAndUnknownNames() throws Exception {
		DataSourceBean db = new DataSourceBean();
		// The alias row is deleted first, so the answer 1 can only come from what init loaded.
		db.delete("SASAccounts", "LOGINNAME", "example-alias");
		assertEquals(1L, DataSpaceCache.findDataSpace("example-alias"), "served from the preload");
		// This row is added after init, so finding id 3 shows that a name missing from memory is
		// still looked up in the table.
		db.insert("SASAccounts", Map.of("LOGINNAME", "late", "ID", 3));
		assertEquals(3L, DataSpaceCache.findDataSpace("late"));
		assertNull(DataSpaceCache.findDataSpace("nobody"));
		// A null name is not treated as a miss: the DataAccessException reaches the caller.
		assertThrows(DataAccessException.class, () -> DataSpaceCache.findDataSpace(null));
	}

	@Test
	void oneBeanPerDataSpace() throws Exception {
		// "example" and "example-alias" name the same data space, so they must get the identical
		// object, while "other" gets a different one.
		assertSame(DataSpaceCache.lookupPersistence("example"), DataSpaceCache.lookupPersistence("example-alias"));
		assertNotSame(DataSpaceCache.lookupPersistence("example"), DataSpaceCache.lookupPersistence("other"));
		assertSame(DataSpaceCache.lookupDataSourceBean("example"), DataSpaceCache.lookupDataSourceBean("example-alias"));
		assertNotSame(DataSpaceCache.lookupDataSourceBean("example"), DataSpaceCache.lookupDataSourceBean("other"));
		assertSame(DataSpaceCache.lookupSlaveDataSourceBean("example"), DataSpaceCache.lookupSlaveDataSourceBean("example-alias"));
		// For the same data space, the slave bean is a separate object from the master bean.
		assertNotSame(DataSpaceCache.lookupSlaveDataSourceBean("example"), DataSpaceCache.lookupDataSourceBean("example"));
		// Two unknown names must not be folded into one shared fallback bean.
		assertNotSame(DataSpaceCache.lookupPersistence("nobody"), DataSpaceCache.lookupPersistence("nobody-else"), "unknown names share no bean");
	}
}
