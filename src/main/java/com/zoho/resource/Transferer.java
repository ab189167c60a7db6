/*
 * One call per request: the URI picks the resource, the method picks read or write, and the
 * message is the body for writes.
 */
package com.zoho.resource;

import com.zoho.protobuf.Message;

/**
 * Carries a request on a URI to where its resource is kept and returns the answer.
 */
public interface Transferer {

	enum Method {
		GET, HEAD, POST, PUT, DELETE;

		public boolean isWritable() {
			// GET and HEAD count as reads. Callers use this to decide clearance and read-only
			// checks.
			return this == POST || this == PUT || this == DELETE;
		}
	}

	RESTRepresentation transfer(URI uri, Method httpMethod, Message representation) throws Exception;
}
