/*
 * Loads, in the background, every version the update sites offer for a capability name, and hands
 * callers a set that fills in as the job runs. getAllVersions creates an empty concurrent sorted
 * set for each name, queues the capability and schedules the job. run takes queued capabilities
 * one at a time and queries the repositories through CollabP2Tools. It adds the versions it finds
 * to that same set, then notifies listeners so they can read it again. The queue is guarded by the
 * instance lock; the map and the listener set are concurrent collections.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

public class AllCapabilityVersionsLazyLoader extends Job {

	private static AllCapabilityVersionsLazyLoader INSTANCE = new AllCapabilityVersionsLazyLoader();
	
	private Map<String,SortedSet<Version>> versionsMap = new ConcurrentHashMap<String, SortedSet<Version>>();
	private LinkedList<LazyBlueprintRequiredCapability> toLoad = new LinkedList<LazyBlueprintRequiredCapability>();
	private Set<IVersionLazyLoaderListener> listeners = new CopyOnWriteArraySet<IVersionLazyLoaderListener>();
	
	private AllCapabilityVersionsLazyLoader() {
		super("Calculating all versions...");
	}
	
	public static AllCapabilityVersionsLazyLoader getDefault() {
		return INSTANCE;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Work goes on only while a listener is registered; when none remain, the job returns and
		// any queued capabilities stay in toLoad.
		while(!listeners.isEmpty()) {
			LazyBlueprintRequiredCapability capability;
	
			synchronized (this) {
				if(toLoad.isEmpty()) return Status.OK_STATUS;
				capability = toLoad.removeFirst();
			}
			
			List<URI> uri = getURIList(capability);
			
			Set<IInstallableUnit> ius = CollabP2Tools.getInstance().getAllInstallableUnits(capability.getName(), uri);
			// The set was put in the map before the capability was queued, so it exists here, and
			// filling it in place lets callers who already hold it see new versions.
			SortedSet<Version> versions = versionsMap.get(capability.getName());
			
			for(IInstallableUnit iu : ius) {
				Version version = iu.getVersion();
				if(version != null) versions.add(version);
			}
			
			if(listeners.isEmpty()) return Status.OK_STATUS;
			fireVersionCalculated();
		}
		
		return Status.OK_STATUS;
	}
	
	public SortedSet<Version> getAllVersions(LazyBlueprintRequiredCapability capability) {

		if(TransientContext.BlueprintFidelity.HIGH != capability.getBlueprint().getTransientContext().getFidelity()) return null;
		
		synchronized (this) {
			SortedSet<Version> versions = versionsMap.get(capability.getName());
			// Keyed by name alone, so a second capability with the same name gets the first one's
			// set and is not queued again.
			if(versions != null) return versions;
	
			versions = new ConcurrentSkipListSet<Version>();
			versionsMap.put(capability.getName(), versions);
					
			toLoad.add(capability);
			schedule();
		
			return versions;
		}
	}
	
	private void fireVersionCalculated() {
		for(IVersionLazyLoaderListener listener : listeners) {
			listener.versionCalculated();
		}
	}
	
	public void addListener(IVersionLazyLoaderListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(IVersionLazyLoaderListener listener) {
		listeners.remove(listener);
	}
	
	private List<URI> getURIList(LazyBlueprintRequiredCapability capability) {
		URI[] uri = null;
		
		try {
			uri = capability.getBlueprint().getUpdateSiteURIs();
		} catch (Exception ex) {}
		
		// A blueprint that throws or lists no sites falls back to the capability's own single
		// site, so the list always has one entry.
		if(uri != null && uri.length > 0) {
			return Arrays.asList(uri);	
		} else {
			List<URI> list = new ArrayList<URI>();
			list.add(capability.getUpdateSiteURI());
			return list;	
		}
		
	}
}
