// Stand-in for the Pulse client platform: an update site of the blueprint cannot be loaded.
package com.privavik.pulse2.client.common.launcher;

import java.net.URI;

public class BadUpdateSiteException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadUpdateSiteException(URI site, Throwable cause) {
		super("Cannot load the update site " + site, cause);
	}
}
