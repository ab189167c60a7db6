/*
 * Stand-in for the platform's table metadata (outside code that cannot be had): a plain holder,
 * registered through MetaDataUtil.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public record PrimaryKeyDefinition(List<String> columnList) {

	public List<String> getColumnList() {
		return columnList;
	}
}
