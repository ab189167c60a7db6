/*
 * Stand-in for the platform's table metadata (outside code that cannot be had): a plain holder,
 * registered through MetaDataUtil.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public record UniqueKeyDefinition(String name, List<String> columns) {

	public List<String> getColumns() {
		return columns;
	}
}
