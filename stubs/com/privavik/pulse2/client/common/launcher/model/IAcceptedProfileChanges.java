// Stand-in for the Pulse client platform: the changes a user accepted for an installed blueprint.
package com.privavik.pulse2.client.common.launcher.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IAcceptedProfileChanges {

	boolean hasAcceptedSoftwareChanges();

	LauncherProvisioningPlan createUpdatePlan(boolean useExplanations, IProgressMonitor monitor) throws CoreException;

	boolean hasAcceptedWorkspaceChanges();

	IStatus applyWorkspaceUpdates(IProgressMonitor monitor);
}
