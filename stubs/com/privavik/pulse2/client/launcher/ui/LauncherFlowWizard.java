// Stand-in for the Pulse client platform: the launcher's wizard; finishing it installs (or updates) the blueprint.
package com.privavik.pulse2.client.launcher.ui;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.state.ApplyState;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class LauncherFlowWizard extends Wizard {
	private static final String PLUGIN_ID = "com.privavik.pulse2.client.launcher.ui";

	private final State state;

	/** A wizard for a state that is ready to apply, or that ended in an error. */
	public LauncherFlowWizard(State state) throws CoreException {
		if (!(state instanceof ApplyState) && !(state instanceof FatalErrorState)) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "The launcher has nothing to show for " + state));
		}
		this.state = state;
		setWindowTitle(state instanceof ApplyState ? "Apply Changes" : "Launch Failed");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		addPage(new SummaryPage());
	}

	@Override
	public boolean performFinish() {
		if (!(state instanceof ApplyState)) {
			return true;
		}
		final ApplyState apply = (ApplyState) state;
		if (getContainer() == null) {
			return install(apply, new NullProgressMonitor());
		}
		final boolean[] done = new boolean[1];
		try {
			getContainer().run(true, false, monitor -> done[0] = install(apply, monitor));
		} catch (InvocationTargetException e) {
			Logger.getLogger(LauncherFlowWizard.class.getName()).log(Level.SEVERE, "Installation failed", e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return done[0];
	}

	/**
	 * Applies the plan to the profile (created with the install folder when new), writes
	 * configuration/config.ini, the registry entry and the installed snapshot, applies accepted workspace
	 * changes, then tells the install-complete listener.
	 */
	private boolean install(ApplyState apply, IProgressMonitor monitor) {
		ClientBlueprint blueprint = apply.getBlueprint();
		IBackgroundableOperationAware aware = apply.getBackgroundableAware();
		BackgroundableOperation op = new BackgroundableOperation("Applying " + title(blueprint));
		if (aware != null) {
			aware.starting(op);
		}
		try {
			monitor.beginTask(op.getTitle(), 5);
			File folder = apply.getInstallFolder();
			IProfileRegistry registry = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
			Profile profile = (Profile) registry.getProfile(apply.getProfileID());
			if (profile == null) {
				Map<String, String> properties = new HashMap<String, String>();
				properties.put(IProfile.PROP_INSTALL_FOLDER, folder.getAbsolutePath());
				properties.put(IProfile.PROP_ENVIRONMENTS, "osgi.os=" + Platform.getOS() + ",osgi.ws=" + Platform.getWS()
						+ ",osgi.arch=" + Platform.getOSArch());
				profile = (Profile) registry.addProfile(apply.getProfileID(), properties);
			}
			LauncherProvisioningPlan plan = apply.getPlan();
			if (plan != null) {
				for (Operand operand : plan.getOperands()) {
					if (operand instanceof InstallableUnitOperand) {
						InstallableUnitOperand iuOperand = (InstallableUnitOperand) operand;
						if (iuOperand.first() != null) {
							profile.removeInstallableUnit(iuOperand.first());
						}
						if (iuOperand.second() != null) {
							profile.addInstallableUnit(iuOperand.second());
						}
					}
				}
				profile.setTimestamp(System.currentTimeMillis());
			}
			monitor.worked(1);
			writeConfigIni(folder, profile);
			monitor.worked(1);
			ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(blueprint);
			entry.installationFolder = folder;
			entry.profileID = profile.getProfileId();
			entry.installed = ClientBlueprintRegistry.ClientBlueprintInstallState.INSTALLED;
			entry.save();
			if (plan != null) {
				ClientBlueprintStorage.saveInstalledSnapshot(plan.getBlueprintMetaBeingApplied());
			}
			monitor.worked(1);
			IAcceptedProfileChanges accepted = apply.getAcceptedChanges();
			if (accepted != null && accepted.hasAcceptedWorkspaceChanges()) {
				IStatus status = accepted.applyWorkspaceUpdates(monitor);
				if (!status.isOK()) {
					Logger.getLogger(LauncherFlowWizard.class.getName()).log(Level.WARNING, status.getMessage(),
							status.getException());
				}
			}
			monitor.worked(1);
			if (apply.getInstallCompleteListener() != null) {
				ClientBlueprint fresh = ClientBlueprintServices.getLocalBlueprint(blueprint.getPrimaryID(), monitor);
				apply.getInstallCompleteListener().installationComplete(fresh != null ? fresh : blueprint);
			}
			monitor.done();
			return true;
		} catch (Exception e) {
			Logger.getLogger(LauncherFlowWizard.class.getName()).log(Level.SEVERE, "Could not apply " + apply.getProfileID(), e);
			if (aware != null) {
				aware.unhandledResult(op, new FatalErrorState(new Status(IStatus.ERROR, PLUGIN_ID,
						"Could not apply " + title(blueprint), e)));
			}
			return false;
		} finally {
			if (aware != null) {
				aware.stopped(op);
			}
		}
	}

	private static String title(ClientBlueprint blueprint) {
		ClientBlueprintBranding branding = blueprint.getBranding();
		return branding != null && branding.getTitle() != null ? branding.getTitle() : blueprint.getPrimaryID();
	}

	private static void writeConfigIni(File folder, IProfile profile) throws IOException {
		File configuration = new File(folder, "configuration");
		if (!configuration.isDirectory() && !configuration.mkdirs()) {
			throw new IOException("Cannot create " + configuration);
		}
		Properties config = new Properties();
		config.setProperty("eclipse.p2.profile", profile.getProfileId());
		StringBuilder units = new StringBuilder();
		for (IInstallableUnit iu : profile.query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet()) {
			units.append(units.length() > 0 ? "," : "").append(iu.getId()).append('_').append(iu.getVersion());
		}
		config.setProperty("pulse.installed.units", units.toString());
		try (OutputStream out = new FileOutputStream(new File(configuration, "config.ini"))) {
			config.store(out, "Written by the Pulse launcher stand-in");
		}
	}

	private class SummaryPage extends WizardPage {

		SummaryPage() {
			super("summary");
		}

		@Override
		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(1, false));
			Label label = new Label(composite, SWT.WRAP);
			label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			List list = new List(composite, SWT.BORDER | SWT.V_SCROLL);
			list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			if (state instanceof FatalErrorState) {
				IStatus status = ((FatalErrorState) state).getStatus();
				setTitle("Launch failed");
				label.setText(status.getMessage());
				if (status.getException() != null) {
					list.add(String.valueOf(status.getException()));
				}
			} else {
				ApplyState apply = (ApplyState) state;
				setTitle(title(apply.getBlueprint()));
				label.setText("Finish applies the changes to " + apply.getInstallFolder() + ".");
				if (apply.getPlan() != null) {
					for (Operand operand : apply.getPlan().getOperands()) {
						list.add(String.valueOf(operand));
					}
				}
				if (apply.getAcceptedChanges() != null && apply.getAcceptedChanges().hasAcceptedWorkspaceChanges()) {
					list.add("Accepted workspace changes");
				}
			}
			setControl(composite);
		}
	}
}
