// Stand-in for the Pulse client platform: the launcher flow is ready to apply a plan to a blueprint's profile.
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.IInstallCompleteListener;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;

public class ApplyState extends State {
	private final ClientBlueprint blueprint;
	private final String profileID;
	private final File installFolder;
	private final LauncherProvisioningPlan plan;
	private final IAcceptedProfileChanges acceptedChanges;
	private final IBackgroundableOperationAware backgroundableAware;
	private final IInstallCompleteListener installCompleteListener;

	/** {@code plan} null: no software changes; {@code acceptedChanges} null: a new installation. */
	public ApplyState(ClientBlueprint blueprint, String profileID, File installFolder, LauncherProvisioningPlan plan,
			IAcceptedProfileChanges acceptedChanges, IBackgroundableOperationAware backgroundableAware,
			IInstallCompleteListener installCompleteListener) {
		this.blueprint = blueprint;
		this.profileID = profileID;
		this.installFolder = installFolder;
		this.plan = plan;
		this.acceptedChanges = acceptedChanges;
		this.backgroundableAware = backgroundableAware;
		this.installCompleteListener = installCompleteListener;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public String getProfileID() {
		return profileID;
	}

	public File getInstallFolder() {
		return installFolder;
	}

	public LauncherProvisioningPlan getPlan() {
		return plan;
	}

	public IAcceptedProfileChanges getAcceptedChanges() {
		return acceptedChanges;
	}

	public IBackgroundableOperationAware getBackgroundableAware() {
		return backgroundableAware;
	}

	public IInstallCompleteListener getInstallCompleteListener() {
		return installCompleteListener;
	}
}
