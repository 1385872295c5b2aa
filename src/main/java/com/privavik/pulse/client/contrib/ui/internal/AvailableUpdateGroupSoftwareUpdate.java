/*
 * Presents a set of catalog updates as a single update entry identified by a group id. Its
 * installable units are the members' units joined together, and its latest version is the highest
 * of the members' versions. Its title and icon come from scoped properties keyed by the id, with
 * fallbacks when no property is set. Retain and update requests are passed on to every member in
 * turn.
 */
package com.privavik.pulse.client.contrib.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.AvailableSoftwareUpdate;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.update.PulseUpdateRequest;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.swt.graphics.Image;

public class AvailableUpdateGroupSoftwareUpdate extends AvailableSoftwareUpdate {

	private String id;
	private Set<AvailableCatalogSoftwareUpdate> updates;
	private PropertyScope scope;

	public AvailableUpdateGroupSoftwareUpdate(String id, Set<AvailableCatalogSoftwareUpdate> updates, PropertyScope scope) {
		this.id = id;
		// The set is stored as given, so changes the caller makes to it later show up in this
		// group.
		this.updates = updates;
		this.scope = scope;
	}

	public Set<AvailableCatalogSoftwareUpdate> getGroupedUpdates() {
		return updates;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public IInstallableUnit[] getIUs() {
		// Units are appended in the set's iteration order with no de-duplication, so a unit shared
		// by two members appears twice.
		List<IInstallableUnit> units = new ArrayList<IInstallableUnit>();
		for (AvailableCatalogSoftwareUpdate update : updates) {
			units.addAll(Arrays.asList(update.getIUs()));
		}
		return units.toArray(new IInstallableUnit[units.size()]);
	}

	@Override
	public Version getLatestVersion() {
		// Stays null when the set is empty; otherwise the highest member version wins, e.g.
		// members at 1.2 and 1.10 yield 1.10 under the Version comparison.
		Version version = null;
		for (AvailableCatalogSoftwareUpdate update : updates) {
			Version updateVersion = update.getLatestVersion();
			if (version == null || version.compareTo(updateVersion) < 0) {
				version = updateVersion;
			}
		}
		return version;
	}

	@Override
	public String getName() {
		// With no title property for id "tools" in the scope, the name falls back to "<tools>".
		return PropertyServices.getStringProperty("com.privavik.pulse.common.update.group.title." + id, scope,
				"<" + id + ">");
	}

	@Override
	public Image getImage() {
		byte[] imageBytes = PropertyServices.getBinaryProperty("com.privavik.pulse.common.update.group.image." + id,
				scope, null);
		// Without an image property the bundled group icon is used; stored bytes are scaled to 16
		// by 16 pixels to match.
		if (imageBytes == null) {
			return Activator.getImage("/icons/actions/group-updates.png");
		} else {
			return ImageServices.createScaled(imageBytes, 16, 16);
		}
	}

	@Override
	public String toString() {
		return getID() + ": " + getName() + "-" + updates;
	}

	@Override
	public void retain(PulseUpdateRequest request, boolean filterRetainToNeededSoftware) {
		for (AvailableCatalogSoftwareUpdate update : updates) {
			update.retain(request,filterRetainToNeededSoftware);
		}
	}

	@Override
	public void update(PulseUpdateRequest request) {
		for (AvailableCatalogSoftwareUpdate update : updates) {
			update.update(request);
		}
	}

}
