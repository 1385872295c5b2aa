// Stand-in for the Pulse client platform: the updates to make and the installed IUs to keep.
package com.privavik.pulse2.client.services.update;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class PulseUpdateRequest {
	private final ClientBlueprint blueprint;
	boolean useExplanations;
	boolean includeManagedChanges;
	final Set<IInstallableUnit> updatedIUs = new LinkedHashSet<IInstallableUnit>();
	final Set<IInstallableUnit> updatingIUs = new LinkedHashSet<IInstallableUnit>();
	final Set<IInstallableUnit> retainedIUs = new LinkedHashSet<IInstallableUnit>();

	PulseUpdateRequest(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	/** When set, a plan that cannot be made names the requirements that cannot be met. */
	public void setUseExplanations(boolean useExplanations) {
		this.useExplanations = useExplanations;
	}

	/** When set, the plan installs the blueprint's current requirements (not only the requested updates). */
	public void setIncludeManagedChanges(boolean includeManagedChanges) {
		this.includeManagedChanges = includeManagedChanges;
	}

	public void addRetainSoftwareRequest(ClientCatalogSoftware software, Collection<IInstallableUnit> installedIUs) {
		retainedIUs.addAll(installedIUs);
	}

	public void addUpdateCatalogSoftwareRequest(ClientCatalogSoftware software, Collection<IInstallableUnit> oldIUs,
			Collection<IInstallableUnit> newIUs) {
		updatedIUs.addAll(oldIUs);
		updatingIUs.addAll(newIUs);
	}

	public void addRetainIURequest(IInstallableUnit installedIU) {
		retainedIUs.add(installedIU);
	}

	public void addUpdateIURequest(IInstallableUnit currentIU, IInstallableUnit latestIU) {
		updatedIUs.add(currentIU);
		updatingIUs.add(latestIU);
	}
}
