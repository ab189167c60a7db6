/*
 * Loads the resource list once, when the class is first used, and indexes each entry by resource
 * name and by table name, both ignoring case. Other classes turn URI segments and table names into
 * metadata through these lookups, and scan a resource's children by name.
 */
package com.zoho.resource;

import com.zoho.protobuf.TextFormat;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.ResourceProto.ResourceMetaDataList;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The application's resources, read once from the classpath file resources.textproto.
 */
public class ResourceMetaDataUtil {

	private static final Map<String, ResourceMetaData> BY_NAME = new CaseInsensitiveKeyMap<>(16);
	private static final Map<String, ResourceMetaData> BY_TABLE = new CaseInsensitiveKeyMap<>(16);

	static {
		// A missing file gives a null stream, and that or any parse error is rethrown as
		// IllegalStateException. Inside a static initializer, this leaves the class unusable for
		// the rest of the process.
		try (Reader in = new InputStreamReader(ResourceMetaDataUtil.class.getClassLoader().getResourceAsStream("resources.textproto"), StandardCharsets.UTF_8)) {
			ResourceMetaDataList.Builder list = ResourceMetaDataList.newBuilder();
			TextFormat.merge(in, list);
			for (ResourceMetaData rmd : list.getResourceList()) {
				BY_NAME.put(rmd.getResourceName(), rmd);
				// Two entries with the same name or table keep the later one.
				BY_TABLE.put(rmd.getTableName(), rmd);
			}
		} catch (Exception e) {
			throw new IllegalStateException("resources.textproto can not be read", e);
		}
	}

	public static ResourceMetaData getInstance(String resourceName) {
		return resourceName == null ? null : BY_NAME.get(resourceName);
	}

	public static ResourceMetaData getInstanceByTableName(String tableName) {
		return BY_TABLE.get(tableName);
	}

	public static ResourceMetaData.ChildResource getChildResource(ResourceMetaData rmd, String resourceName) {
		for (ResourceMetaData.ChildResource child : rmd.getChildResourceList()) {
			if (child.getResourceName().equalsIgnoreCase(resourceName)) {
				return child;
			}
		}
		return null;
	}
}
