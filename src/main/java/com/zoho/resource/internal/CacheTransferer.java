/*
 * Subclasses supply only get and put on a byte store, so the same read, fill and clearance logic
 * runs over each store. A clearance does not remove old entries from the store; they simply stop
 * being reachable.
 */
package com.zoho.resource.internal;

import com.zoho.protobuf.Message;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.nio.charset.StandardCharsets;

/**
 * A read-through cache in front of the local transferer. A GET is answered from the store, or
 * from the local transferer and then stored; any other request goes to the local transferer, and
 * a write clears what is stored for the portal. Representations are stored as PBRepresentation
 * bytes under the URI and the portal's current generation, which a clearance replaces.
 */
public abstract class CacheTransferer implements Transferer {

	private final String hitFrom;

	protected CacheTransferer(String hitFrom) {
		this.hitFrom = hitFrom;
	}

	protected abstract byte[] get(String key) throws Exception;

	protected abstract void put(String key, byte[] value) throws Exception;

	@Override
	public RESTRepresentation transfer(URI uri, Method httpMethod, Message representation) throws Exception {
		Transferer local = RESTProperties.getInstance().getLocalTransferer();
		// HEAD is neither cached nor clears. A POST, PUT or DELETE clears only after the local
		// transfer returns, so a failing write leaves the cache as it was.
		if (httpMethod != Method.GET) {
			RESTRepresentation output = local.transfer(uri, httpMethod, representation);
			if (httpMethod.isWritable()) {
				handleClearance(uri);
			}
			return output;
		}
		// The key is read once, so a clearance during the read leaves this answer under the old
		// generation.
		String key = key(uri);
		RESTRepresentation output = stored(get(key));
		if (output == null) {
			output = local.transfer(uri, httpMethod, representation);
			// Every answer is stored, 404 included. The first caller gets hitFrom "DB" from the
			// local transferer; later callers get the store's name, set by stored.
			put(key, output.getPbrBuilder().build().toByteArray());
		}
		return output;
	}

	/**
	 * The stored representation of the URI, or null.
	 */
	public RESTRepresentation doGET(URI uri, Message representation) throws Exception {
		return stored(get(key(uri)));
	}

	private RESTRepresentation stored(byte[] stored) throws Exception {
		return stored == null ? null : new RESTRepresentation(PBRepresentation.parseFrom(stored).toBuilder().setHitFrom(hitFrom));
	}

	/**
	 * Forgets every representation stored for the URI's portal.
	 */
	public void handleClearance(URI uri) throws Exception {
		// nanoTime gives a new value on each clearance in this process. Every cached key of the
		// same service and portal then misses, because getRESTContext covers both.
		put(generationKey(uri), String.valueOf(System.nanoTime()).getBytes(StandardCharsets.UTF_8));
	}

	private String key(URI uri) throws Exception {
		byte[] generation = get(generationKey(uri));
		// Example: before any clearance, the key of "/restapi/app/portal/7/Deals?owner=me" is that
		// string followed by "#". After a clearance, it ends in "#" and the stored nanoTime
		// digits.
		return uri.toURIString(true, true) + '#' + (generation == null ? "" : new String(generation, StandardCharsets.UTF_8));
	}

	private static String generationKey(URI uri) {
		return "generation:" + uri.getRESTContext();
	}
}
