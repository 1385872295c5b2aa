// Stand-in for the Pulse client platform: Properties whose keys enumerate in sorted order.
package com.privavik.pulse2.common.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;

public class SortedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized Enumeration<Object> keys() {
		TreeSet<Object> sorted = new TreeSet<Object>(new java.util.Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});
		sorted.addAll(keySet());
		return Collections.enumeration(sorted);
	}
}
