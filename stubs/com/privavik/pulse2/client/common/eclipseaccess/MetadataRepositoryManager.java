// Stand-in for the Pulse client platform: p2 metadata repository manager over UpdateSiteServices' in-memory sites.
package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse2.common.ui.UpdateSiteServices;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

class MetadataRepositoryManager implements IMetadataRepositoryManager {
	private final Set<URI> known = new LinkedHashSet<URI>();

	public synchronized void addRepository(URI location) {
		known.add(location);
	}

	public synchronized boolean contains(URI location) {
		return known.contains(location);
	}

	public IProvisioningAgent getAgent() {
		return null;
	}

	/** The added locations and the registered update sites. */
	public synchronized URI[] getKnownRepositories(int flags) {
		Set<URI> all = new LinkedHashSet<URI>(known);
		all.addAll(UpdateSiteServices.getInstance().getRegisteredURIs());
		return all.toArray(new URI[all.size()]);
	}

	public String getRepositoryProperty(URI location, String key) {
		return null;
	}

	public void setRepositoryProperty(URI location, String key, String value) {
	}

	public synchronized boolean isEnabled(URI location) {
		return known.contains(location);
	}

	public synchronized boolean removeRepository(URI location) {
		return known.remove(location);
	}

	/**
	 * Ignores both arguments in this stub, so isEnabled keeps reporting only whether a location
	 * was added; the p2 interface describes setEnabled as changing a repository's enablement.
	 */
	public void setEnabled(URI location, boolean enablement) {
	}

	public IMetadataRepository createRepository(URI location, String name, String type, Map<String, String> properties)
			throws ProvisionException {
		throw new ProvisionException("Update sites are created by registering them with UpdateSiteServices");
	}

	public IMetadataRepository loadRepository(URI location, int flags, IProgressMonitor monitor) throws ProvisionException {
		IMetadataRepository repository = UpdateSiteServices.getInstance().loadRepository(location);
		addRepository(location);
		return repository;
	}

	public IMetadataRepository refreshRepository(URI location, IProgressMonitor monitor) throws ProvisionException {
		return UpdateSiteServices.getInstance().refreshRepository(location);
	}

	/** Queries the known repositories that are registered update sites. */
	public IQueryResult<IInstallableUnit> query(IQuery<IInstallableUnit> query, IProgressMonitor monitor) {
		List<IQueryable<IInstallableUnit>> repositories = new ArrayList<IQueryable<IInstallableUnit>>();
		for (URI uri : getKnownRepositories(REPOSITORIES_ALL)) {
			try {
				repositories.add(UpdateSiteServices.getInstance().loadRepository(uri));
			} catch (ProvisionException e) {
				// not a registered site
			}
		}
		return QueryUtil.compoundQueryable(repositories).query(query, monitor);
	}
}
