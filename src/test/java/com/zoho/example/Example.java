/*
 * A runnable walk-through of the storage path. It recreates the tables and loads data spaces, then
 * POSTs a BaseResource and uses the id in the reply to POST an EventNotes under it. It then GETs
 * the parent alone and joined with its notes, and finally POSTs the same name again. Every reply
 * is printed, including the failed one.
 */
package com.zoho.example;

import com.zoho.data.DataSpaceCache;
import com.zoho.example.ExampleProto.BaseResource;
import com.zoho.example.ExampleProto.EventNotes;
import com.zoho.protobuf.ByteString;
import com.zoho.protobuf.TextFormat;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.ResourceType;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;
import com.zoho.resource.internal.StorageTransferer;

/**
 * The example: a POST of a parent and a child, a GET of the parent, a join GET and a duplicate POST
 * that fails, each printed.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		ExampleApp.setUp();
		DataSpaceCache.init();
		StorageTransferer storage = new StorageTransferer();
		String base = "/restapi/example/portal/example/baseresource";
		// The id is generated by the database, so the instance URI can only be built from the
		// message returned here.
		RESTRepresentation created = storage.transfer(new URI(base), Method.POST, BaseResource.newBuilder().setName("first").build());
		print("POST " + base, created);
		String instance = base + "/" + BaseResource.parseFrom(created.getPbrBuilder().getRepresentation(0)).getBaseresourceId();
		print("POST " + instance + "/eventnotes", storage.transfer(new URI(instance + "/eventnotes"), Method.POST, EventNotes.newBuilder().setNote("a note").build()));
		print("GET " + instance, storage.transfer(new URI(instance), Method.GET, null));
		print("GET " + instance + "/join/baseresource.eventnotes", storage.transfer(new URI(instance + "/join/baseresource.eventnotes"), Method.GET, null));
		// The unique key on NAME refuses this second POST. The failure comes back as a
		// representation with an error code, not as an exception, so it is printed like the
		// others.
		print("POST " + base + " (the same name again)", storage.transfer(new URI(base), Method.POST, BaseResource.newBuilder().setName("first").build()));
	}

	/**
	 * Prints the request line, then the reply's header fields, then each message on its own line.
	 */
	private static void print(String request, RESTRepresentation output) throws Exception {
		PBRepresentation pbr = output.getPbrBuilder().build();
		// The representations are cleared from a copy so the header line stays short. They are
		// decoded separately below.
		System.out.println(request + "\n  " + TextFormat.printer().shortDebugString(pbr.toBuilder().clearRepresentation()));
		for (ByteString message : pbr.getRepresentationList()) {
			// The bytes can only be read with a builder of the reply's resource type, which is
			// looked up by its name in the reply.
			System.out.println("  " + TextFormat.printer().shortDebugString(ResourceType.getInstance(pbr.getResourceType()).getNewBuilder().mergeFrom(message)));
		}
	}
}
