/*
 * Offers an update for a single installable unit, from the installed currentIU to latestIU. The
 * ID, name, version and unit list describe latestIU. Retain and update requests are built from
 * currentIU. As with catalog updates, a retain can be limited to units the blueprint still
 * requires, matched through IU-id capabilities.
 */
package com.privavik.pulse.client.contrib.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.AvailableSoftwareUpdate;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.update.PulseUpdateRequest;

import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.swt.graphics.Image;

public class AvailableIUSoftwareUpdate extends AvailableSoftwareUpdate {

	private IInstallableUnit currentIU;
	private IInstallableUnit latestIU;

	public AvailableIUSoftwareUpdate(IInstallableUnit currentIU, IInstallableUnit latestIU) {
		this.currentIU = currentIU;
		this.latestIU = latestIU;
	}
	
	@Override
	public String getID() {
		return "iu-" + latestIU.getId();
	}

	@Override
	public String getName() {
		return name(latestIU);
	}

	@Override
	public String toString() {
		return getID();
	}

	@Override
	public IInstallableUnit[] getIUs() {
		// Always a one-element array holding only the latest unit.
		return new IInstallableUnit[] { latestIU };
	}

	@Override
	public Version getLatestVersion() {
		return latestIU.getVersion();
	}

	public IInstallableUnit getCurrentIU() {
		return currentIU;
	}

	public IInstallableUnit getLatestIU() {
		return latestIU;
	}

	private String name(IInstallableUnit iu) {
		String name = IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_NAME,
				PropertyServices.getDefinedLocale());
		// A null or blank localized name falls back to the unit's id, so the update always has a
		// label.
		if (name == null || name.trim().length() == 0) {
			name = iu.getId();
		}
		return name;
	}

	@Override
	public Image getImage() {
		return Activator.getImage("/icons/actions/iu_obj.gif");
	}

	public void retain(PulseUpdateRequest request, boolean filterRetainToNeededSoftware) {
		if (filterRetainToNeededSoftware) {
			// Requirements are matched against the installed unit's id, not the latest unit's id.
			String currentID = getCurrentIU().getId();
			boolean found = false;
			SortedSet<ClientBlueprintRequirement> existingRequirements = request.getBlueprint().getMergedRequirements(false);
			for (ClientBlueprintRequirement existing : existingRequirements) {
				if (existing instanceof ClientBlueprintRequiredCapability) {
					ClientBlueprintRequiredCapability existingCapability = (ClientBlueprintRequiredCapability) existing;
					// A capability counts only if it is in the IU-id namespace and its name equals
					// the current id; capabilities in any other namespace are skipped.
					if (existingCapability.getNamespace().equals(IInstallableUnit.NAMESPACE_IU_ID) && existingCapability.getName().equals(currentID)) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				return;
			}
		}
		// Retaining keeps the installed unit; latestIU plays no part here.
		request.addRetainIURequest(getCurrentIU());
	}

	public void update(PulseUpdateRequest request) {
		request.addUpdateIURequest(getCurrentIU(),getLatestIU());
	}

}
