/*
 * Keeps the transient per-blueprint state used by the UI. A lazily built PendingChanges is guarded
 * by the blueprint's monitor and carries a checksum, which resetPendingChanges compares to decide
 * whether to discard it. The fidelity level triggers eager computation of pending changes. A busy
 * counter and the active background operation decide isBusy and notify blueprint listeners. Update
 * information is stored here by SoftwareUpdatesService. Unhandled operation results are shown in a
 * wizard on the UI thread, and a synchronized map holds arbitrary keyed data.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.internal.LazyBlueprintImpl;
import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.client.services.update.PulseUpdateInformation;
import com.privavik.pulse2.client.services.update.PulseUpdateServices;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class TransientContext implements IBackgroundableOperationAware {
	/**
	 * LOW is the initial level; MEDIUM makes setFidelity build pending changes, and HIGH also
	 * calls fidelityHigh on them.
	 */
	public static enum BlueprintFidelity {
		HIGH, MEDIUM, LOW
	}

	/**
	 * A snapshot of the blueprint's state, used to tell whether cached pending changes are still
	 * valid.
	 */
	final class BlueprintChecksum {
		private final byte[] currentRequirementsChecksum;
		private final byte[] installedRequirementsChecksum;
		private final byte[] installedBundlesChecksum;
		private final ClientCatalog catalog;

		public BlueprintChecksum(byte[] currentRequirementsChecksum, byte[] installedRequirementsChecksum,
				byte[] installedBundlesChecksum, ClientCatalog catalog) {
			this.currentRequirementsChecksum = currentRequirementsChecksum;
			this.installedRequirementsChecksum = installedRequirementsChecksum;
			this.installedBundlesChecksum = installedBundlesChecksum;
			this.catalog = catalog;
		}

		@Override
		public final boolean equals(Object obj) {
			if (!(obj instanceof BlueprintChecksum)) {
				return false;
			}
			BlueprintChecksum bcobj = (BlueprintChecksum) obj;
			// Catalogs match when they are the same reference or, if both are non-null, when their
			// UIDs are equal; two null catalogs match.
			if (catalog != bcobj.catalog) {
				if (catalog == null || bcobj.catalog == null) {
					return false;
				}
				if (catalog.getUID() != bcobj.catalog.getUID()) {
					return false;
				}
			}
			return (eq(currentRequirementsChecksum, bcobj.currentRequirementsChecksum)
					&& eq(installedRequirementsChecksum, bcobj.installedRequirementsChecksum)
					&& eq(installedBundlesChecksum, bcobj.installedBundlesChecksum));
		}

		/**
		 * Arrays.equals compares by content and treats two null arrays as equal, so snapshots
		 * where a lookup failed on both sides still compare equal.
		 */
		private final boolean eq(byte[] b1, byte[] b2) {
			return Arrays.equals(b1, b2);
		}

	}

	private PendingChanges pendingChanges;
	private BlueprintFidelity fidelity = BlueprintFidelity.LOW;
	private final LazyBlueprintImpl blueprint;
	private PulseUpdateInformation updateInformation;
	private BackgroundableOperation activeOperation;
	/**
	 * Incremented by markBusy and decremented by clearBusy; any positive value makes isBusy true.
	 */
	private int busy = 0;
	private Map<String, Object> data = new HashMap<String, Object>();
	private boolean outOfSync = false;
	/**
	 * Only the first PendingChanges built is non-incremental; every later one is created
	 * incremental.
	 */
	private boolean firstPending = true;
	/**
	 * Set by resetPendingChanges and consumed by the next PendingChanges creation, then cleared.
	 */
	private boolean refreshSiteMetaNextCalculate = false;

	public TransientContext(LazyBlueprintImpl lazyBlueprint) {
		this.blueprint = lazyBlueprint;
	}

	public boolean isOutOfSync() {
		return outOfSync;
	}

	/**
	 * Listeners are notified only when the value actually changes.
	 */
	public void setOutOfSync(boolean outOfSync) {
		if (this.outOfSync != outOfSync) {
			this.outOfSync = outOfSync;
			for (ILazyBlueprintListener listener : blueprint.getAllListeners()) {
				listener.lazyBlueprintStateChange(blueprint);
			}
		}
	}

	/**
	 * Synchronizing on the blueprint lets concurrent callers share one instance; the checksum is
	 * taken at creation so resetPendingChanges can detect later changes.
	 */
	public PendingChanges getPendingChanges() {
		synchronized (getBlueprint()) {
			if (pendingChanges == null) {
				boolean incremental = !firstPending;
				firstPending = false;
				pendingChanges = new PendingChanges(blueprint, incremental, refreshSiteMetaNextCalculate);
				pendingChanges.setChecksum(calculateChecksum());
				refreshSiteMetaNextCalculate = false;
			}
			return pendingChanges;
		}
	}

	public BlueprintFidelity getFidelity() {
		return fidelity;
	}

	public LazyBlueprint getBlueprint() {
		return blueprint;
	}

	public void setFidelity(BlueprintFidelity fidelity) {
		this.fidelity = fidelity;

		if (fidelity == BlueprintFidelity.MEDIUM) {
			getBlueprint().getTransientContext().getPendingChanges();
		}

		if (fidelity == BlueprintFidelity.HIGH) {
			getBlueprint().getTransientContext().getPendingChanges().fidelityHigh();
		}
	}

	/**
	 * The blueprint is flushed before looking up its ClientBlueprint. Software update calculation
	 * is switched off here; SoftwareUpdatesService sets the remaining options itself.
	 */
	public PulseUpdateServices getUpdateServices() {
		blueprint.flush();
		ClientBlueprint cb = blueprint.lookupBlueprint();
		PulseUpdateServices updateServices = PulseServices.getInstance().getUpdateServicesForBlueprint(cb);
		updateServices.setCalculateSoftwareUpdates(false);
		return updateServices;
	}

	void setUpdateInformation(PulseUpdateInformation pulseUpdateInformation) {
		this.updateInformation = pulseUpdateInformation;
	}

	public PulseUpdateInformation getUpdateInformation() {
		return updateInformation;
	}

	/**
	 * A refreshSiteMeta request stays pending until the next PendingChanges is built. An existing
	 * instance is discarded, after its group content calculation is cancelled, only when dirty is
	 * true or the checksum has changed; otherwise getPendingChanges keeps returning it.
	 */
	public void resetPendingChanges(boolean dirty, boolean refreshSiteMeta) {
		synchronized (getBlueprint()) {
			if (refreshSiteMeta) {
				refreshSiteMetaNextCalculate = true;
			}
			if (pendingChanges != null) {
				if (dirty || !calculateChecksum().equals(pendingChanges.getChecksum())) {
					pendingChanges.cancelGroupContentCalculation();
					pendingChanges = null;
				}
			} else {
				pendingChanges = null;
			}
		}
	}

	/**
	 * Exceptions from the installed-meta or catalog lookup are swallowed, leaving those parts null
	 * in the snapshot.
	 */
	private BlueprintChecksum calculateChecksum() {
		// get the digest of the installed meta
		byte[] installedBundlesChecksum = null;
		byte[] installedRequirementsChecksum = null;
		try {
			IClientBlueprintMeta installedMeta = blueprint.getInstalledMeta();
			if (installedMeta != null) {
				installedBundlesChecksum = installedMeta.getInstalledBundlesChecksum();
				installedRequirementsChecksum = installedMeta.getRequirementsChecksum();
			}
		} catch (Exception ex) {
		}

		// get the digest of the requirements as they exist now
		byte[] currentRequirementsChecksum = blueprint.getRequirementsChecksum();

		// catalog reference (also need to check UID to confirm it hasn't
		// changed)
		ClientCatalog catalog = null;
		try {
			catalog = blueprint.getCatalog();
		} catch (Exception ex) {
		}

		return new BlueprintChecksum(currentRequirementsChecksum, installedRequirementsChecksum,
				installedBundlesChecksum, catalog);
	}

	public boolean isBusy() {
		return busy > 0 || activeOperation != null;
	}

	public BackgroundableOperation getActiveOperation() {
		return activeOperation;
	}

	/**
	 * Each start and stop notifies every listener so they can reflect the busy state.
	 */
	public void starting(BackgroundableOperation op) {
		activeOperation = op;

		for (ILazyBlueprintListener listener : getBlueprint().getAllListeners()) {
			listener.lazyBlueprintStateChange(getBlueprint());
		}
	}

	public void stopped(BackgroundableOperation op) {
		activeOperation = null;

		for (ILazyBlueprintListener listener : getBlueprint().getAllListeners()) {
			listener.lazyBlueprintStateChange(getBlueprint());
		}
	}

	public void backgrounded(BackgroundableOperation op) {
	}

	public boolean isOperationRunning() {
		return activeOperation != null;
	}

	/**
	 * The delegate opens dialogs, so it is posted to the SWT display thread rather than run on the
	 * caller's thread.
	 */
	public void unhandledResult(final BackgroundableOperation backgroundableOperation, final FatalErrorState state) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				unhandledResultDelegate(backgroundableOperation, state);
			}
		});
	}

	public void unhandledSuccessState(final BackgroundableOperation backgroundableOperation, final State state) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				unhandledResultDelegate(backgroundableOperation, state);
			}
		});
	}

	/**
	 * The shell comes from the active workbench part. If the wizard cannot be built, an error
	 * dialog shows the fatal state's status message when the state is a FatalErrorState, and the
	 * exception's status message otherwise. The wizard dialog blocks until it is closed.
	 */
	void unhandledResultDelegate(final BackgroundableOperation backgroundableOperation, final State state) {
		Shell topShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart().getSite()
				.getShell();

		LauncherFlowWizard wizard;
		try {
			wizard = new LauncherFlowWizard(state);
		} catch (CoreException ex) {
			MessageDialog.openError(topShell, backgroundableOperation.getTitle(), (state instanceof FatalErrorState
					? ((FatalErrorState) state).getStatus() : ex.getStatus()).getMessage());
			return;
		}
		DynamicWizardDialog dialog = new DynamicWizardDialog(topShell, wizard) {
			@Override
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				newShell.setText(backgroundableOperation.getTitle());
			}
		};
		dialog.setTitle(backgroundableOperation.getTitle());
		dialog.setBlockOnOpen(true);
		dialog.open();
	}

	/**
	 * Listeners are notified only on the 0 to 1 transition; clearBusy does not notify.
	 */
	public void markBusy() {
		busy++;
		if (busy == 1) {
			for (ILazyBlueprintListener listener : blueprint.getAllListeners()) {
				listener.lazyBlueprintStateChange(blueprint);
			}
		}
	}

	public void clearBusy() {
		busy--;
	}

	/**
	 * Access to the data map is synchronized on the map itself, separately from the blueprint
	 * lock.
	 */
	public Object getData(String key) {
		synchronized (data) {
			return data.get(key);
		}
	}

	public void setData(String key, Object value) {
		synchronized (data) {
			data.put(key, value);
		}
	}
}
