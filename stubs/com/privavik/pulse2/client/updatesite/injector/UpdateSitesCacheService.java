// Stand-in for the Pulse client platform: keeps the loaded update sites fresh (loads each site once, again when forced).
package com.privavik.pulse2.client.updatesite.injector;

import com.privavik.pulse2.common.ui.UpdateSiteServices;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;

public class UpdateSitesCacheService {
	private static final UpdateSitesCacheService INSTANCE = new UpdateSitesCacheService();

	private final Set<URI> refreshed = new HashSet<URI>();

	public static UpdateSitesCacheService getInstance() {
		return INSTANCE;
	}

	/** Refreshes the sites not refreshed before (all of them when {@code force}). */
	public synchronized void refreshIfNeeded(URI[] uris, boolean force, IProgressMonitor monitor) {
		for (URI uri : uris) {
			if (monitor != null && monitor.isCanceled()) {
				return;
			}
			if (!force && refreshed.contains(uri)) {
				continue;
			}
			try {
				UpdateSiteServices.getInstance().refreshRepository(uri);
				refreshed.add(uri);
			} catch (ProvisionException e) {
				Logger.getLogger(UpdateSitesCacheService.class.getName()).log(Level.FINE, "Cannot refresh " + uri, e);
			}
		}
	}
}
