/*
 * Finds the write check through RESTProperties, which builds it by reflection once, on first
 * request. While access.controller is unset, both static lookups see null.
 */
package com.zoho.resource;

import com.zoho.resource.Transferer.Method;

/**
 * The application's access check for writes, named by the key access.controller in
 * rest.properties.
 */
public interface AccessController {

	static boolean hasAccessController() {
		return getAccessController() != null;
	}

	static AccessController getAccessController() {
		return RESTProperties.getInstance().getAccessController();
	}

	void doProcess(URI uri, Method method) throws Exception;
}
