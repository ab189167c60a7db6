/*
 * Compares the two stores' answers by status and by the exact bytes of each representation.
 * hitFrom and all other fields are ignored, and a difference is only logged.
 */
package com.zoho.resource.tarantool;

import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentationOrBuilder;
import com.zoho.resource.URI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares the answers of the two cluster stores for one GET.
 */
public class TarantoolRedisDataChecker {

	private static final Logger LOGGER = Logger.getLogger(TarantoolRedisDataChecker.class.getName());

	public static void compareData(URI uri, RESTRepresentation redis, RESTRepresentation tarantool) {
		PBRepresentationOrBuilder r = redis.getPBROrBuilder();
		PBRepresentationOrBuilder t = tarantool.getPBROrBuilder();
		// The lists are compared element by element, so the same messages in a different order
		// count as a difference.
		if (r.getHttpResponseCode() != t.getHttpResponseCode() || !r.getRepresentationList().equals(t.getRepresentationList())) {
			LOGGER.log(Level.WARNING, "Redis and Tarantool differ for the URI {0}: {1} and {2}", new Object[] {uri, r, t});
		}
	}
}
