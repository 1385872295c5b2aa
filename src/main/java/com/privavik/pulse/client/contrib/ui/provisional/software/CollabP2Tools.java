/*
 * Answers installable-unit lookups against p2 metadata repositories for the lazy loaders. Each
 * lookup normalizes the given update-site URIs and rewrites their host names where needed. It then
 * asks UpdateSitesCacheService to refresh them, loads each repository and queries it. One shared
 * instance is used, and all repository loading and querying runs inside a lock on that instance,
 * so lookups from different jobs run one at a time. The deprecated id lookup caches found units by
 * id, and refreshUpdateSite discards that cache by swapping in a new map.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.AnyRequirementQuery;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.ui.UpdateSiteServices;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class CollabP2Tools {
	private static CollabP2Tools INSTANCE = new CollabP2Tools();
    
    /**
     * Volatile because refreshUpdateSite replaces the whole map while other threads read it; the
     * synchronized wrapper covers the single gets and puts.
     */
    private volatile Map<String, IInstallableUnit> installableUnitCache;
    
    private Logger log = Logger.getLogger(CollabP2Tools.class.getName());
    
    public static CollabP2Tools getInstance() {
        return INSTANCE;
    }
    
    private CollabP2Tools() {
        this.installableUnitCache = Collections.synchronizedMap(new HashMap<String, IInstallableUnit>());
    }
	
	/**
	 * A null collection is ignored, and each URI is added on its own, so one failing site does not
	 * stop the rest.
	 */
	public void addRepositories(Collection<URI> uris) {
		if(uris == null) return;
		
		for(URI uri : uris) {
			addRepository(uri);
		}
	}
	
	public void addRepository(URI uri) {
		if(uri == null) return;
		
		try {
		// Any Throwable, including a failed service lookup, is logged at INFO and swallowed, so
		// callers get no sign of failure.
		final IMetadataRepositoryManager manager = (IMetadataRepositoryManager) P2Provider.service(IMetadataRepositoryManager.class);
    	manager.addRepository(uri);
		} catch (Throwable ex) {
            log.log(Level.INFO, "Unable to load repository for URI " + URIUtil.toUnencodedString(uri), ex);
        }    	
	}
	
	private IMetadataRepository loadRepository(URI uri) throws ProvisionException {
		return UpdateSiteServices.getInstance().loadRepository(uri);
	}

	public void refreshUpdateSite(URI uri) throws ProvisionException {
		UpdateSiteServices.getInstance().refreshRepository(uri);
		// The repository is refreshed before the cache is dropped, and cached units from every
		// site are forgotten, not only this one's.
		this.installableUnitCache = Collections.synchronizedMap(new HashMap<String, IInstallableUnit>());
	}
    
    
    /**
     * Finds the latest IU with the given ID amongst all specified URIs.
     * @param id not blank
     * @param uriList - not null
     * @return null if no match
     */
	@Deprecated
    public IInstallableUnit getInstallableUnit(String id, List<URI> uriList) {
        // A cached unit is returned without looking at uriList, so the sites of the first
        // successful search decide the answer for an id until the next refresh.
        IInstallableUnit iu = installableUnitCache.get(id);
        if (iu != null) {
            return iu;
        }
        // hit the repositories
        if (uriList.size() == 0) {
        	return null;
        }
        // canonicalize the update sites
        for (int i = 0; i < uriList.size(); i++) {
            URI uri = uriList.get(i);
            uri = PulseURIUtil.normalize(uri);
            uri = HostnameReplacementServices.replaceHostnameIfNeeded(uri);
            uriList.set(i, uri);
        }
        // make sure we're up-to-date
        UpdateSitesCacheService.getInstance().refreshIfNeeded(uriList
                        .toArray(new URI[uriList.size()]), false, new NullProgressMonitor());
        // look for the biggest version.
        synchronized (INSTANCE) {
			// Keeps the unit that is greatest by compareTo across all sites; for example, if one
			// site has version 1.0 of the id and another has 2.0, the 2.0 unit wins. A site that
			// fails to load is logged and skipped.
			for (URI uri : uriList) {
	        	try {
	                IMetadataRepository repo = loadRepository(uri);
	            	if (repo != null) {
	            		IInstallableUnit found = searchForInstallableUnit(id, repo);
	            		if (found != null) {
	            			if (iu == null || found.compareTo(iu) > 0) {
	            				iu = found;
	            			}
	            		}
	            	}
				} catch (ProvisionException e) {
					log.log(Level.WARNING, "Unable to access update site at " + uri, e);
	        		log.log(Level.WARNING, "Details of failure for site " + uri + ": " + e.getStatus().getMessage(), e.getStatus().getException());
	        		IStatus status = e.getStatus();
	        		if (status.isMultiStatus()) {
	        			for (IStatus childStatus : status.getChildren()) {
	                		log.log(Level.WARNING, "Details of failure for site " + uri + ": " + childStatus.getMessage(), childStatus.getException());
	        			}
	        		}
				}
			}
		}
		// Misses are not cached, so an id found nowhere is searched for again on each call.
		if (iu != null) {
			installableUnitCache.put(id, iu);
		}
        return iu;
    }
    
	public Map<URI, IInstallableUnit> getInstallableUnits(String namespace, final String name, final Set<URI> uris) {
        // An empty set gives null rather than an empty map.
        if (uris.size() == 0) {
        	return null;
        }
        // canonicalize the update sites
        final Set<URI> queryUris = new HashSet<URI>();
        for (URI uri : uris) {
        	// Null entries are dropped, and URIs that become equal after normalization are merged
        	// into one query.
        	if (uri != null) {
            	uri = PulseURIUtil.normalize(uri);
            	uri = HostnameReplacementServices.replaceHostnameIfNeeded(uri);
            	queryUris.add(uri);
        	}
        }
        // make sure we're up-to-date
        UpdateSitesCacheService.getInstance().refreshIfNeeded(queryUris.toArray(new URI[queryUris.size()]), false, new NullProgressMonitor());
        
        // search for IUs 
        Map<URI, IInstallableUnit> installableUnits = new HashMap<URI, IInstallableUnit>();

        synchronized (INSTANCE) {
			for (URI uri : queryUris) {
	        	try {
	                IMetadataRepository repo = loadRepository(uri);
	            	if (repo != null) {
	            		IInstallableUnit installableUnit = searchForInstallableUnit(namespace, name, repo);
	            		if (installableUnit != null) {
	            			// Keys are the normalized URIs, which may differ from the ones the
	            			// caller passed.
	            			installableUnits.put(uri, installableUnit);
	            		}
	            	}
				} catch (ProvisionException e) {
					log.log(Level.WARNING, "Unable to access update site at " + uri, e);
	        		log.log(Level.WARNING, "Details of failure for site " + uri + ": " + e.getStatus().getMessage(), e.getStatus().getException());
	        		IStatus status = e.getStatus();
	        		if (status.isMultiStatus()) {
	        			for (IStatus childStatus : status.getChildren()) {
	                		log.log(Level.WARNING, "Details of failure for site " + uri + ": " + childStatus.getMessage(), childStatus.getException());
	        			}
	        		}
				}
			}
		}
        return installableUnits;
    }

	public Set<IInstallableUnit> getAllInstallableUnits(String id, List<URI> uriList) {
        // hit the repositories
        if (uriList.size() == 0) {
        	return null;
        }
        // canonicalize the update sites
        for (int i = 0; i < uriList.size(); i++) {
            URI uri = uriList.get(i);
            uri = PulseURIUtil.normalize(uri);
            uri = HostnameReplacementServices.replaceHostnameIfNeeded(uri);
            uriList.set(i, uri);
        }
        // make sure we're up-to-date
        UpdateSitesCacheService.getInstance().refreshIfNeeded(uriList
                        .toArray(new URI[uriList.size()]), false, new NullProgressMonitor());
        // look for the IUs
        Set<IInstallableUnit> iuList = new TreeSet<IInstallableUnit>();
        synchronized (INSTANCE) {
			for (URI uri : uriList) {
	        	try {
	                IMetadataRepository repo = loadRepository(uri);
	            	if (repo != null) {
	            		// Each site contributes at most its latest unit for the id, not every
	            		// version it hosts.
	            		IInstallableUnit iu = searchForInstallableUnit(id, repo);
	            		if (iu != null) {
	            			iuList.add(iu);
	            		}
	            	}
				} catch (ProvisionException e) {
					log.log(Level.WARNING, "Unable to access update site at " + uri, e);
	        		log.log(Level.WARNING, "Details of failure for site " + uri + ": " + e.getStatus().getMessage(), e.getStatus().getException());
	        		IStatus status = e.getStatus();
	        		if (status.isMultiStatus()) {
	        			for (IStatus childStatus : status.getChildren()) {
	                		log.log(Level.WARNING, "Details of failure for site " + uri + ": " + childStatus.getMessage(), childStatus.getException());
	        			}
	        		}
				}
			}
		}
        return iuList;
    }

	@Deprecated
    public IInstallableUnit getCachedInstallableUnit(String id) {
        return installableUnitCache.get(id);
    }

	@Deprecated
    private IInstallableUnit searchForInstallableUnit(String id, IMetadataRepository repository) {
        // The latest query leaves only the highest version of the id, so the first result is that
        // unit.
        IQuery<IInstallableUnit> query = QueryUtil.createLatestQuery(QueryUtil.createIUQuery(id));
        IQueryResult<IInstallableUnit> queryResults = repository.query(query, null);
        if (queryResults.isEmpty()) {
            return null;
        }
        return queryResults.iterator().next();
    }

    private IInstallableUnit searchForInstallableUnit(String namespace, final String name, IMetadataRepository repository) {
        IQueryResult<IInstallableUnit> queryResults;
        // Unit ids are matched directly. Any other namespace is matched by building a requirement
        // on namespace and name with VersionRange.emptyRange, not optional, multiple or greedy,
        // and asking which units satisfy it.
        if (namespace.equals(IInstallableUnit.NAMESPACE_IU_ID)) { 
        	IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(name);
        	queryResults = repository.query(query, null);
        } else {
        	IRequirement reqParam = MetadataFactory.createRequirement(namespace, name, VersionRange.emptyRange, null, false, false, false);
        	AnyRequirementQuery reqQuery = new AnyRequirementQuery(Collections.singleton(reqParam));
        	queryResults = repository.query(reqQuery, null);
        }
        if (queryResults.isEmpty()) {
            return null;
        }
        // If several ids satisfy the requirement, the latest unit of each id remains, and the
        // first one the iterator yields is returned.
        IQueryResult<IInstallableUnit> collectResults = queryResults.query(QueryUtil.createLatestIUQuery(), null);
        return collectResults.iterator().next();
    }
    
    /**
     * Collector that remembers the candidate with the highest version and the ids of all
     * candidates seen; accept returns true so every candidate is visited.
     */
    protected class LatestIUCollector extends Collector {
    	
    	IInstallableUnit match = null;
    	Set<String> names = new HashSet<String>();
    	
    	public boolean accept(Object candidate) {
    		IInstallableUnit iu = (IInstallableUnit)candidate;
    		// Only a strictly greater version replaces the match, so among equal versions the
    		// first one seen is kept.
    		if (match == null || iu.getVersion().compareTo(match.getVersion()) > 0) {
    			match = iu;
    		}
    		names.add(iu.getId());
    		return true;
    	}
    }
}
