// Stand-in for the Pulse client platform: URI helpers.
package com.privavik.pulse2.common.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class PulseURIUtil {

	/** Normalizes the path, lower-cases scheme and host, and drops a trailing slash. */
	public static URI normalize(URI uri) {
		if (uri == null || uri.isOpaque()) {
			return uri;
		}
		URI normalized = uri.normalize();
		String path = normalized.getPath();
		if (path != null && path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		try {
			return new URI(lower(normalized.getScheme()), normalized.getUserInfo(), lower(normalized.getHost()),
					normalized.getPort(), path, normalized.getQuery(), normalized.getFragment());
		} catch (URISyntaxException e) {
			return normalized;
		}
	}

	private static String lower(String value) {
		return value != null ? value.toLowerCase(Locale.ROOT) : null;
	}
}
