/*
 * Stand-in for the platform's table metadata (outside code that cannot be had): a plain holder,
 * registered through MetaDataUtil.
 */
package com.adventnet.db.persistence.metadata;

/** A column and the values it allows (a list or a pattern), which may be null. */
public record ColumnDefinition(String columnName, AllowedValues allowedValues) {

	public String getColumnName() {
		return columnName;
	}

	public AllowedValues getAllowedValues() {
		return allowedValues;
	}
}
