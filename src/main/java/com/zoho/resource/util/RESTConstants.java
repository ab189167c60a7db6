/*
 * Names of HTTP headers the REST layer reads. A GET carrying IGNORE_MEMCACHE set to true is
 * answered without memcache.
 */
package com.zoho.resource.util;

public interface RESTConstants {

	interface HTTPHeader {
		String START_TIME = "X-Start-Time";
		String IGNORE_MEMCACHE = "X-Ignore-Memcache";
	}
}
