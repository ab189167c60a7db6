/*
 * Stand-in for the platform's metadata registry (outside code that cannot be had): table
 * definitions by table name, as the application adds them.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

	private static final Map<String, TableDefinition> TABLES = new ConcurrentHashMap<>();

	public static void addTableDefinition(TableDefinition td) {
		TABLES.put(td.tableName(), td);
	}

	public static TableDefinition getTableDefinitionByName(String tableName) {
		return TABLES.get(tableName);
	}
}
