/*
 * A TreeMap sorted by String.CASE_INSENSITIVE_ORDER, so "Deals" and "deals" are one key and
 * lookups take logarithmic time.
 */
package com.zoho.resource;

import java.util.TreeMap;

/**
 * A map whose String keys match regardless of case.
 */
public class CaseInsensitiveKeyMap<V> extends TreeMap<String, V> {

	public CaseInsensitiveKeyMap(int initialCapacity) {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
