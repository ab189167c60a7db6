/*
 * Stand-in for the platform's bean registry (outside code that cannot be had). One database stands
 * for every dataspace, so each bean is a new DataSourceBean on db.url whatever the zid.
 */
package com.adventnet.mfw.bean;

import com.adventnet.ds.DataSourceBean;

import java.util.Set;

public class BeanUtil {

	private static final Set<String> BEANS = Set.of("DataSourceBean", "PureReadOnlyDataSourceBean", "Persistence");

	public static Object lookup(String beanName, String zid) {
		if (!BEANS.contains(beanName)) {
			throw new IllegalArgumentException("No bean named " + beanName);
		}
		return new DataSourceBean();
	}
}
