// Stand-in for the Pulse client platform: a step of the launcher flow.
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.IInstallCompleteListener;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.common.ui.UpdateSiteServices;

import java.io.File;
import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;

public abstract class AbstractTransition {
	protected final InitialState initial;
	protected IBackgroundableOperationAware backgroundableAware;
	protected IInstallCompleteListener installCompleteListener;

	protected AbstractTransition(InitialState initial) {
		this.initial = initial;
	}

	public void setBackgroundableAware(IBackgroundableOperationAware backgroundableAware) {
		this.backgroundableAware = backgroundableAware;
	}

	public void setInstallCompleteListener(IInstallCompleteListener installCompleteListener) {
		this.installCompleteListener = installCompleteListener;
	}

	/** The next state; {@code monitor} may be null. */
	public abstract State transition(IProgressMonitor monitor)
			throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException;

	/** Every update site of the blueprint must be loadable. */
	protected static void checkUpdateSites(ClientBlueprint blueprint) throws BadUpdateSiteException {
		ClientCatalog catalog;
		try {
			catalog = ClientCatalogServices.getCatalogForBlueprint(blueprint);
		} catch (CoreException e) {
			catalog = null;
		}
		for (URI uri : P2Bridge.getMetadataRepositories(blueprint.getMergedRequirements(false), catalog)) {
			try {
				UpdateSiteServices.getInstance().loadRepository(uri);
			} catch (ProvisionException e) {
				throw new BadUpdateSiteException(uri, e);
			}
		}
	}

	/** The profile's install folder, else a new folder for the profile under the flow's installs folder. */
	protected File installFolder(IProfile profile, String profileID) {
		if (profile != null && profile.getProperty(IProfile.PROP_INSTALL_FOLDER) != null) {
			return new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
		}
		return new File(initial.getInstallsFolder(), profileID.replaceAll("[^A-Za-z0-9._-]", "_"));
	}
}
