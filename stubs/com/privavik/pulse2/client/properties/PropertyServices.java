// Stand-in for the Pulse client platform: property lookups, answered from a settable in-memory map.
package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyServices {

	private static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<String, Object>();

	/** Seeding: a text property. */
	public static void setProperty(String key, String value) {
		PROPERTIES.put(key, value);
	}

	/** Seeding: a binary property (an image, for instance). */
	public static void setBinaryProperty(String key, byte[] value) {
		PROPERTIES.put(key, value);
	}

	public static String getProperty(String key, PropertyScope scope, String defaultValue) {
		Object value = PROPERTIES.get(key);
		return value instanceof String ? (String) value : defaultValue;
	}

	public static String getStringProperty(String key, PropertyScope scope, String defaultValue) {
		return getProperty(key, scope, defaultValue);
	}

	public static byte[] getBinaryProperty(String key, PropertyScope scope, byte[] defaultValue) {
		Object value = PROPERTIES.get(key);
		return value instanceof byte[] ? (byte[]) value : defaultValue;
	}

	public static Locale getDefinedLocale() {
		return Locale.getDefault();
	}
}
