// Stand-in for the Pulse client platform: a calculated update plan.
package com.privavik.pulse2.client.services.update;

import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;

public class PulseUpdatePlan {
	private final LauncherProvisioningPlan launcherPlan;
	private final Set<SoftwareUpdateEntry> resolvedSoftwareUpdates;

	PulseUpdatePlan(LauncherProvisioningPlan launcherPlan, Set<SoftwareUpdateEntry> resolvedSoftwareUpdates) {
		this.launcherPlan = launcherPlan;
		this.resolvedSoftwareUpdates = resolvedSoftwareUpdates;
	}

	public Object getAdapter(Class<?> adapter) {
		return adapter.isInstance(launcherPlan) ? launcherPlan : null;
	}

	public Operand[] getOperands() {
		return launcherPlan.getOperands();
	}

	/** One entry per installed IU that the plan updates. */
	public Set<SoftwareUpdateEntry> getResolvedSoftwareUpdates() {
		return resolvedSoftwareUpdates;
	}

	public IStatus getStatus() {
		return launcherPlan.getStatus();
	}
}
