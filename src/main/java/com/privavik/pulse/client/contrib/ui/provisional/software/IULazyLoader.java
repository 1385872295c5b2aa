/*
 * Hands out placeholder p2 installable units for a namespace and id across a set of update-site
 * URIs, and fills them in later from a background job. A caller gets a placeholder at once from
 * getPlaceholderRequirement or getPlaceholderIU. When no matching unit is known yet, the URIs not
 * yet requested are queued on a per-key container and the job is scheduled. The job drains that
 * queue, asks CollabP2Tools for units, records what was loaded and notifies listeners.
 * Placeholders look at their container again on metadata access, taking the highest version found
 * across their URIs.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.ICopyright;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointType;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;

public class IULazyLoader extends Job {

	/**
	 * Single shared instance; the constructor is private, so all callers share one queue and one
	 * container map.
	 */
	private static IULazyLoader INSTANCE = new IULazyLoader();
	
	/**
	 * Keyed by the bare id for the IU namespace and by "namespace:id" otherwise; guarded by
	 * synchronizing on the map itself.
	 */
	private Map<String, DiscoveredInstallableUnitsByURL> containers = new HashMap<String, DiscoveredInstallableUnitsByURL>();
	
	/**
	 * Containers with pending URIs, guarded by synchronizing on the list; getIU appends and run
	 * removes from the front.
	 */
	protected LinkedList<DiscoveredInstallableUnitsByURL> toLoad = new LinkedList<DiscoveredInstallableUnitsByURL>();

	
	/**
	 * run stops working whenever this set is empty, so loading only happens while someone is
	 * listening.
	 */
	private Set<IIULazyLoaderListener> listeners;
	
	private IULazyLoader() {
		super("Finding versions...");
		
		// A system job that is not user-initiated, so it runs without asking the user.
		setSystem(true);
		setUser(false);
		
		listeners = new HashSet<IIULazyLoaderListener>();
	}
	
	public static IULazyLoader getDefault() {
		return INSTANCE;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		while(true) {
			// With no listener the job returns without draining the queue; queued containers wait
			// until the next schedule call.
			synchronized(listeners) {
				if(listeners.isEmpty()) {
					return Status.OK_STATUS;
				}
			}			
			
			DiscoveredInstallableUnitsByURL url;
			synchronized (toLoad) {
				if(toLoad.isEmpty()) {
					// toLoad set is modified in a synchronized block
					return Status.OK_STATUS;
				}
				// The container is taken out under the lock, and loading happens outside it, so
				// getIU callers can keep queuing meanwhile.
				url = toLoad.removeFirst();
			}
			
			// The pending set is swapped out, so URIs queued during this load go into a fresh
			// batch.
			Set<URI> updateSitesToLoad = url.getUpdateSitesToLoad();		
			Map<URI, IInstallableUnit> installableUnits = CollabP2Tools.getInstance().getInstallableUnits(url.getNamespace(), url.getName(), updateSitesToLoad);
			
			
			// URIs are marked loaded even when the result is null, so hasIUYet can treat them as
			// settled rather than pending.
			url.addURIsLoaded(updateSitesToLoad);
			if(installableUnits != null) {
				url.addLoadedIUs(installableUnits);
				// Checked again because listeners may have been removed during the possibly slow
				// load.
				synchronized(listeners) {
					if(listeners.isEmpty()) {
						// nobody is listening -- we won't get any value from using up cycles
						return Status.OK_STATUS;
					}
				}
				fireIULoaded();
			}
		}			
	}
	
	/**
	 * The IU namespace is delegated so both methods share one container per IU id; any other
	 * namespace, e.g. "osgi.bundle" with id "x", is keyed "osgi.bundle:x".
	 */
	public IInstallableUnit getPlaceholderRequirement(String namespace, String id, Set<URI> uris) {
		if(IInstallableUnit.NAMESPACE_IU_ID.equals(namespace)) {
			return getPlaceholderIU(id, uris);
		}else {
			DiscoveredInstallableUnitsByURL url;
			synchronized (containers) {
				url = containers.get(namespace + ":" + id);
				if(url == null) {
					url = new DiscoveredInstallableUnitsByURL(namespace, id);	
					containers.put(namespace + ":" + id, url);
				}
			}		
			return url.getIU(uris);
		}
	}
	
	public IInstallableUnit getPlaceholderIU(String id, Set<URI> uris) {
		DiscoveredInstallableUnitsByURL url;
		synchronized (containers) {
			url = containers.get(id);
			if(url == null) {
				url = new DiscoveredInstallableUnitsByURL(IInstallableUnit.NAMESPACE_IU_ID, id);	
				containers.put(id, url);
			}
		}		
		return url.getIU(uris);
		
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a callback can add or remove
	 * listeners without blocking or breaking the iteration.
	 */
	private void fireIULoaded() {
		Set<IIULazyLoaderListener> heldListeners;
		synchronized (listeners) {
			heldListeners = new HashSet<IIULazyLoaderListener>(listeners);
		}
		
		for (IIULazyLoaderListener listener : heldListeners) {
			listener.iuLoaded();
		}
	}

	public void addListener(IIULazyLoaderListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(IIULazyLoaderListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}		
	}
	
	
	/**
	 * Per-key load state; every method that touches its collections synchronizes on the container.
	 */
	private final class DiscoveredInstallableUnitsByURL {
		private String id;
		private String namespace;
		/**
		 * Unit found per update site, filled by the job.
		 */
		private Map<URI, IInstallableUnit> realIUsFound = new HashMap<URI, IInstallableUnit>();
		/**
		 * Sites whose load has finished, whether or not a unit was found.
		 */
		private Set<URI> urisLoaded = new HashSet<URI>();
		/**
		 * Sites ever queued; nothing is removed, so each site is requested at most once per
		 * container.
		 */
		private Set<URI> urisScheduled = new HashSet<URI>();
		/**
		 * Caches one placeholder per exact URI set passed to getIU.
		 */
		private Map<Set<URI>, IInstallableUnit> mappedIUs = new HashMap<Set<URI>, IInstallableUnit>();
		/**
		 * Batch waiting for the job; replaced by getUpdateSitesToLoad.
		 */
		private Set<URI> urisToLoad = new HashSet<URI>();
	
		public DiscoveredInstallableUnitsByURL(String namespace, String id) {
			this.namespace = namespace;
			this.id = id;	
		}
	
		public synchronized void addURIsLoaded(Set<URI> uris) {
			urisLoaded.addAll(uris);
		}
		
		public Set<URI> getUpdateSitesToLoad() {
			synchronized(this) {
				Set<URI> toLoad = urisToLoad;
				urisToLoad = new HashSet<URI>();
				return toLoad;
			}
		}
		
		public void addLoadedIUs(Map<URI, IInstallableUnit> loaded) {
			synchronized (this) {
				realIUsFound.putAll(loaded);				
			}			
		}
		
		/**
		 * Returns the highest-version unit found. isNotLoaded stays true only if every URI without
		 * a unit has finished loading; then an exception reports a settled absence. Example: {A,
		 * B}, A loaded with no unit, B still pending, gives null, meaning ask again later. An
		 * empty set throws.
		 */
		public IInstallableUnit hasIUYet(Set<URI> uris) throws IUNotFoundException {
			synchronized (this) {
				IInstallableUnit found = null;
				boolean isNotLoaded = true;
				for (URI uri : uris) {
					IInstallableUnit realOne = realIUsFound.get(uri);
					if(realOne == null) {
						if (isNotLoaded && !urisLoaded.contains(uri)) {
							isNotLoaded = false;
						}
						continue; //not found					
					}
					if(found == null || realOne.getVersion().compareTo(found.getVersion()) > 0){
						found = realOne;
					}
				}
				if(found == null && isNotLoaded) {
					throw new IUNotFoundException();
				}
				return found;
			}
		}
		
		/**
		 * Returns the cached placeholder for this URI set if there is one; otherwise builds it
		 * from current results and queues unrequested sites. Null URIs are skipped.
		 */
		public IInstallableUnit getIU(Set<URI> uris) {
			synchronized (this) {
				IInstallableUnit iu = mappedIUs.get(uris);
				if(iu == null){
					Set<URI> toLoad = new HashSet<URI>();
					IInstallableUnit found = null;
					for (URI uri : uris) {
						if (uri == null) {
							continue;
						}
						if(!urisScheduled.contains(uri)){
							toLoad.add(uri);
						}
				
						IInstallableUnit realOne = realIUsFound.get(uri);
						if(realOne == null) {
							continue; //not found					
						}
						if(found == null || realOne.getVersion().compareTo(found.getVersion()) > 0){
							found = realOne;
						}
					}
					boolean loaded = (found != null);
					if(!loaded){
						toLoad.removeAll(urisScheduled);

						// Nothing new to request: the placeholder counts as loaded only if every
						// URI has already finished.
						if (toLoad.isEmpty()) {
							loaded = urisLoaded.containsAll(uris);
						} else {
							// The container is queued and the job scheduled only when at least one
							// site is new.
							urisToLoad.addAll(toLoad);
							urisScheduled.addAll(toLoad);
							synchronized (IULazyLoader.this.toLoad) {
								IULazyLoader.this.toLoad.add(this);
							}
							IULazyLoader.this.schedule();
						}
					}
					// Cached even when no unit was found; the placeholder updates itself later
					// through initIfNeeded.
					iu = new URLBackedInstallableUnit(this, uris, found, loaded);
					mappedIUs.put(uris, iu);					
				}
				return iu;
			}
		}
		
		public String getName() {
			return id;
		}
	
		public String getNamespace() {
			return namespace;
		}
	}

	protected class IUNotFoundException extends Exception {

		private static final long serialVersionUID = 1L;
		
	}
	
	private final class URLBackedInstallableUnit implements IInstallableUnit {
		private Set<URI> updateSiteURIs;
		private IInstallableUnit iu;
		private DiscoveredInstallableUnitsByURL container;
		private boolean loaded;

		public URLBackedInstallableUnit(DiscoveredInstallableUnitsByURL container, Set<URI> updateSiteURIs, IInstallableUnit iu, boolean loaded) {
			this.updateSiteURIs = updateSiteURIs;
			this.container = container;
			this.iu = iu;
			this.loaded = loaded;
		}

		@Override
		public Collection<IArtifactKey> getArtifacts() {
			return null; // No, we don't need this information...
		}

		@Override
		public ICopyright getCopyright() {
			initIfNeeded();
			return iu != null ? iu.getCopyright() : null;
		}

		@Override
		public IMatchExpression<IInstallableUnit> getFilter() {
			return null; //No, we don't need this information...
		}

		@Override
		public Collection<IInstallableUnitFragment> getFragments() {
			return null; //No, we don't need this information...
		}

		@Override
		public String getId() {
			return container.getName();
		}

		@Override
		public Collection<ILicense> getLicenses() {
			initIfNeeded();
			return iu != null ? iu.getLicenses() : null;
		}

		/**
		 * Once loaded or a unit is set, no further lookups happen. A null from hasIUYet means some
		 * site is still pending, so loaded stays false and the next call retries.
		 */
		private void initIfNeeded() {
			if (loaded || iu != null) {
				return;
			}
			try {
				iu = container.hasIUYet(updateSiteURIs);
				if(iu != null) {
					loaded = true;
					return;
				}
			} catch (IUNotFoundException e) {
				loaded = true;
			}
			
		}

		@Override
		public Map<String, String> getProperties() {
			initIfNeeded();
			return iu != null ? iu.getProperties() : null;
		}

		@Override
		public String getProperty(String key) {
			initIfNeeded();
			return iu != null ? iu.getProperty(key) : null;
		}

		@Override
		public Collection<IProvidedCapability> getProvidedCapabilities() {
			return null; //No, we don't need this information...
		}

		@Override
		public Collection<IRequirement> getRequirements() {
			return null; //No, we don't need this information...
		}

		@Override
		public Collection<ITouchpointData> getTouchpointData() {
			return null; //No, we don't need this information...
		}

		@Override
		public ITouchpointType getTouchpointType() {
			return null; //No, we don't need this information...
		}

		@Override
		public IUpdateDescriptor getUpdateDescriptor() {
			return null; //No, we don't need this information...
		}

		@Override
		public Version getVersion() {
			initIfNeeded();
			return iu != null ? iu.getVersion() : null;
		}

		@Override
		public boolean isResolved() {
			return false; //No, we don't need this information...
		}

		@Override
		public boolean isSingleton() {
			return false; //No, we don't need this information...
		}

		@Override
		public IInstallableUnit unresolved() {
			return null; //No, we don't need this information...
		}

		@Override
		public int compareTo(IInstallableUnit o) {
			// Ordered by id only, so placeholders for different versions of one id compare equal.
			return getId().compareTo(o.getId());
		}

		@Override
		public String getProperty(String key, String locale) {
			initIfNeeded();
			return iu != null ? iu.getProperty(key, locale) : null;
		}

		@Override
		public Collection<IRequirement> getMetaRequirements() {
			return null; //No, we don't need this information...
		}

		@Override
		public boolean satisfies(IRequirement candidate) {
			return false; //No, we don't need this information...
		}

		@Override
		public Collection<ILicense> getLicenses(String locale) {
			initIfNeeded();
			return iu != null ? iu.getLicenses(locale) : null;
		}

		@Override
		public ICopyright getCopyright(String locale) {
			initIfNeeded();
			return iu != null ? iu.getCopyright(locale) : null;
		}
	}
}
