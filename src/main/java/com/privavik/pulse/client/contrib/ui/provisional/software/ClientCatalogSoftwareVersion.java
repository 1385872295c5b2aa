/*
 * Tracks the resolved version of one catalog software entry. It collects, for each required
 * capability, the installable unit that IULazyLoader resolves from the software's update sites. As
 * an IULazyLoader listener, iuLoaded runs as units arrive: it looks each capability up again and
 * records new units and their versions. Once every capability has a unit, it notifies
 * SoftwareVersionLazyLoader listeners and unregisters itself. getVersion reports the highest
 * collected version, and equality and hashing follow the software alone.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;

public class ClientCatalogSoftwareVersion implements IIULazyLoaderListener {
	
	private final ClientCatalogSoftware software;
	private final Set<URI> uris;
	private final Set<IInstallableUnit> ius;
	private final SortedSet<Version> versions;
	/**
	 * When true, getVersion waits until there are at least as many units as required capabilities.
	 */
	private boolean enforceNumberOfRequirements = true;
	
	public ClientCatalogSoftwareVersion(ClientCatalogSoftware software) {
		this.software = software;
		this.uris = initializeURIList(software);
		this.ius = new HashSet<IInstallableUnit>();
		this.versions = new TreeSet<Version>();
	}
	
	public ClientCatalogSoftwareVersion(LazyBlueprintRequiredSoftware software) {
		this.software = software.retrieveSoftwareFromResolve();
		this.uris = initializeURIList(software);
		this.ius = new HashSet<IInstallableUnit>();
		this.versions = new TreeSet<Version>();
	}
	
	/**
	 * Creates a version holder for the specified software from the provided
	 * query result.
	 * 
	 * @param software the software being tracked
	 * @param result a query result comprised of zero or more IInstallableUnit objects
	 */
	public ClientCatalogSoftwareVersion(LazyBlueprintRequiredSoftware software, IQueryResult<IInstallableUnit> result, boolean enforceNumberOfRequirements) {
		this(software);
		this.enforceNumberOfRequirements = enforceNumberOfRequirements;
		
		// Only IInstallableUnit elements are kept, and their versions go straight into the sorted
		// set without a per-capability lookup.
		for(Object obj : result) {
			if(obj instanceof IInstallableUnit) {
				addIU((IInstallableUnit)obj);
			}
		}
	}
	
	private Set<URI> initializeURIList(LazyBlueprintRequiredSoftware software) {
		URI[] uri = null;
		
		try {
			uri = software.getBlueprint().getUpdateSiteURIs();
		} catch (Exception ex) {}
		
		Set<URI> uris = new HashSet<URI>();
		
		if(uri != null && uri.length > 0) {
			uris.addAll(Arrays.asList(uri));
		}
		
		// The blueprint's sites, when it gives any without throwing, are merged with the
		// software's own; the HashSet drops duplicates.
		uris.addAll(software.getUpdateSiteURIs());
		
		return uris;	
	}
	
	private Set<URI> initializeURIList(ClientCatalogSoftware software) {
		return software.getUpdateSiteURIs();	
	}
	
	public synchronized Version getVersion() {
		// Example: with three required capabilities and two units collected, this returns null
		// even though versions has entries; with enforcement off it returns the larger of the two
		// versions.
		if(this.enforceNumberOfRequirements  && ius.size() < software.getRequiredCapabilities().size()) return null;
		if(versions.isEmpty()) return null;
		return versions.last();
	}
	
	public synchronized void iuLoaded() {
		
		// already calculated all required versions
		// this means we have successfully resolved
		// this software with all specified requirements
		if(ius.size() >= software.getRequiredCapabilities().size()) return;

		for(ClientCatalogSoftwareRequiredCapability rc : software.getRequiredCapabilities()) {
			IInstallableUnit iu = lookupIU(rc);
			// Units already held and units without a version are skipped, so each call adds only
			// newly resolved units.
			if(ius.contains(iu)) continue;
			if(iu.getVersion() == null) continue;
			
			addIU(iu);
		}
		
		// if we have all the requirements
		// fire a calculated version notification
		if(ius.size() == software.getRequiredCapabilities().size()) {
			SoftwareVersionLazyLoader.getDefault().fireVersionCalculated();
			IULazyLoader.getDefault().removeListener(this);
		}
	}
	
	private void addIU(IInstallableUnit iu) {
		ius.add(iu);
		versions.add(iu.getVersion());
	}
	
	private IInstallableUnit lookupIU(ClientCatalogSoftwareRequiredCapability rc) {
		return IULazyLoader.getDefault().getPlaceholderRequirement(rc.getNamespace(), rc.getName(), uris);
	}

	public Set<URI> getUriList() {
		return uris;
	}

	public ClientCatalogSoftware getSoftware() {
		return software;
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ClientCatalogSoftwareVersion && software.equals(((ClientCatalogSoftwareVersion) obj).software);
	}
	
	@Override
	public int hashCode() {
		return software.hashCode();
	}

}
