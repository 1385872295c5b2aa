/*
 * Lazily creates one ClientCatalogSoftwareVersion per software ID for high-fidelity blueprints and
 * resolves them on one shared background Job. A new version is cached, registered with
 * IULazyLoader, queued and the job scheduled; run then drains the queue, requesting a placeholder
 * requirement for each required capability. The cache and queue are guarded by this object's
 * monitor, listeners separately.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Helper class that handles calculating of versions.
 * 
 */
@SuppressWarnings("restriction")
public class SoftwareVersionLazyLoader extends Job {

	private static SoftwareVersionLazyLoader INSTANCE = new SoftwareVersionLazyLoader();

	/**
	 * Cache keyed by software ID; entries are only added when absent, so repeated lookups return
	 * the same object.
	 */
	private Map<Integer, ClientCatalogSoftwareVersion> versions = new HashMap<Integer, ClientCatalogSoftwareVersion>();

	/**
	 * FIFO of versions awaiting run, touched only while holding this object's monitor.
	 */
	private LinkedList<ClientCatalogSoftwareVersion> toLoad = new LinkedList<ClientCatalogSoftwareVersion>();

	/**
	 * Copy-on-write so listeners can change on other threads while run checks emptiness or
	 * fireVersionCalculated iterates.
	 */
	private Set<IVersionLazyLoaderListener> listeners = new CopyOnWriteArraySet<IVersionLazyLoaderListener>();

	private SoftwareVersionLazyLoader() {
		super("Calculating version..."); //$NON-NLS-1$
	}

	public static SoftwareVersionLazyLoader getDefault() {
		return INSTANCE;
	}

	protected IStatus run(IProgressMonitor monitor) {
		// Work proceeds only while at least one listener is registered; with none, run returns and
		// anything left in toLoad stays queued.
		while (!listeners.isEmpty()) {
			ClientCatalogSoftwareVersion next;
			// Only the dequeue is locked, so the placeholder lookups below do not block callers of
			// getSoftwareVersion.
			synchronized (this) {
				if (toLoad.isEmpty())
					return Status.OK_STATUS;
				next = toLoad.removeFirst();
			}
			for (ClientCatalogSoftwareRequiredCapability requirement : next
					.getSoftware().getRequiredCapabilities()) {
				IULazyLoader.getDefault().getPlaceholderRequirement(
						requirement.getNamespace(), requirement.getName(),
						next.getUriList());
			}
			// Rechecked after each item so removing the last listener stops the job before the
			// next dequeue.
			if (listeners.isEmpty())
				return Status.OK_STATUS;
		}
		return Status.OK_STATUS;
	}

	public ClientCatalogSoftwareVersion getSoftwareVersion(
			LazyBlueprintRequiredSoftware software) {
		// Below high fidelity no version is computed and callers get null.
		if (TransientContext.BlueprintFidelity.HIGH != software.getBlueprint()
				.getTransientContext().getFidelity())
			return null;
		synchronized (this) {
			ClientCatalogSoftwareVersion existing = versions.get(software
					.getID());
			if (existing != null)
				return existing;
			ClientCatalogSoftwareVersion version = new ClientCatalogSoftwareVersion(
					software);
			// Registered as an IULazyLoader listener before being queued and scheduled, so it is
			// already listening when run requests its placeholders.
			IULazyLoader.getDefault().addListener(version);
			versions.put(software.getID(), version);
			toLoad.add(version);
			schedule();
			return version;
		}
	}

	public ClientCatalogSoftwareVersion getSoftwareVersion(
			ClientCatalogSoftware software, LazyBlueprint blueprint) {
		if (TransientContext.BlueprintFidelity.HIGH != blueprint
				.getTransientContext().getFidelity())
			return null;
		synchronized (this) {
			ClientCatalogSoftwareVersion existing = versions.get(software
					.getID());
			if (existing != null)
				return existing;
			ClientCatalogSoftwareVersion version = new ClientCatalogSoftwareVersion(
					software);
			IULazyLoader.getDefault().addListener(version);
			versions.put(software.getID(), version);
			toLoad.add(version);
			schedule();
			return version;
		}
	}

	/**
	 * Iteration sees a snapshot of the set, so a listener may remove itself inside
	 * versionCalculated.
	 */
	public void fireVersionCalculated() {
		for (IVersionLazyLoaderListener listener : listeners) {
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
