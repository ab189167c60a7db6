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
		RESTRepresentation output = httpMethod == Method.GET ? doGET(uri, representation) : null;
		if (output == null) {
			output = RESTProperties.getInstance().getLocalTransferer().transfer(uri, httpMethod, representation);
			if (httpMethod == Method.GET) {
				put(key(uri), output.getPbrBuilder().build().toByteArray());
			} else if (httpMethod.isWritable()) {
				handleClearance(uri);
			}
		}
		return output;
	}

	/**
	 * The stored representation of the URI, or null.
	 */
	public RESTRepresentation doGET(URI uri, Message representation) throws Exception {
		byte[] stored = get(key(uri));
		return stored == null ? null : new RESTRepresentation(PBRepresentation.parseFrom(stored).toBuilder().setHitFrom(hitFrom));
	}

	/**
	 * Forgets every representation stored for the URI's portal.
	 */
	public void handleClearance(URI uri) throws Exception {
		put(generationKey(uri), String.valueOf(System.nanoTime()).getBytes(StandardCharsets.UTF_8));
	}

	private String key(URI uri) throws Exception {
		byte[] generation = get(generationKey(uri));
		return uri.toURIString(true, true) + '#' + (generation == null ? "" : new String(generation, StandardCharsets.UTF_8));
	}

	private static String generationKey(URI uri) {
		return "generation:" + uri.getRESTContext();
	}
}
