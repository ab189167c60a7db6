/*
 * Stand-in for the platform's table metadata (outside code that cannot be had): a plain holder,
 * registered through MetaDataUtil.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public record AllowedValues(List<String> valueList, String pattern) {

	public List<String> getValueList() {
		return valueList;
	}

	public String getPattern() {
		return pattern;
	}
}
