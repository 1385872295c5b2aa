/*
 * Wraps a catalog software entry for one lazily loaded blueprint and works out its install state
 * for display. Wrappers are created only through getWrapper, which caches them in the blueprint's
 * transient context, keyed by catalog software ID, so repeated lookups return the same instance.
 * getInstallState first checks platform availability against the filters of the required
 * capabilities, then compares the blueprint's requirements with those of its installed meta. Every
 * other shown query is forwarded to the delegate, except toString, which returns the title.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.internal.Activator;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.ImpliedSoftware;

import java.io.IOException;
import java.net.URI;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Element;

public class LazyBlueprintClientCatalogSoftware extends ClientCatalogSoftware {

	/**
	 * Each install state carries a display label and a bold flag; only the two pending changes,
	 * TO_INSTALL and TO_UNINSTALL, are bold, and NOT_INSTALLED has an empty label.
	 */
	public enum InstallState {
		TO_INSTALL("To Install", true), 
		INSTALLED("Installed", false), 
		NOT_INSTALLED("", false), 
		TO_UNINSTALL("To Uninstall", true), 
		UNAVAILABLE("Unavailable", false);
		
		private String label;
		private boolean bold;

		InstallState(String label, boolean bold) {
			this.label = label;
			this.bold = bold;
		}
		
		public String getLabel() {
			return label;
		}
		
		public boolean isBold() {
			return bold;
		}
	}
	
	/**
	 * Key under which the blueprint's transient context stores the map from catalog software ID to
	 * wrapper.
	 */
	private static final String TRANSIENT_KEY = "client.catalog.software.wrapper";
	private ClientCatalogSoftware delegate;
	private LazyBlueprint blueprint;

	/**
	 * Synchronized on the class, so concurrent calls cannot both create the map or a wrapper for
	 * the same ID. The cache is keyed only by ID: a later call with a different delegate object
	 * but the same ID, say 7, returns the wrapper built around the first delegate.
	 */
	public static synchronized LazyBlueprintClientCatalogSoftware getWrapper(LazyBlueprint blueprint,
			ClientCatalogSoftware delegate) {
		Map data = (Map) blueprint.getTransientContext().getData(TRANSIENT_KEY);
		if (data == null) {
			data = new HashMap();
			blueprint.getTransientContext().setData(TRANSIENT_KEY, data);
		}
		LazyBlueprintClientCatalogSoftware wrapper = (LazyBlueprintClientCatalogSoftware) data.get(delegate.getID());
		if (wrapper != null) {
			return wrapper;
		}
		wrapper = new LazyBlueprintClientCatalogSoftware(blueprint, delegate);
		data.put(delegate.getID(), wrapper);
		return wrapper;
	}

	/**
	 * Private so that wrappers are obtained only through getWrapper and its cache.
	 */
	private LazyBlueprintClientCatalogSoftware(LazyBlueprint blueprint, ClientCatalogSoftware delegate) {
		this.blueprint = blueprint;
		this.delegate = delegate;
	}
	
	public LazyBlueprint getBlueprint() {
		return blueprint;
	}
	
	public InstallState getInstallState() {
		// Describes the running platform's OS, windowing system and architecture, for matching
		// against capability filters.
		Dictionary env = new SortedProperties();
		env.put("osgi.os", Platform.getOS()); 
		env.put("osgi.ws", Platform.getWS()); 
		env.put("osgi.arch", Platform.getOSArch()); 					
		
		// Becomes true once any required capability has a missing or blank filter, or a filter
		// that matches the environment. With no required capabilities at all, the software is
		// reported as UNAVAILABLE.
		boolean available = false;
		for (ClientCatalogSoftwareRequiredCapability req : delegate.getRequiredCapabilities()) {
			if (req.getFilter() == null || req.getFilter().trim().length() <= 0) {
				available = true;
				break;
			}
			if (Activator.createFilter(req.getFilter()).match(env)) {
				available = true;
				break;
			}
		}
		if (!available) {
			return InstallState.UNAVAILABLE;
		}
		
		boolean inBlueprint = isPartOfMeta(blueprint, delegate.getID());
		
		IClientBlueprintMeta curMeta = null;
		try {
			curMeta = blueprint.getInstalledMeta();
		} catch (IOException e) {
			// handled as if nothing were installed
		}
		if (curMeta == null) {
			return (inBlueprint ? InstallState.TO_INSTALL : InstallState.NOT_INSTALLED);
		}
		
		boolean curInBlueprint = isPartOfMeta(curMeta, delegate.getID());
		// Compares the blueprint with what is installed: present in both gives INSTALLED, absent
		// from both NOT_INSTALLED, present only in the blueprint TO_INSTALL, and present only in
		// the installed meta TO_UNINSTALL.
		if (inBlueprint == curInBlueprint) {
			return (curInBlueprint ? InstallState.INSTALLED : InstallState.NOT_INSTALLED);
		} else {
			return (inBlueprint ? InstallState.TO_INSTALL : InstallState.TO_UNINSTALL);
		}
	}

	/**
	 * Searches the requirements of every scope, looks only at required-software entries, and
	 * returns true at the first one whose catalog software ID matches.
	 */
	private boolean isPartOfMeta(IClientBlueprintMeta meta, int catalogSoftwareID) {
		for (ClientBlueprintRequirementScope scope: ClientBlueprintRequirementScope.values()) {
			for (ClientBlueprintRequirement reqi : meta.getRequirementsByScope(scope)) {
				if (reqi instanceof ClientBlueprintRequiredSoftware) {
					ClientBlueprintRequiredSoftware req = (ClientBlueprintRequiredSoftware) reqi;
					if (req.getCatalogSoftwareID() == catalogSoftwareID) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Equality and hashing come from the delegate, so a wrapper hashes like the entry it wraps.
	 */
	public boolean equals(Object obj) {
		return delegate.equals(obj);
	}

	public String getAudience() {
		return delegate.getAudience();
	}

	public String getDescription() {
		return delegate.getDescription();
	}

	public int getEpicID() {
		return delegate.getEpicID();
	}

	public Set<String> getFolderIDs() {
		return delegate.getFolderIDs();
	}

	public int getID() {
		return delegate.getID();
	}

	public byte[] getImage() {
		return delegate.getImage();
	}

	public Set<ImpliedSoftware> getImpliedSoftware() {
		return delegate.getImpliedSoftware();
	}

	public String getLicense() {
		return delegate.getLicense();
	}

	public Set<ClientCatalogSoftwareRequiredCapability> getOptionalCapabilities() {
		return delegate.getOptionalCapabilities();
	}

	public ClientCatalogSoftwareRequiredCapability getOptionalCapability(String namespace, String name) {
		return delegate.getOptionalCapability(namespace, name);
	}

	public Map<String, String> getProperties() {
		return delegate.getProperties();
	}

	public String getProperty(String name) {
		return delegate.getProperty(name);
	}

	public String getProvider() {
		return delegate.getProvider();
	}

	public Set<ClientCatalogSoftwareRequiredCapability> getRequiredCapabilities() {
		return delegate.getRequiredCapabilities();
	}

	public String getSoftwareID() {
		return delegate.getSoftwareID();
	}

	public Set<URI> getSoftwareUpdateSiteURIs() {
		return delegate.getSoftwareUpdateSiteURIs();
	}

	public String getTitle() {
		return delegate.getTitle();
	}

	@Deprecated
	public Set<String> getUpdateSites() {
		return delegate.getUpdateSites();
	}

	public Set<URI> getUpdateSiteURIs() {
		return delegate.getUpdateSiteURIs();
	}

	public int hashCode() {
		return delegate.hashCode();
	}

	public boolean hasOptionalSoftware() {
		return delegate.hasOptionalSoftware();
	}

	/**
	 * Unlike the other methods, the text comes from the wrapper's own getTitle, which in turn
	 * forwards to the delegate.
	 */
	public String toString() {
		return getTitle();
	}

	public void toXML(Element root) {
		delegate.toXML(root);
	}
	
	
}
