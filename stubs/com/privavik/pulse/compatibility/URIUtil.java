// Stand-in for the Pulse client platform: URI helper of the compatibility layer.
package com.privavik.pulse.compatibility;

import java.net.URI;

public class URIUtil {

	/** The URI as text with its escapes decoded (e.g. "%20" as a blank). */
	public static String toUnencodedString(URI uri) {
		if (uri == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (uri.getScheme() != null) {
			sb.append(uri.getScheme()).append(':');
		}
		sb.append(uri.getSchemeSpecificPart());
		if (uri.getFragment() != null) {
			sb.append('#').append(uri.getFragment());
		}
		return sb.toString();
	}
}
