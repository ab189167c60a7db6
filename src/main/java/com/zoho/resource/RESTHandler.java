/*
 * Three hooks the application implements, each given the URI and the method. RESTProperties builds
 * the single instance by reflection, from its public no-argument constructor.
 */
package com.zoho.resource;

import com.zoho.resource.Transferer.Method;

/**
 * The application's request hook, named by the key rest.handler in rest.properties.
 */
public interface RESTHandler {

	boolean isAllowed(URI uri, Method method) throws Exception;

	String setResourceSpaceAndGetRootResource(URI uri, Method method) throws Exception;

	URI canonicalize(String rootResource, URI uri, Method method) throws Exception;
}
