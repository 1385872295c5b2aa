// Stand-in for the Pulse client platform: the launcher flow's first state.
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptedChangesDirectLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartDirectInstallLaunchTransition;

import java.io.File;

public class InitialState extends State {
	private final File installsFolder;

	public InitialState(File installsFolder) {
		this.installsFolder = installsFolder;
	}

	/** Where new installations get their folder. */
	public File getInstallsFolder() {
		return installsFolder;
	}

	/** Installing a blueprint that is not installed. */
	public StartDirectInstallLaunchTransition viaStartDirectInstallLaunch() {
		return new StartDirectInstallLaunchTransition(this);
	}

	/** Applying the accepted changes to an installed blueprint. */
	public StartAcceptedChangesDirectLaunchTransition viaStartContributedRequirementsLaunch() {
		return new StartAcceptedChangesDirectLaunchTransition(this);
	}
}
