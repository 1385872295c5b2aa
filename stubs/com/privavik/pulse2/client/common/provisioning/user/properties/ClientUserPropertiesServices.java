// Stand-in for the Pulse client platform: the properties kept for each user of the client (in memory).
package com.privavik.pulse2.client.common.provisioning.user.properties;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ClientUserPropertiesServices {

	private static final Map<Integer, Properties> PROPERTIES = new HashMap<Integer, Properties>();

	/** The user's properties; {@code refresh} has nothing to re-read in memory. */
	public static synchronized Properties getPropertiesForUser(int userID, boolean refresh) {
		Properties properties = PROPERTIES.get(userID);
		if (properties == null) {
			properties = new Properties();
			PROPERTIES.put(userID, properties);
		}
		return properties;
	}
}
