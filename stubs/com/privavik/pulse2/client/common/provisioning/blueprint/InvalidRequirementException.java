// Stand-in for the Pulse client platform: a requirement failed validation.
package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class InvalidRequirementException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ClientBlueprintRequirement requirement;

	public InvalidRequirementException(ClientBlueprintRequirement requirement, IStatus status) {
		// the validation status is the cause
		super(requirement + " is invalid: " + status.getMessage(), new CoreException(status));
		this.requirement = requirement;
	}

	public ClientBlueprintRequirement getRequirement() {
		return requirement;
	}
}
