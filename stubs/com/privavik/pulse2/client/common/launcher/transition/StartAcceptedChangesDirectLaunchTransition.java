// Stand-in for the Pulse client platform: the flow step that applies accepted changes to an installed blueprint.
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.ApplyState;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

public class StartAcceptedChangesDirectLaunchTransition extends AbstractTransition {
	private IAcceptedProfileChanges acceptedChanges;
	private ClientBlueprint clientBlueprint;
	private ClientUser clientUser;

	public StartAcceptedChangesDirectLaunchTransition(InitialState initial) {
		super(initial);
	}

	public void setAcceptedChanges(IAcceptedProfileChanges acceptedChanges) {
		this.acceptedChanges = acceptedChanges;
	}

	public void setClientBlueprint(ClientBlueprint clientBlueprint) {
		this.clientBlueprint = clientBlueprint;
	}

	/** Recorded only: the stand-in applies changes locally, without the user's server session. */
	public void setClientUser(ClientUser clientUser) {
		this.clientUser = clientUser;
	}

	/** Plans the accepted software changes (none when only workspace changes were accepted). */
	@Override
	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException {
		IProgressMonitor m = monitor != null ? monitor : new NullProgressMonitor();
		if (clientBlueprint == null || acceptedChanges == null) {
			throw new TransitionFailedException("No blueprint or accepted changes to apply", null);
		}
		checkUpdateSites(clientBlueprint);
		LauncherProvisioningPlan plan = null;
		if (acceptedChanges.hasAcceptedSoftwareChanges()) {
			try {
				plan = acceptedChanges.createUpdatePlan(true, m);
			} catch (CoreException e) {
				throw new ProvisioningPlanningException(e.getStatus());
			}
			if (plan.getStatus().getSeverity() == IStatus.ERROR) {
				throw new ProvisioningPlanningException(plan.getStatus());
			}
		}
		IProfile profile = clientBlueprint.getProfile();
		String profileID = profile != null ? profile.getProfileId() : clientBlueprint.getPrimaryID();
		return new ApplyState(clientBlueprint, profileID, installFolder(profile, profileID), plan, acceptedChanges,
				backgroundableAware, installCompleteListener);
	}
}
