// Stand-in for the Pulse client platform: the profile changes (p2 operands) that applying a blueprint makes.
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;

public class LauncherProvisioningPlan {
	private final ClientBlueprint blueprint;
	private final IClientBlueprintMeta metaBeingApplied;
	private final Operand[] operands;
	private final IStatus status;

	public LauncherProvisioningPlan(ClientBlueprint blueprint, IClientBlueprintMeta metaBeingApplied, Operand[] operands,
			IStatus status) {
		this.blueprint = blueprint;
		this.metaBeingApplied = metaBeingApplied;
		this.operands = operands;
		this.status = status;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	/** The requirements the profile has once the plan is applied. */
	public IClientBlueprintMeta getBlueprintMetaBeingApplied() {
		return metaBeingApplied;
	}

	/** InstallableUnitOperands: (old, new) update, (null, new) install, (old, null) removal. */
	public Operand[] getOperands() {
		return operands;
	}

	public IStatus getStatus() {
		return status;
	}
}
