// Stand-in for the Pulse client platform: replaces update-site host names (mirrors) when one is registered.
package com.privavik.pulse2.client.common.download;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostnameReplacementServices {
	private static final Map<String, String> REPLACEMENTS = new ConcurrentHashMap<String, String>();

	/** Seeding: URIs on {@code hostname} are answered on {@code replacement} from now on. */
	public static void register(String hostname, String replacement) {
		REPLACEMENTS.put(hostname.toLowerCase(), replacement);
	}

	public static URI replaceHostnameIfNeeded(URI uri) {
		if (uri == null || uri.getHost() == null) {
			return uri;
		}
		String replacement = REPLACEMENTS.get(uri.getHost().toLowerCase());
		if (replacement == null) {
			return uri;
		}
		try {
			return new URI(uri.getScheme(), uri.getUserInfo(), replacement, uri.getPort(), uri.getPath(),
					uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			return uri;
		}
	}
}
