/*
 * Offers an update for one catalog software entry, pairing the units now installed (oldIUs) with
 * the units that would replace them (newIUs). The ID, name, unit list and latest version are all
 * derived from the catalog software and newIUs. Depending on the user's choice, the offer either
 * asks the request to update old units to new ones or to retain the old units. A retain can be
 * limited to software that the blueprint's merged requirements still name.
 */
package com.privavik.pulse.client.contrib.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.AvailableSoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.services.update.PulseUpdateRequest;
import com.privavik.pulse2.common.ui.ImageServices;

import java.util.Set;
import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.swt.graphics.Image;

public class AvailableCatalogSoftwareUpdate extends AvailableSoftwareUpdate {

	private ClientCatalogSoftware software;
	private Set<IInstallableUnit> newIUs;
	private Set<IInstallableUnit> oldIUs;

	public AvailableCatalogSoftwareUpdate(ClientCatalogSoftware software, Set<IInstallableUnit> oldIUs, Set<IInstallableUnit> newIUs) {
		this.software = software;
		this.newIUs = newIUs;
		this.oldIUs = oldIUs;
	}
	
	@Override
	public String getID() {
		return "software-" + software.getID();
	}

	@Override
	public String getName() {
		return software.getTitle(); 
	}

	@Override
	public IInstallableUnit[] getIUs() {
		// The array is a fresh copy of newIUs, in the set's iteration order.
		return newIUs.toArray(new IInstallableUnit[newIUs.size()]);
	}

	@Override
	public Version getLatestVersion() {
		// Keeps the greatest version seen, so new units at 1.0, 2.1 and 1.5 yield 2.1; an empty
		// newIUs yields null.
		Version version = null;
		for (IInstallableUnit iu : newIUs) {
			if (version == null || version.compareTo(iu.getVersion()) < 0) {
				version = iu.getVersion();
			}
		}
		return version;
	}

	@Override
	public String toString() {
		return getID() + ": " + getName() + "-" + newIUs;
	}

	@Override
	public Image getImage() {
		// Catalog images are shrunk to 16x16 to match the bundle icon used for single-unit
		// updates.
		return ImageServices.createScaled(software.getImage(),16,16);
	}

	@Override
	public void retain(PulseUpdateRequest request, boolean filterRetainToNeededSoftware) {
		
		// With filtering on, the retain is only added when a required-software requirement in the
		// merged set names this catalog software ID; otherwise the request is left untouched.
		if (filterRetainToNeededSoftware) {
			boolean found = false;
			SortedSet<ClientBlueprintRequirement> existingRequirements = request.getBlueprint().getMergedRequirements(false);
			for (ClientBlueprintRequirement existing : existingRequirements) {
				if (existing instanceof ClientBlueprintRequiredSoftware) {
					ClientBlueprintRequiredSoftware existingSoftware = (ClientBlueprintRequiredSoftware) existing;
					if (existingSoftware.getCatalogSoftwareID() == software.getID()) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				return;
			}
		}
		
		request.addRetainSoftwareRequest(software, oldIUs);
	}

	@Override
	public void update(PulseUpdateRequest request) {
		request.addUpdateCatalogSoftwareRequest(software,oldIUs,newIUs);
	}

}
