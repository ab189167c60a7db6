/*
 * Builds a lookup of a resource's protobuf fields by name, and reads a byte stream whole.
 * LocalTransferer uses the field map to resolve query-string criteria regardless of their case.
 */
package com.zoho.data;

import com.zoho.protobuf.Descriptors.FieldDescriptor;
import com.zoho.resource.ResourceType;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class DBUtil {

	/**
	 * The fields of a resource's message (or of "Resource.parent"), keyed by lower-case name.
	 */
	public static Map<String, FieldDescriptor> getFieldDescriptors(String name) throws Exception {
		Map<String, FieldDescriptor> fds = new HashMap<>();
		for (FieldDescriptor fd : ResourceType.getInstance(name).getNewBuilder().getDescriptorForType().getFields()) {
			// Keys are lower-cased, so callers must lower-case their lookups. Two fields that
			// differ only in case keep the later one.
			fds.put(fd.getName().toLowerCase(), fd);
		}
		return fds;
	}

	public static byte[] getBytes(ByteArrayInputStream in) {
		return in.readAllBytes();
	}
}
