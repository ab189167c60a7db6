/*
 * Static helpers that map URI text onto protobuf fields. They turn resource names into the
 * snake_case names of child fields, and turn query values into the Java type of their field.
 */
package com.zoho.resource.util;

import com.zoho.protobuf.ByteString;
import com.zoho.protobuf.Descriptors.FieldDescriptor.JavaType;

public class RESTUtil {

	/**
	 * The name of a child resource's field in its parent message: "EventNotes" gives "event_notes".
	 */
	public static String toVariableName(String resourceName) {
		// An underscore goes between a lowercase letter or digit and the capital after it, then
		// everything is lowercased. So "BaseResource" gives "base_resource", but "URLPath" gives
		// "urlpath", because no lowercase letter comes before its capitals.
		return resourceName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
	}

	/**
	 * The value of a field of the given type written as text, as a URI carries it.
	 */
	public static Object convert(JavaType type, String value) {
		// An absent parameter stays absent rather than becoming a default.
		if (value == null) {
			return null;
		}
		switch (type) {
			// Non-numeric text makes the numeric cases throw NumberFormatException.
			// Boolean.valueOf gives false for anything except "true" in any case.
			case INT: return Integer.valueOf(value);
			case LONG: return Long.valueOf(value);
			case FLOAT: return Float.valueOf(value);
			case DOUBLE: return Double.valueOf(value);
			case BOOLEAN: return Boolean.valueOf(value);
			case BYTE_STRING: return ByteString.copyFromUtf8(value);
			// Strings, enums and messages are left as the raw text.
			default: return value;
		}
	}
}
