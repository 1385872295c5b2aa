// Stand-in for the Pulse client platform: the flow step that installs a blueprint that is not installed.
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.ApplyState;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.client.services.update.PulseUpdatePlan;
import com.privavik.pulse2.client.services.update.PulseUpdateRequest;
import com.privavik.pulse2.client.services.update.PulseUpdateServices;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

public class StartDirectInstallLaunchTransition extends AbstractTransition {
	private String profileID;

	public StartDirectInstallLaunchTransition(InitialState initial) {
		super(initial);
	}

	/** The profile to install; also the id of the local blueprint to install. */
	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	/** Plans the install of the blueprint's current requirements from its update sites. */
	@Override
	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException {
		IProgressMonitor m = monitor != null ? monitor : new NullProgressMonitor();
		ClientBlueprint blueprint;
		try {
			blueprint = ClientBlueprintServices.getLocalBlueprint(profileID, m);
		} catch (CoreException e) {
			throw new TransitionFailedException("Cannot read the blueprint " + profileID, e);
		}
		if (blueprint == null) {
			throw new TransitionFailedException("There is no local blueprint " + profileID, null);
		}
		checkUpdateSites(blueprint);
		PulseUpdateServices services = PulseServices.getInstance().getUpdateServicesForBlueprint(blueprint);
		PulseUpdateRequest request = services.getUpdateInformation(false, m).newUpdateRequest();
		request.setUseExplanations(true);
		request.setIncludeManagedChanges(true);
		PulseUpdatePlan plan = services.calculatePlan(request, m);
		if (plan.getStatus().getSeverity() == IStatus.ERROR) {
			throw new ProvisioningPlanningException(plan.getStatus());
		}
		return new ApplyState(blueprint, profileID, installFolder(blueprint.getProfile(), profileID),
				(LauncherProvisioningPlan) plan.getAdapter(LauncherProvisioningPlan.class), null, backgroundableAware,
				installCompleteListener);
	}
}
