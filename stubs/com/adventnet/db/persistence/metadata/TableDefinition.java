/*
 * Stand-in for the platform's table metadata (outside code that cannot be had): a plain holder,
 * registered through MetaDataUtil.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public record TableDefinition(String tableName, PrimaryKeyDefinition primaryKey, List<ColumnDefinition> columnList, List<UniqueKeyDefinition> uniqueKeys) {

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	public List<ColumnDefinition> getColumnList() {
		return columnList;
	}

	public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
		return uniqueKeys.stream().filter(uk -> uk.name().equals(name)).findFirst().orElse(null);
	}
}
