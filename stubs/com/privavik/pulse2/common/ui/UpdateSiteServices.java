// Stand-in for the Pulse client platform: the client's update sites (in-memory p2 metadata repositories by URI).
package com.privavik.pulse2.common.ui;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.IRepositoryReference;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.spi.AbstractMetadataRepository;

/**
 * What {@link #register} publishes is what the site serves; {@link #loadRepository} answers the copy loaded
 * earlier (loading it on first use), {@link #refreshRepository} loads the published content again.
 */
public class UpdateSiteServices {
	private static final UpdateSiteServices INSTANCE = new UpdateSiteServices();

	private final Map<String, Collection<IInstallableUnit>> published = new HashMap<String, Collection<IInstallableUnit>>();
	private final Map<String, UpdateSite> loaded = new HashMap<String, UpdateSite>();

	public static UpdateSiteServices getInstance() {
		return INSTANCE;
	}

	/** Seeding: publishes (or replaces) the IUs of the update site at {@code uri}. */
	public synchronized void register(URI uri, Collection<IInstallableUnit> ius) {
		published.put(key(uri), new ArrayList<IInstallableUnit>(ius));
	}

	public synchronized IMetadataRepository loadRepository(URI uri) throws ProvisionException {
		UpdateSite site = loaded.get(key(uri));
		return site != null ? site : refreshRepository(uri);
	}

	public synchronized IMetadataRepository refreshRepository(URI uri) throws ProvisionException {
		Collection<IInstallableUnit> ius = published.get(key(uri));
		if (ius == null) {
			throw new ProvisionException(new Status(IStatus.ERROR, "com.privavik.pulse2.common.ui",
					ProvisionException.REPOSITORY_NOT_FOUND, "No update site at " + uri, null));
		}
		UpdateSite site = new UpdateSite(uri, ius);
		loaded.put(key(uri), site);
		return site;
	}

	/** The URIs of all published update sites (for the repository manager). */
	public synchronized Set<URI> getRegisteredURIs() {
		Set<URI> uris = new LinkedHashSet<URI>();
		for (String k : published.keySet()) {
			uris.add(URI.create(k));
		}
		return uris;
	}

	static String key(URI uri) {
		String s = uri.normalize().toString();
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	static class UpdateSite extends AbstractMetadataRepository {
		private final Set<IInstallableUnit> units;

		UpdateSite(URI location, Collection<IInstallableUnit> ius) {
			super(null, location.toString(), "in-memory", "1", location, null, null, null);
			this.units = new LinkedHashSet<IInstallableUnit>(ius);
		}

		@Override
		public void initialize(RepositoryState state) {
		}

		@Override
		public IQueryResult<IInstallableUnit> query(IQuery<IInstallableUnit> query, IProgressMonitor monitor) {
			return query.perform(units.iterator());
		}

		@Override
		public Collection<IRepositoryReference> getReferences() {
			return Collections.emptyList();
		}
	}
}
