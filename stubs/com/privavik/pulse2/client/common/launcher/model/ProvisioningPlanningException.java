// Stand-in for the Pulse client platform: no provisioning plan could be made.
package com.privavik.pulse2.client.common.launcher.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class ProvisioningPlanningException extends CoreException {
	private static final long serialVersionUID = 1L;

	public ProvisioningPlanningException(IStatus status) {
		super(status);
	}
}
