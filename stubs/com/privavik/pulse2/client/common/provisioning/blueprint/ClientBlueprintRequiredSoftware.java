// Stand-in for the Pulse client platform: a blueprint requirement naming a software of the catalog.
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/** Identity: the catalog software id. */
public class ClientBlueprintRequiredSoftware extends ClientBlueprintRequirement {

	private int catalogSoftwareID;

	private VersionRange omniRange;

	private ClientCatalogSoftware resolvedSoftware;

	public ClientBlueprintRequiredSoftware() {
	}

	public int getCatalogSoftwareID() {
		return catalogSoftwareID;
	}

	public void setCatalogSoftwareID(int catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	public VersionRange getOmniRange() {
		return omniRange;
	}

	public void setOmniRange(VersionRange omniRange) {
		this.omniRange = omniRange;
	}

	/** Remembers the catalog software this requirement resolved to. */
	public void markSoftwareInResolve(ClientCatalogSoftware software) {
		this.resolvedSoftware = software;
	}

	public ClientCatalogSoftware retrieveSoftwareFromResolve() {
		return resolvedSoftware;
	}

	@Override
	protected String findProblem() {
		return getCatalogSoftwareID() <= 0 ? "no catalog software id" : null;
	}

	/** From the software's required capabilities: all installed, none, or some (NEEDSUPDATE). */
	@Override
	protected RequirementInstallState installStateIn(IProfile profile) {
		ClientCatalogSoftware software = retrieveSoftwareFromResolve();
		if (software == null || software.getRequiredCapabilities() == null) {
			return RequirementInstallState.UNKNOWN;
		}
		int installed = 0;
		int total = 0;
		for (ClientCatalogSoftwareRequiredCapability capability : software.getRequiredCapabilities()) {
			if (capability.isOptional()) {
				continue;
			}
			total++;
			if (installStateOf(profile, capability.getNamespace(), capability.getName(),
					null) == RequirementInstallState.INSTALLED) {
				installed++;
			}
		}
		if (total == 0) {
			return RequirementInstallState.UNKNOWN;
		}
		if (installed == total) {
			return RequirementInstallState.INSTALLED;
		}
		return installed == 0 ? RequirementInstallState.NOTINSTALLED : RequirementInstallState.NEEDSUPDATE;
	}

	@Override
	public void toXML(Element element) {
		super.toXML(element);
		setAttribute(element, "catalogSoftwareID", catalogSoftwareID);
		setAttribute(element, "omniRange", omniRange);
	}

	@Override
	public void fromXML(Element element) {
		super.fromXML(element);
		String id = attribute(element, "catalogSoftwareID");
		catalogSoftwareID = id != null ? Integer.parseInt(id) : 0;
		String range = attribute(element, "omniRange");
		omniRange = range != null ? VersionRange.create(range) : null;
	}
}
