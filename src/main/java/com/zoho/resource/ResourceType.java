/*
 * Resolves a dotted name to a protobuf prototype once and caches it under the lower-cased name, so
 * every spelling of the name reuses it. Builders for new messages come from that prototype.
 */
package com.zoho.resource;

import com.zoho.protobuf.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message type of a resource, from its message_class. "Resource.field" names the type of that
 * message field, as "BaseResource.parent".
 */
public class ResourceType {

	private static final Map<String, ResourceType> TYPES = new ConcurrentHashMap<>();

	private final Message prototype;

	private ResourceType(Message prototype) {
		this.prototype = prototype;
	}

	public static ResourceType getInstance(String name) throws Exception {
		ResourceType type = TYPES.get(name.toLowerCase());
		if (type == null) {
			String[] path = name.split("\\.");
			// The first segment is looked up ignoring case, and its class's static
			// getDefaultInstance is called by reflection. An unknown resource makes the chained
			// call throw NullPointerException.
			Message prototype = (Message) Class.forName(ResourceMetaDataUtil.getInstance(path[0]).getMessageClass()).getMethod("getDefaultInstance").invoke(null);
			for (int i = 1; i < path.length; i++) {
				// Each further segment steps into a field. For "Deals.parent", the parent field of
				// the default Deals message gives the default message of the parent's type.
				prototype = (Message) prototype.getField(prototype.getDescriptorForType().findFieldByName(path[i]));
			}
			type = new ResourceType(prototype);
			TYPES.put(name.toLowerCase(), type);
		}
		return type;
	}

	public Message.Builder getNewBuilder() {
		return prototype.newBuilderForType();
	}
}
