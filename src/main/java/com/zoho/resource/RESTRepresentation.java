/*
 * Wraps one mutable PBRepresentation builder that transferers fill in. Every getter reads that
 * same builder, so changes made through getPbrBuilder are seen by everyone holding this object.
 */
package com.zoho.resource;

import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentationOrBuilder;

/**
 * The answer to a request: a PBRepresentation under construction.
 */
public class RESTRepresentation {

	private final PBRepresentation.Builder pbrBuilder;

	public RESTRepresentation(PBRepresentation.Builder pbrBuilder) {
		this.pbrBuilder = pbrBuilder;
	}

	public PBRepresentation.Builder getPbrBuilder() {
		return pbrBuilder;
	}

	public PBRepresentationOrBuilder getPBROrBuilder() {
		// Returns the same object as getPbrBuilder, typed for reading only.
		return pbrBuilder;
	}

	public String getResourceType() {
		return pbrBuilder.getResourceType();
	}

	public int getRepresentationCount() {
		return pbrBuilder.getRepresentationCount();
	}
}
