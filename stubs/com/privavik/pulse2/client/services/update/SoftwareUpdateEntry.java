// Stand-in for the Pulse client platform: an installed IU and the newest IU that updates it.
package com.privavik.pulse2.client.services.update;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class SoftwareUpdateEntry {
	private final IInstallableUnit currentIU;
	private final IInstallableUnit latestIU;

	SoftwareUpdateEntry(IInstallableUnit currentIU, IInstallableUnit latestIU) {
		this.currentIU = currentIU;
		this.latestIU = latestIU;
	}

	public IInstallableUnit getCurrentIU() {
		return currentIU;
	}

	public IInstallableUnit getLatestIU() {
		return latestIU;
	}

	@Override
	public String toString() {
		return currentIU + " -> " + latestIU;
	}
}
