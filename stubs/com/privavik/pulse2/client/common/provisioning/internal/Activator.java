// Stand-in for the Pulse client platform: the provisioning bundle's activator (only its filter helper is used).
package com.privavik.pulse2.client.common.provisioning.internal;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public class Activator {

	/** An LDAP filter over environment properties (e.g. osgi.os), matched with OSGi's own filter. */
	public static class PropertiesFilter {
		private final org.osgi.framework.Filter filter;

		PropertiesFilter(org.osgi.framework.Filter filter) {
			this.filter = filter;
		}

		public boolean match(Dictionary<?, ?> properties) {
			Hashtable<String, Object> byName = new Hashtable<String, Object>();
			for (Enumeration<?> keys = properties.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				byName.put(String.valueOf(key), properties.get(key));
			}
			return filter.match(byName);
		}
	}

	public static PropertiesFilter createFilter(String filter) {
		try {
			return new PropertiesFilter(FrameworkUtil.createFilter(filter));
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException("Invalid filter: " + filter, e);
		}
	}
}
