/*
 * Starts the background lookup that settles one version per capability name. Each queued
 * capability is passed to IULazyLoader, and the RequiredCapabilityVersion registered as an
 * IULazyLoader listener picks up the result. getCapabilityVersion creates and caches that holder
 * once per name, queues it and schedules the job. run takes queued holders under the instance lock
 * while any listener is registered. The name map is a plain HashMap, touched only inside the
 * synchronized block.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CapabilityVersionLazyLoader extends Job {

	private static CapabilityVersionLazyLoader INSTANCE = new CapabilityVersionLazyLoader();
	
	private Map<String,RequiredCapabilityVersion> versions = new HashMap<String, RequiredCapabilityVersion>();
	private LinkedList<RequiredCapabilityVersion> toLoad = new LinkedList<RequiredCapabilityVersion>();
	private Set<IVersionLazyLoaderListener> listeners = new CopyOnWriteArraySet<IVersionLazyLoaderListener>();
	
	private CapabilityVersionLazyLoader() {
		super("Calculating version...");
	}
	
	public static CapabilityVersionLazyLoader getDefault() {
		return INSTANCE;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		do {
			// With no listeners the job stops at once, and the holders still queued wait for a
			// later run.
			if(listeners.isEmpty()) return Status.OK_STATUS;
			RequiredCapabilityVersion version;
	
			synchronized (this) {
				if(toLoad.isEmpty()) return Status.OK_STATUS;
				version = toLoad.removeFirst();
			}
			
			LazyBlueprintRequiredCapability rc = version.getCapability();

			// just use the IU lazy loaders
			IULazyLoader.getDefault().getPlaceholderRequirement(rc.getNamespace(), rc.getName(), version.getURIs());
		} while(!listeners.isEmpty());
		
		return Status.OK_STATUS;
	}
	
	public RequiredCapabilityVersion getCapabilityVersion(LazyBlueprintRequiredCapability capability) {

		// Below high fidelity no holder is created or queued, and callers get null.
		if(TransientContext.BlueprintFidelity.HIGH != capability.getBlueprint().getTransientContext().getFidelity()) return null;
		
		synchronized (this) {
			RequiredCapabilityVersion version = versions.get(capability.getName());
			if(version != null) return version;
	
			version = new RequiredCapabilityVersion(capability);
			IULazyLoader.getDefault().addListener(version);
			versions.put(capability.getName(), version);
					
			toLoad.add(version);
			schedule();
		
			return version;
		}
	}
	
	/**
	 * Public, so code outside this job can tell the registered listeners that a version is ready.
	 */
	public void fireVersionCalculated() {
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
}
