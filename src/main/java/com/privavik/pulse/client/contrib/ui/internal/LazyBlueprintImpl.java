/*
 * Keeps an in-memory, editable copy of one client blueprint's requirements, grouped by scope, on
 * top of a ClientBlueprint snapshot that is loaded lazily and refreshed when the disk or the
 * server has newer content. Edits go through the add and remove methods. These validate, mark the
 * copy as unpersisted, hand off to a background persist job and notify listeners. flush and
 * lookupBlueprint force that persistence before reading. syncWithServer, migrateUser and
 * installationComplete coordinate the persist job, a reentrant per-thread sync lock and a pinned
 * snapshot, so that server or install results replace local state in one step. ApplyJob takes the
 * profile lock, builds a launcher transition and hands the lock to a wizard dialog on the UI
 * thread, which releases it once the dialog closes.
 */
package com.privavik.pulse.client.contrib.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;
import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.OnlyLockResultLocalizer;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.IInstallCompleteListener;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptedChangesDirectLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartDirectInstallLaunchTransition;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationContext;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffCalculator;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffs;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;
import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.common.util.BundleIdentifier;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.maynstall.common.util.DeploymentDefaults;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Lazy facade over a ClientBlueprint. Cheap identity fields are copied at construction and on each
 * refresh, and requirements are held as facades in requirementsByScope. Everything else is read
 * through blueprint(). It also receives install-complete callbacks from the launcher transitions
 * it creates.
 */
public class LazyBlueprintImpl extends LazyBlueprint implements IInstallCompleteListener{

	/**
	 * Caches the install folder and profile ID of the blueprint's p2 profile. For an installed
	 * blueprint, a cached result is kept unless the folder or the registry profile has since
	 * vanished. For an uninstalled one, it is kept unless an on-disk installed timestamp other
	 * than -1 has appeared. Synchronized so concurrent callers of isInstalled, getInstallFolder
	 * and getProfileIfAvailable see one consistent pair of values.
	 */
	private synchronized void initInstallState() {
		if (installStateInitialized) {
			// the cached state may be stale if the profile or the installation folder has been removed
			if (installStateDir!=null && installStateProfileID!=null) {
				// if the registry entry or the folder is gone, re-read the state
				if (!installStateDir.exists() || !profileStillExists(installStateProfileID)) {
					// fall through and re-read the state
				} else {
					return;
				}
			} else {
				// not installed; only re-read if an installed timestamp is recorded on disk
				if (ClientBlueprintStorage.getOnDiskInstalledTimestamp(getPrimaryID())==-1) {
					return;
				}
			}
		}

		// Both stay null unless a profile exists and its recorded install folder is on disk, so a
		// profile whose folder was removed reads as not installed.
		File installationFolder = null;
		String profileID = null;
		// Any failure while reading the profile, including an IllegalStateException from
		// blueprint(), leaves the blueprint counted as not installed rather than propagating.
		try {
			// read the install folder from the p2 profile
			IProfile profile = blueprint().getProfile();
			if (profile != null) {
				File lastInstallFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
				if (lastInstallFolder.exists()) {
					profileID = profile.getProfileId();
					installationFolder = lastInstallFolder;
				}
			}
		} catch (Exception e) {
			// ignore
		}
		// The cache is marked filled even when nothing was found, so later calls skip the profile
		// lookup until one of the staleness checks above triggers.
		installStateDir = installationFolder;
		installStateProfileID = profileID;
		installStateInitialized = true;
	}

	/**
	 * True only when the p2 profile registry service is available and still lists the profile. A
	 * missing registry counts as the profile being gone, which makes initInstallState re-read.
	 */
	private boolean profileStillExists(String profileID) {
		IProfileRegistry pr = (IProfileRegistry) P2Provider
				.service(IProfileRegistry.class);
		
		if (pr != null && pr.containsProfile(profileID)) {
			return true;
		}

		return false;
	}

	/**
	 * Background system job that loads the catalog and then sends a structural-change event to
	 * every listener. installationComplete blocks on notifyOn until this job signals or 15 seconds
	 * pass.
	 */
	private class DelayedNotifyJob extends Job {

		/**
		 * Monitor shared with the waiting thread. The notify in run happens under it, so it cannot
		 * be sent before installationComplete has entered wait, which releases this same monitor.
		 */
		protected final Object notifyOn = new Object();

		public DelayedNotifyJob() {
			super("post-install-notification");
			setSystem(true);
			setUser(false);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// Catalog loading only warms things up for the listeners, so a CoreException here
				// must not stop the notification.
				try {
					// just access the catalog to load it for the blueprint
					getCatalog();
				} catch (CoreException e) {
					// ignore
				}
				for (ILazyBlueprintListener listener : getAllListeners()) {
					listener.lazyBlueprintStructuralChange(LazyBlueprintImpl.this);
				}
			} finally {
				// Sits in a finally block so the waiting thread is released even if a listener
				// throws.
				synchronized (notifyOn) {
					notifyOn.notify();
				}
			}
			
			return Status.OK_STATUS;
		}
		
	}
	
	/**
	 * User-visible job behind apply(Shell). It checks the profile lock, initializes the launcher
	 * flow, picks a fresh-install or accepted-changes transition and hands the resulting state to
	 * the wizard. Failures are shown in dialogs on the UI thread, and the job still returns
	 * OK_STATUS.
	 */
	private class ApplyJob extends Job {
		private Shell shell;
	
		public ApplyJob(Shell shell) {
			super("Preparing Operation");
			this.shell = shell;
		}
	
		@Override
		protected IStatus run(IProgressMonitor monitor) {
	
			// Ten work units in all: 1 after the lock check, 3 after the launcher flow is
			// initialized and 6 after the transition, so 1 + 3 + 6 = 10.
			final SubMonitor subMonitor = SubMonitor
					.convert(monitor,
							"Preparing your requested operation; please wait.", 10);
	
			ProfileLock profileLock = null;
	
			// Without an install folder there is no profile to lock, and the job goes on with
			// profileLock null.
			File installFolder = getInstallFolder();
			if (installFolder != null) {
	
				try {
					profileLock = ProfileLock.getProfileLock(installFolder, 2);
					// The lock was obtained but another holder is reported. It is released at once
					// and the user is told to close the other process, so no changes are
					// attempted.
					OnlyLockResult verifyOnlyLock = profileLock
							.verifyOnlyLock();
					if (!verifyOnlyLock.isOK()) {
						final String lockMsg = OnlyLockResultLocalizer
								.localize(verifyOnlyLock);
						profileLock.release();
						// Dialogs must run on the SWT UI thread, and this job runs on a worker
						// thread, so asyncExec queues them there.
						shell.getDisplay().asyncExec(new Runnable() {
							public void run() {
								MessageDialog
										.openError(
												Display.getDefault()
														.getActiveShell(),
												"Profile Changes Aborted",
												"Changes can not be applied for "
														+ getBranding()
																.getTitle()
														+ " at this time.  "
														+ lockMsg
														+ "  "
														+ "Please shut down other processes using this profile or perform the update from the other process.");
							}
						});
						return Status.OK_STATUS;
					}
				} catch (LockFailedException e) {
					shell.getDisplay().asyncExec(new Runnable() {
						public void run() {
							MessageDialog
									.openError(
											Display.getDefault()
													.getActiveShell(),
											"Profile Changes Aborted",
											"Could not obtain a lock for "
													+ getBranding()
															.getTitle()
													+ " "
													+ "at this time.  "
													+ "Please shut down other processes using this profile or perform the update from the other process.");
						}
					});
					return Status.OK_STATUS;
				}
			}
	
			subMonitor.worked(1);
	
			try {
		
				Map<String, String> properties = new HashMap<String, String>();
	
				properties.put("disable.old.school.update", "true");
	
				InitialState initialState;
				try {
					initialState = LauncherFlowFactory.initialize(properties, 
							getPropertyScope());
				} catch (IOException e) {
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Could not initialize the launcher flow", e);
					getApplyErrorDialog(shell);
					return Status.OK_STATUS;
				}
				
				subMonitor.worked(3);
		
				State state = null;
				try {
					// A blueprint that is not installed takes the direct-install transition, and
					// an installed one applies the pending accepted changes. Each helper also
					// records titleBeforeApply and registers this object as the install-complete
					// listener.
					if (!isInstalled()) {
						state = LazyBlueprintImpl.this.getDirectLaunchTransition(initialState).transition(null);
					} else {
						state = LazyBlueprintImpl.this.getAcceptedChangesDirectLaunchTransition(initialState)
								.transition(new NullProgressMonitor());
					}
	
					subMonitor.worked(6);
				} catch (TransitionFailedException e) {
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Could not initialize the launcher flow", e);
					getApplyErrorDialog(shell);
					return Status.OK_STATUS;
				} catch (ProvisioningPlanningException e) {
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Could not initialize the launcher flow", e);
					getApplyErrorDialog(shell);
					return Status.OK_STATUS;
				} catch (BadUpdateSiteException e) {
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Could not initialize the launcher flow", e);
					getApplyErrorDialog(shell);
					return Status.OK_STATUS;
				}
				
				// A null state means there is nothing to show, and the lock stays with this job
				// for release below.
				if (state != null) {
	
					// Ownership of the lock passes to runLauncherFlowWizard. Setting profileLock
					// to null right after is what keeps the finally block from releasing a lock
					// the wizard now holds.
					LazyBlueprintImpl.this.runLauncherFlowWizard(shell, state, profileLock);
					
					// this method will release the lock at the appropriate time
					profileLock = null;
				}
	
			} finally {
				// Reached on every exit from the try, including the early error returns, whenever
				// the lock was not handed over.
				if (profileLock != null) {
					profileLock.release();
				}
			}
	
			subMonitor.done();
	
			return Status.OK_STATUS;
		}
	
	}

	/**
	 * Shared unmodifiable empty result for getRequirementsByScope when a scope has no entry in the
	 * map.
	 */
	private static final SortedSet<ClientBlueprintRequirement> EMPTY_REQUIREMENTS_SET = Collections
			.unmodifiableSortedSet(new TreeSet<ClientBlueprintRequirement>());

	/**
	 * One shared no-op monitor for local blueprint loads that report no progress.
	 */
	private static final IProgressMonitor NULL_MONITOR = new NullProgressMonitor();

	/**
	 * Marker searched for in sync failure text and in CoreException messages. When found, the
	 * transient context is flagged out of sync, and later syncs return early.
	 */
	private static final String CONCURRENT_MODIFICATION_FLAG = "CONMODEXC";

	/**
	 * These fields let the getters answer without touching disk. primaryID changes only through
	 * primaryIDUpdated, and realmID is set only in the constructor. filter and userID are also
	 * replaced by refreshFromBlueprint, and userID by migrateUser.
	 */
	private String primaryID;
	private String filter;
	private int userID;
	private int realmID;

	private int catalogUID;
	/**
	 * Revision of the snapshot last loaded. getRevision starts from it but prefers the installed
	 * metadata's revision when that is readable.
	 */
	private long initialRevision;
	private boolean serverBased;
	/**
	 * Sharing state as loaded; isShared uses it only when the SHARED scope holds no member
	 * requirements.
	 */
	private boolean initialShared;
	/**
	 * hasQueuedChanges means persisted edits are waiting for the server; hasUnpersistedChanges
	 * means in-memory edits not yet persisted. markPersisted moves the second into the first, and
	 * a sync reloads the first from the server result.
	 */
	private boolean hasQueuedChanges;

	private boolean hasUnpersistedChanges;

	/**
	 * Reentrant lock separate from the object monitor. syncLockCount is the hold depth and
	 * syncLockThread the owner, and both are guarded by this object's monitor.
	 */
	private int syncLockCount = 0;
	private Thread syncLockThread;

	/**
	 * A nested call from the owning thread only deepens the count. Any other thread waits on this
	 * monitor until the count drops to zero, then takes ownership with a count of 1. Interrupts
	 * are swallowed and the wait repeats. Callers pair it with unlockForSync in a finally block.
	 */
	void lockForSync() {
		synchronized (this) {
			if (Thread.currentThread() == syncLockThread) {
				syncLockCount++;
				return;
			}
			
			while (syncLockCount > 0) {
				try {
					wait();
				} catch (InterruptedException ignored) {
				}
			}
			
			syncLockCount = 1;
			syncLockThread = Thread.currentThread();
		}
	}

	/**
	 * Each call undoes one level. notify wakes a single waiter, which rechecks the count in its
	 * loop and keeps waiting while the owner still holds nested levels.
	 */
	void unlockForSync() {
		synchronized(this) {
			syncLockCount--;
			notify();
			
		}
	}

	/**
	 * Last failure reported by the persist job or by installationComplete; set back to null after
	 * a successful post-install snapshot.
	 */
	private Exception persistError;

	private SortedSet<String> representedIDs;

	private Set<Integer> associatedFolderIDs;

	/**
	 * Created on first use by getPersistJob. The field is volatile so the double-checked creation
	 * there publishes a fully built job.
	 */
	private volatile LazyBlueprintPersistJob persistJob;

	/**
	 * Scopes that the add and remove methods refuse with UnmodifiableScopeException.
	 */
	private SortedSet<ClientBlueprintRequirementScope> initialUnmodifiableScopes;

	/**
	 * One sorted set per scope value, filled for every scope at initialization, so get returns a
	 * set for any enum value. The sets hold facades created by LazyRequirementService rather than
	 * the snapshot's own objects.
	 */
	private Map<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> requirementsByScope;

	private TransientContext transientContext;

	/**
	 * Latest snapshot known to this object. blueprint() reloads it when it reports on-disk
	 * changes, and sync, persistence and migration replace it.
	 */
	private volatile ClientBlueprint lastBlueprint;

	/**
	 * Non-null only between beginTransaction and endTransaction. While set, blueprint() returns it
	 * without checking the disk.
	 */
	private volatile ClientBlueprint rememberedBlueprint;

	/**
	 * Set while syncWithServer runs; a second sync started meanwhile returns at once.
	 */
	private volatile boolean syncingNow = false;

	private volatile File installStateDir;

	private volatile String installStateProfileID;

	private volatile boolean installStateInitialized = false;

	/**
	 * Uncustomized title captured when a launch transition is built. installationComplete compares
	 * the installed title against it and then clears it.
	 */
	private String titleBeforeApply;

	/**
	 * Customizer output cached by getMergedRequirements. schedulePersist clears it so the next
	 * merge reruns the customizers against the edited requirements.
	 */
	private ProvisioningCustomizationContext transientCustomizations;

	/**
	 * Copies identity fields and clones the requirements into facades, reading the first
	 * compatibility version segment as an Integer. It then prunes the p2 registry when the major
	 * version is 3 or above and there is no on-disk installed timestamp (-1). In that case a
	 * profile whose install folder or configuration/config.ini is missing is removed; for example,
	 * an install folder deleted by hand leaves a profile that this step drops.
	 */
	public LazyBlueprintImpl(ClientBlueprint currentBlueprint) {
		this.primaryID = currentBlueprint.getPrimaryID();
		this.representedIDs = currentBlueprint.getRepresentedIDs();
		this.associatedFolderIDs = currentBlueprint.getAssociatedFolderIDs();
		this.catalogUID = currentBlueprint.getCatalogUID();
		this.filter = currentBlueprint.getFilter();
		this.realmID = currentBlueprint.getRealmID();
		this.serverBased = currentBlueprint.isServerBased();
		this.initialUnmodifiableScopes = currentBlueprint
				.getUnmodifiableScopes();
		this.initialShared = currentBlueprint.isShared();
		this.initialRevision = currentBlueprint.getRevision();
		this.userID = currentBlueprint.getUserID();
		this.hasQueuedChanges = currentBlueprint.hasQueuedChanges();
		this.hasUnpersistedChanges = false;

		this.requirementsByScope = initializeRequirementsByScope(currentBlueprint);
		this.lastBlueprint = currentBlueprint;

		// remove profiles whose install folder or config.ini is missing
		int majorCompatVersion = ((Integer) currentBlueprint.getCompatibilityVersion().getSegment(0)).intValue();
		if (majorCompatVersion>=3 && ClientBlueprintStorage.getOnDiskInstalledTimestamp(primaryID)==-1) {
			// got p2 profile; validate location
			IProfile profile = currentBlueprint.getProfile();
			if (profile!=null) {
				File f = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
				if (!f.exists() || !new File(f, "configuration/config.ini").exists()) {
					IProfileRegistry pr = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
					pr.removeProfile(profile.getProfileId());
				}
			}
		}
		
	}

	/**
	 * All-or-nothing. Every requirement is validated against the current scope set and checked
	 * against existing entries before any is added, so an exception leaves the set unchanged.
	 * Listeners then get one event per requirement with the objects as passed in, while the set
	 * stores the facades.
	 */
	@Override
	public void addRequirements(ClientBlueprintRequirementScope scope,
			Collection<ClientBlueprintRequirement> requirements)
			throws ConflictingRequirementsException,
			InvalidRequirementException, UnmodifiableScopeException {
		// Checked before taking the sync lock, so a refused scope never waits on a running sync.
		if (!isScopeModifiable(scope)) {
			throw new UnmodifiableScopeException(this, scope);
		}
		lockForSync();
		try {
			SortedSet<ClientBlueprintRequirement> scopeSet = requirementsByScope.get(scope);
			for (ClientBlueprintRequirement requirement : requirements) {
				IStatus result = requirement.validate(scopeSet);
				if (result.getSeverity() == IStatus.ERROR) {
					throw new InvalidRequirementException(requirement, result);
				}
				for (ClientBlueprintRequirement existingRequirement : scopeSet) {
					if (requirement.conflictsWith(existingRequirement)) {
						throw new ConflictingRequirementsException(requirement,
								existingRequirement);
					}
				}
			}
			
			// validated; do the adding
			
			for (ClientBlueprintRequirement requirement : requirements) {
				// initialize binds the requirement to its scope before it is wrapped, and the
				// wrapper, not the caller's object, is what gets stored.
				requirement.initialize(scope);
				scopeSet.add(LazyRequirementService.createFacade(this, scope, requirement));
			}
			// Set before schedulePersist so the persist job sees pending work when it runs.
			this.hasUnpersistedChanges = true;
			
			schedulePersist();
			
			for (ILazyBlueprintListener listener : getAllListeners()) {
				for (ClientBlueprintRequirement requirement : requirements) {
					listener.lazyBlueprintRequirementAdded(this, scope,
							requirement);
				}
			}
		} finally {
			unlockForSync();
		}
	}

	/**
	 * Single-item version of addRequirements, synchronized on this object as well. Holding the
	 * monitor is compatible with lockForSync because the wait inside that method releases it while
	 * blocked. Validation or conflict failures throw before anything is stored, and listeners get
	 * the stored facade.
	 */
	@Override
	public synchronized void addRequirement(
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement)
			throws ConflictingRequirementsException,
			InvalidRequirementException, UnmodifiableScopeException {
		if (!isScopeModifiable(scope)) {
			throw new UnmodifiableScopeException(this, scope);
		}
		lockForSync();
		try {
		
			SortedSet<ClientBlueprintRequirement> scopeSet = requirementsByScope.get(scope);
	
			IStatus result = requirement.validate(scopeSet);
			if (result.getSeverity() == IStatus.ERROR) {
				throw new InvalidRequirementException(requirement, result);
			}
	
			for (ClientBlueprintRequirement existingRequirement : scopeSet) {
				if (requirement.conflictsWith(existingRequirement)) {
					throw new ConflictingRequirementsException(requirement,
							existingRequirement);
				}
			}
	
			requirement.initialize(scope);
			// use the newly created facade rather than the original requirement
			requirement = LazyRequirementService.createFacade(this, scope, requirement);
			scopeSet.add(requirement);
	
			this.hasUnpersistedChanges = true;
			
			schedulePersist();
	
			for (ILazyBlueprintListener listener : getAllListeners()) {
				listener.lazyBlueprintRequirementAdded(this, scope, requirement);
			}
		} finally {
			unlockForSync();
		}
	}

	/**
	 * Uses each requirement's own known scope. All scopes are checked first, so an unmodifiable
	 * one aborts before anything is removed, and requirements not present are skipped. Only the
	 * ones actually removed are reported and set hasUnpersistedChanges, though schedulePersist
	 * runs either way.
	 */
	@Override
	public synchronized void removeRequirements(
			Collection<ClientBlueprintRequirement> requirements)
			throws UnmodifiableScopeException {
		lockForSync();
		try {
			List<ClientBlueprintRequirement> removed = new ArrayList<ClientBlueprintRequirement>();

			// validate all before doing anything
			for (ClientBlueprintRequirement requirement : requirements) {
				ClientBlueprintRequirementScope scope = requirement
						.getScopeIfKnown();
				if (!isScopeModifiable(scope)) {
					throw new UnmodifiableScopeException(this, scope);
				}
			}
			for (ClientBlueprintRequirement requirement : requirements) {
				ClientBlueprintRequirementScope scope = requirement
						.getScopeIfKnown();
				SortedSet<ClientBlueprintRequirement> scopeSet = requirementsByScope
						.get(scope);
				if (scopeSet.contains(requirement)) {
					scopeSet.remove(requirement);
					removed.add(requirement);
					this.hasUnpersistedChanges = true;
				}
			}
	
			schedulePersist();
	
			for (ILazyBlueprintListener listener : getAllListeners()) {
				for (ClientBlueprintRequirement requirement : removed) {
					listener.lazyBlueprintRequirementRemoved(this,
							requirement.getScopeIfKnown(), requirement);
				}
			}
		} finally {
			unlockForSync();
		}
	}

	/**
	 * Returns true and notifies listeners only when the set held the requirement. Otherwise
	 * nothing changes and no persist is scheduled. Presence is decided by the TreeSet's ordering.
	 */
	@Override
	public synchronized boolean removeRequirement(
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException {
		if (!isScopeModifiable(scope)) {
			throw new UnmodifiableScopeException(this, scope);
		}
		lockForSync();
		try {
			SortedSet<ClientBlueprintRequirement> scopeSet = requirementsByScope
					.get(scope);
			if (scopeSet.contains(requirement)) {
				scopeSet.remove(requirement);
				this.hasUnpersistedChanges = true;
				
				schedulePersist();
	
				for (ILazyBlueprintListener listener : getAllListeners()) {
					listener.lazyBlueprintRequirementRemoved(this, scope,
							requirement);
				}
				return true;
			}
			return false;
		} finally {
			unlockForSync();
		}
	}

	/**
	 * Returns the pinned transaction snapshot if there is one, else lastBlueprint. When that
	 * snapshot reports on-disk changes from another process, it reloads the local blueprint and
	 * rebuilds the cached fields and requirements from it, discarding unpersisted edits. Load
	 * failures are logged and the old snapshot is kept. Only a first load, with no snapshot at
	 * all, turns a CoreException into IllegalStateException.
	 */
	public synchronized ClientBlueprint blueprint() {
		if (rememberedBlueprint != null) {
			return rememberedBlueprint;
		}
		
		ClientBlueprint current = lastBlueprint;
		if (current != null) {
			if (current.hasOnDiskChanges()) {
				try {
					ClientBlueprint local = ClientBlueprintServices
							.getLocalBlueprint(primaryID, NULL_MONITOR);
					if (local != null) {
						Logger.getLogger(LazyBlueprintsMonitor.class.getName())
								.log(Level.INFO,
										"Changes have been detected for {0} from another process; refreshing local structure",
										getPrimaryID());
						try {
							// lastBlueprint is switched only after refreshFromBlueprint returns,
							// so a failed read leaves the old snapshot in place.
							refreshFromBlueprint(local, true);
							current = local;
							lastBlueprint = current;
						} catch (IllegalStateException e) {
							// another process may hold a file handle to the snapshot; warn, and
							// ignore the change.
							Logger.getLogger(getClass().getName()).log(
									Level.WARNING,
									"Unable to read changes; another process has an open file handle to the snapshot file.", e);
						}
					}
				} catch (CoreException e1) {
					Logger.getLogger(LazyBlueprintsMonitor.class.getName())
							.log(Level.INFO,
									"Changes have been detected for {0} from another process; unable to retrieve changes at this time, will try again shortly.",
									getPrimaryID());
				}
			}
		} else {
			try {
				lastBlueprint = ClientBlueprintServices.getLocalBlueprint(
						primaryID, NULL_MONITOR);
			} catch (CoreException e) {
				throw new IllegalStateException(
						"Unable to retrieve blueprint", e);
			}
		}
		return lastBlueprint;
	}

	@Override
	public boolean containsID(String id) {
		// stored locally
		return representedIDs.contains(id);
	}

	@Override
	public Set<Integer> getAssociatedFolderIDs() {
		// stored locally
		return associatedFolderIDs;
	}

	@Override
	public int getCatalogUID() {
		// cached locally
		return catalogUID;
	}

	@Override
	public String getFilter() {
		// cached locally
		return filter;
	}

	@Override
	public SortedSet<BundleIdentifier> getInstalledBundles() {
		return blueprint().getInstalledBundles();
	}

	@Override
	public byte[] getInstalledBundlesChecksum() {
		return blueprint().getInstalledBundlesChecksum();
	}

	@Override
	public byte[] getInstalledBundlesSignature() {
		return blueprint().getInstalledBundlesSignature();
	}

	/**
	 * Encodes the revision as the fourth version segment, zero-padded to ten digits: revision 42
	 * gives 2.0.0.0000000042. getRevision may read installed metadata, so this is not a plain
	 * field read.
	 */
	@Override
	public Version getOmniVersion() {
		NumberFormat numberFormat = new DecimalFormat("0000000000");
		return Version.parseVersion("2.0.0." + numberFormat.format(getRevision()));
	}

	@Override
	public String getPrimaryID() {
		return primaryID;
	}

	@Override
	public int getRealmID() {
		return realmID;
	}

	@Override
	public SortedSet<String> getRepresentedIDs() {
		// returns the locally stored set
		return representedIDs;
	}

	/**
	 * Returns a copy wrapped as unmodifiable, so callers can iterate while edits continue. The
	 * copy is shallow, so its elements are the stored facades.
	 */
	@Override
	public synchronized SortedSet<ClientBlueprintRequirement> getRequirementsByScope(
			ClientBlueprintRequirementScope scope) {
		SortedSet<ClientBlueprintRequirement> set = requirementsByScope
				.get(scope);
		if (set != null) {
			return Collections.unmodifiableSortedSet(new TreeSet<ClientBlueprintRequirement>(set));
		}
		return EMPTY_REQUIREMENTS_SET;
	}

	/**
	 * Flushes first so the checksum read from the snapshot covers edits still held in memory.
	 */
	@Override
	public byte[] getRequirementsChecksum() {
		flush();
		return blueprint().getRequirementsChecksum();
	}

	@Override
	public byte[] getRequirementsSignature() {
		return blueprint().getRequirementsSignature();
	}

	/**
	 * Starts from the snapshot revision, replaces it with the installed metadata's revision when
	 * that exists, and adds one if this object differs from what is installed. For example,
	 * installed revision 7 with a local edit gives 8, and with no differences it stays 7. An
	 * IOException keeps whatever value had been reached.
	 */
	@Override
	public long getRevision() {
		long initialRevision = this.initialRevision;
		try {
			IClientBlueprintMeta installedMeta = getInstalledMeta();
			if (installedMeta!=null) {
				initialRevision = installedMeta.getRevision();
				ClientBlueprintDiffs compare = ClientBlueprintDiffCalculator.compare(this, installedMeta, false);
				if (compare.hasDifferences()) {
					initialRevision++;
				}
			}
		} catch (IOException e) {
			// ignore
		}
		return initialRevision;
	}

	@Override
	public long getServerRevisionForScope(ClientBlueprintRequirementScope scope) {
		return blueprint().getServerRevisionForScope(scope);
	}

	@Override
	public String getTargetEnvironment() {
		return blueprint().getTargetEnvironment();
	}

	@Override
	public SortedSet<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
		// stored locally
		return initialUnmodifiableScopes;
	}

	@Override
	public int getUserID() {
		return userID;
	}

	/**
	 * Same zero-padded encoding as getOmniVersion, returned as an OSGi Version.
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	@Override
	public org.osgi.framework.Version getVersion() {
		NumberFormat numberFormat = new DecimalFormat("0000000000");
		return new org.osgi.framework.Version("2.0.0."
				+ numberFormat.format(getRevision()));
	}

	/**
	 * Counts unpersisted edits as queued too, so callers see pending work before the persist job
	 * has run.
	 */
	@Override
	public boolean hasQueuedChanges() {
		if (hasQueuedChanges || hasUnpersistedChanges)
			return true;
		return false;
	}

	@Override
	public boolean hasUnpersistedChanges() {
		return hasUnpersistedChanges;
	}

	@Override
	public boolean isOrphanedFromServer() {
		ClientBlueprint current = blueprint();
		if (current != null) {
			return current.isOrphanedFromServer();
		}
		return false;
	}

	@Override
	public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
		return !initialUnmodifiableScopes.contains(scope);
	}

	@Override
	public boolean isServerBased() {
		return serverBased;
	}

	/**
	 * Orphaned blueprints are never shared. Otherwise any group entry in the SHARED scope makes it
	 * shared. With member entries only, more than one means shared: zero members fall back to
	 * initialShared, one gives false and two give true.
	 */
	@Override
	public boolean isShared() {
		if (isOrphanedFromServer())
			return false;

		SortedSet<ClientBlueprintRequirement> sharedReqs = getRequirementsByScope(ClientBlueprintRequirementScope.SHARED);
		int memberRequirementCount = 0;
		for (ClientBlueprintRequirement requirement : sharedReqs) {
			if (requirement instanceof ClientBlueprintSharedWithGroup) {
				// team; it is shared
				return true;
			}
			if (requirement instanceof ClientBlueprintSharedWithMember) {
				memberRequirementCount++;
			}
		}
		if (memberRequirementCount == 0) {
			return initialShared;
		} else {
			return memberRequirementCount > 1;
		}
	}

	/**
	 * True when the user property keyed by TEAM_OF_ONE_PREFIX plus the primary ID is the string
	 * "true", or when isShared holds. The property is read first.
	 */
	@Override
	public boolean isSharedScopeExposed() {

		if ("true"
				.equals(ClientUserPropertiesServices
						.getPropertiesForUser(getUserID(), false)
						.getProperty(
								TEAM_OF_ONE_PREFIX
										+ getPrimaryID()))
				|| isShared()) {
			return true;
		}
		return false;
	}

	/**
	 * Always throws; target environment changes are not accepted here.
	 */
	@Override
	public void setTargetEnvironment(String targetEnvironment) {
		throw new IllegalStateException("Not supported on LazyBlueprint");
	}

	/**
	 * Returns the first merged requirement, in the set's sort order, that is an instance of the
	 * class, or null. The merge includes customizer additions.
	 */
	@Override
	public <E extends ClientBlueprintRequirement> E getMergedRequirement(Class<E> requirementClass) {
		SortedSet<ClientBlueprintRequirement> mergedRequirements = getMergedRequirements();
		for (ClientBlueprintRequirement requirement : mergedRequirements) {
			if (requirementClass.isInstance(requirement)) {
				return requirementClass.cast(requirement);
			}
		}
		return null;
	}

	@Override
	public ClientBlueprintBranding getBranding() {
		return getMergedRequirement(ClientBlueprintBranding.class);
	}

	/**
	 * Merges in two passes. First, every scope's requirements are taken in enum order, and each
	 * one is offered to the entries merged so far through mergeWith. The first non-null result
	 * replaces that entry; if none accepts it, the requirement is added as is. Customizer
	 * requirements then go through the same step. Two requirements that merge leave one combined
	 * entry, and one that nothing accepts stays separate.
	 */
	@Override
	public synchronized SortedSet<ClientBlueprintRequirement> getMergedRequirements() {
		// merge requirements
		SortedSet<ClientBlueprintRequirement> merged = new TreeSet<ClientBlueprintRequirement>();

		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope
				.values()) {
			SortedSet<ClientBlueprintRequirement> requirementsForScope = getRequirementsByScope(scope);
			nextRequirement: for (ClientBlueprintRequirement requirement : requirementsForScope) {
				for (ClientBlueprintRequirement alreadyMergedRequirement : merged) {
					ClientBlueprintRequirement mergedRequirement = requirement
							.mergeWith(alreadyMergedRequirement);
					// merged is changed while its iterator is open, so the labeled continue leaves
					// the inner loop at once and that iterator is never advanced over the modified
					// set.
					if (mergedRequirement != null) {
						merged.remove(alreadyMergedRequirement);
						merged.add(mergedRequirement);
						continue nextRequirement;
					}
				}
				// no merge happened
				merged.add(requirement);
			}
		}
		
		
		// Customizer output is computed once per edit cycle. It is built on first use from a
		// context over UncustomizedBlueprintMeta, whose merge has no customization step, and
		// cached until schedulePersist clears it.
		ProvisioningCustomizationContext initializedContext = this.transientCustomizations;
		if (initializedContext == null) {
			IPulseProvisioningCustomizerService customizerService = (IPulseProvisioningCustomizerService) P2Provider.service(IPulseProvisioningCustomizerService.class);
			final ProvisioningCustomizationContext context = new ProvisioningCustomizationContext(new UncustomizedBlueprintMeta()) {};
			
			
			for (IPulseProvisioningCustomizer customizer : customizerService.getCustomizers()) {
				customizer.customizeBlueprint(context);
			}
			this.transientCustomizations = context;
			initializedContext = context;
		}
		// A null set means the customizers contributed nothing, and the first-pass merge is
		// returned.
		Set<ClientBlueprintRequirement> additionalRequirements = initializedContext.getRequirements();
		if (additionalRequirements != null) {
			// second merge step

			nextRequirement: for (ClientBlueprintRequirement requirement : additionalRequirements) {
				for (ClientBlueprintRequirement alreadyMergedRequirement : merged) {
					ClientBlueprintRequirement mergedRequirement = requirement
							.mergeWith(alreadyMergedRequirement);
					if (mergedRequirement != null) {
						merged.remove(alreadyMergedRequirement);
						merged.add(mergedRequirement);
						continue nextRequirement;
					}
				}
				// no merge happened
				merged.add(requirement);
			}

		}
		
		return merged;	
	}

	/**
	 * Package-level notice that a stored requirement changed in place. It marks the copy dirty,
	 * schedules persistence and sends a change event, without taking the object monitor or the
	 * sync lock.
	 */
	void updateRequirement(ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		hasUnpersistedChanges = true;
		schedulePersist();
		for (ILazyBlueprintListener listener : getAllListeners()) {
			listener.lazyBlueprintRequirementChanged(this, scope,
					requirement);
		}
	}

	/**
	 * Builds a fresh map with an entry for every scope value. Each snapshot requirement is cloned,
	 * bound to its scope and wrapped in a facade, so edits here do not touch the snapshot's
	 * objects.
	 */
	private Map<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> initializeRequirementsByScope(
			ClientBlueprint currentBlueprint) {
		Map<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> byScope = new HashMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope
				.values()) {
			SortedSet<ClientBlueprintRequirement> set = new TreeSet<ClientBlueprintRequirement>();
			SortedSet<ClientBlueprintRequirement> currentRequirements = currentBlueprint
					.getRequirementsByScope(scope);
			for (ClientBlueprintRequirement requirement : currentRequirements) {
				ClientBlueprintRequirement clone = requirement.clone();
				clone.initialize(scope);
				set.add(LazyRequirementService.createFacade(this, scope, clone));
			}
			byScope.put(scope, set);
		}
		return byScope;
	}

	void setPersistError(Exception e) {
		this.persistError = e;
	}

	public Exception getPersistError() {
		return persistError;
	}

	/**
	 * Called once a persist completes. Unpersisted edits become queued for the server, and the
	 * refreshed snapshot, if any, replaces lastBlueprint. After an edit, unpersisted true turns
	 * into queued true; with no edits, the queued flag is left as it was.
	 */
	void markPersisted(ClientBlueprint refreshed) {
		// persisted changes are now queued
		if (hasUnpersistedChanges) {
			hasQueuedChanges = true;
		}
		hasUnpersistedChanges = false;

		if (refreshed != null) {
			lastBlueprint = refreshed;
		}
	}

	/**
	 * Every edit path ends here. Clearing the customization cache keeps getMergedRequirements from
	 * returning customizer output built before the edit.
	 */
	private void schedulePersist() {
		transientCustomizations = null;
		getPersistJob().scheduleIfNeeded();
	}

	/**
	 * Pins the current snapshot, loading it if needed. Later blueprint() calls then neither reload
	 * from disk nor refresh the cached fields until endTransaction. syncWithServer brackets its
	 * work with this pair.
	 */
	public void beginTransaction() {
		synchronized (this) {
			this.rememberedBlueprint = blueprint();
		}
	}

	public void endTransaction() {
		synchronized (this) {
			this.rememberedBlueprint = null;
		}
	}

	/**
	 * Flushes pending edits first so the returned snapshot includes them.
	 */
	@Override
	public ClientBlueprint lookupBlueprint() {
		flush();
		return blueprint();
	}

	/**
	 * Does nothing when no in-memory edits are pending. Otherwise it asks the persist job to
	 * persist immediately instead of waiting for its schedule.
	 */
	@Override
	public void flush() {
		if (!hasUnpersistedChanges) {
			return;
		}
		LazyBlueprintPersistJob job = getPersistJob();
		job.persistNow();
	}

	/**
	 * Installed means initInstallState found an existing install folder for the p2 profile.
	 */
	@Override
	public boolean isInstalled() {
		initInstallState();
		if (installStateDir != null) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes through the snapshot and writes an audit entry. It then clears the registry entry's
	 * folder and profile and sets its state to UNKNOWN. A failed registry save is only logged, and
	 * the deletion is not undone.
	 */
	@Override
	public void delete(boolean deleteInstallation, IProgressMonitor monitor) {
		ClientBlueprint blueprint = blueprint();
		blueprint.delete(deleteInstallation, monitor);
		
		blueprint.logToAudit("Deleting blueprint (deleting directory? {0})", new Object[] { deleteInstallation });

		// make sure the registry is updated
		ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(blueprint);
		entry.installationFolder = null;
		entry.profileID = null;
		entry.installed = ClientBlueprintRegistry.ClientBlueprintInstallState.UNKNOWN;
		try {
			entry.save();
		} catch (IOException e) {
			Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.WARNING, "Unable to update registry with client blueprint uninstalled state", e);
		}
	}

	/**
	 * Listeners hear of the uninstall through an asynchronous structural-change job.
	 */
	@Override
	public void uninstall(boolean deleteInstallation, IProgressMonitor monitor) {
		blueprint().uninstall(deleteInstallation, monitor);
		fireLazyBlueprintStructuralChange();
	}

	@Override
	public Version getCompatibilityVersion() {
		return blueprint().getCompatibilityVersion();
	}

	/**
	 * Listeners are notified synchronously on the calling thread, unlike
	 * fireLazyBlueprintStateChange.
	 */
	public void markOrphanedFromServer() {
		blueprint().markOrphanedFromServer();
		for (ILazyBlueprintListener listener : getAllListeners()) {
			listener.lazyBlueprintStateChange(this);
		}
	}

	/**
	 * force requests SERVERREQUIRED freshness instead of SERVERPREFERRED.
	 */
	public void syncNow(boolean force) throws CoreException {
		syncWithServer(force, false);
	}

    /**
     * Revert back to the version of the blueprint on the server.
     */
    public void revert() throws CoreException {
        syncWithServer(true, true);
    }
	
	/**
	 * Order matters. Pending edits are flushed first, and an out-of-sync blueprint stops here.
	 * Then persistence is blocked, the snapshot pinned, syncingNow set and the sync lock taken,
	 * all undone in the outer finally. Freshness is REVERTTOSERVER for a revert, else
	 * SERVERREQUIRED when forced, else SERVERPREFERRED. Local state is rebuilt only when a server
	 * blueprint was obtained and there is a revert, a revision change or differing content.
	 */
	private void syncWithServer(boolean force, boolean revertToServer) throws CoreException {
		// A sync already running makes this call a no-op, not a wait.
		if (syncingNow) {
			return;
		}
		
		// persist pending local changes first
		flush();
		
		// bail out early when out of sync
		if (getTransientContext().isOutOfSync()) {
			return;
		}
		
		Logger.getLogger(LazyBlueprintImpl.class.getName()).log(
				Level.INFO,
				"Syncing blueprint {0} with server (force: {1}; revert: {2})",
				new Object[] { getPrimaryID(), force, revertToServer });
		// prevent the persist job from flushing local changes until the sync completes
		getPersistJob().blockChanges();
		// to avoid overlapping changes while in sync mode
		beginTransaction();
		syncingNow = true;
		lockForSync();
		
		try {
			for (ILazyBlueprintListener listener : getAllListeners()) {
				listener.lazyBlueprintStateChange(this);
			}
			// remember current state for later comparison
			ClientBlueprint preSyncBlueprint = blueprint();
			// preSyncBlueprint is the pinned snapshot, since beginTransaction set
			// rememberedBlueprint above; its revision is the baseline for detecting a server
			// change.
			long existingBPRevision = preSyncBlueprint.getRevision();
			boolean hasFreshBlueprint = false;
			ClientBlueprint latestBlueprint = preSyncBlueprint;
			try {
				latestBlueprint = ClientBlueprintServices
						.getBlueprint(
								getPrimaryID(),
								revertToServer ? ClientBlueprintFreshness.REVERTTOSERVER
										: force ? ClientBlueprintFreshness.SERVERREQUIRED
												: ClientBlueprintFreshness.SERVERPREFERRED,
								new NullProgressMonitor());
				// A successful fetch can still carry a recorded sync failure. Only one mentioning
				// the concurrent-modification marker flags out of sync, and a clean result clears
				// the flag.
				getTransientContext().setOutOfSync(latestBlueprint.hadSyncFailure()!=null && latestBlueprint.hadSyncFailure().contains(CONCURRENT_MODIFICATION_FLAG));
				hasFreshBlueprint = true;
			} catch (CoreException e) {
				// The exception is rethrown after flagging, but the finally below still updates
				// the queued state and compares content.
				if (e.getStatus().getMessage().contains(CONCURRENT_MODIFICATION_FLAG)) {
					getTransientContext().setOutOfSync(true);
				}
				throw e;
			} finally {
				
				// If the fetch failed, latestBlueprint is still the pre-sync snapshot, so the
				// queued flag comes from it.
				hasQueuedChanges = latestBlueprint.hasQueuedChanges();
	
				if (latestBlueprint != null && preSyncBlueprint != latestBlueprint) {
					Logger.getLogger(LazyBlueprintImpl.class.getName()).log(
							Level.INFO,
							"Synced with blueprint; archiving metadata for blueprint {0}",
							getPrimaryID());
					lastBlueprint = latestBlueprint;
				}
	
				// Diffs the server result against this object's current requirements. A difference
				// counts as incoming content and makes refreshFromBlueprint fire a
				// structural-change event.
				ClientBlueprintDiffs compare = ClientBlueprintDiffCalculator.compare(
						latestBlueprint, this, false);
				boolean hasIncomingChanges = compare.hasDifferences();
				if (hasIncomingChanges) {
					Logger.getLogger(LazyBlueprintImpl.class.getName()).log(
							Level.INFO,
							"Synced with blueprint; received incoming changes for blueprint {0} - {1}",
							new Object[] { getPrimaryID(), compare.toMap() });
				}
	
	
				// Revision 12 before and after, with no content differences and no revert, leaves
				// local state as is. A new revision 13 rebuilds it without a structural event, and
				// differing content or a revert rebuilds it and notifies listeners.
				boolean hasChanges = false;
				if (hasFreshBlueprint) {
					hasChanges = revertToServer
							|| existingBPRevision != latestBlueprint.getRevision()
							|| hasIncomingChanges;
					if (hasChanges) {
						refreshFromBlueprint(latestBlueprint, hasIncomingChanges
							|| revertToServer);
					}
				}
			}
			
		} finally {
			// The lock is released before endTransaction and resumeChanges, so a waiting editor
			// can proceed once the sync ends. Listeners are notified last, after syncingNow is
			// false again.
			unlockForSync();
			
			syncingNow = false;

			endTransaction();

			// sync step completed; can resume flushing local changes to disk
			getPersistJob().resumeChanges();
			
			for (ILazyBlueprintListener listener : getAllListeners()) {
				listener.lazyBlueprintStateChange(this);
			}
		}
	}

	/*
	 * Reloads the locally cached state and requirements from the given blueprint,
	 * discarding unpersisted changes; fires a structural change if requested.
	 */
	private void refreshFromBlueprint(ClientBlueprint freshBlueprint, boolean hasIncomingChanges) {
		this.representedIDs = freshBlueprint.getRepresentedIDs();
		this.associatedFolderIDs = freshBlueprint.getAssociatedFolderIDs();
		this.catalogUID = freshBlueprint.getCatalogUID();
		this.filter = freshBlueprint.getFilter();
		this.serverBased = freshBlueprint.isServerBased();
		this.initialUnmodifiableScopes = freshBlueprint.getUnmodifiableScopes();
		this.initialShared = freshBlueprint.isShared();
		this.initialRevision = freshBlueprint.getRevision();
		this.userID = freshBlueprint.getUserID();
		// reset any lingering unpersisted-changes flag; we are going to use the new content
		this.hasUnpersistedChanges = false;
		// Requirements are rebuilt as new facades, so facade references that callers obtained
		// earlier are no longer members of requirementsByScope.
		this.requirementsByScope = initializeRequirementsByScope(freshBlueprint);
		
		if (hasIncomingChanges) {
			fireLazyBlueprintStructuralChange();
		}
	}

	/**
	 * Listener calls run in a background system job after the transient context's pending changes
	 * are reset. Callers such as uninstall or blueprint() therefore do not run listener code on
	 * their own thread.
	 */
	private void fireLazyBlueprintStructuralChange() {
		Job job = new Job("Notification") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				getTransientContext().resetPendingChanges(false, false);
				
				for (ILazyBlueprintListener listener : getAllListeners()) {
					listener.lazyBlueprintStructuralChange(LazyBlueprintImpl.this);
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.setSystem(true);
		job.schedule();
	}

	
	/**
	 * Same as the structural variant but sends a state-change event; runLauncherFlowWizard uses it
	 * after the wizard closes.
	 */
	void fireLazyBlueprintStateChange() {
		Job job = new Job("Notification") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				getTransientContext().resetPendingChanges(false, false);
				
				for (ILazyBlueprintListener listener : getAllListeners()) {
					listener.lazyBlueprintStateChange(LazyBlueprintImpl.this);
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(false);
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Forces a server sync before copying, with 4 progress units: 1 for the sync and 3 for the
	 * copy. The copy is wrapped by LazyBlueprint.goLazy, and sync failures propagate as
	 * CoreException.
	 */
	@Override
	public LazyBlueprint copy(String name, IProgressMonitor monitor)
			throws CoreException {
		SubMonitor sub = SubMonitor.convert(monitor);
		sub.beginTask("Copying " + getBranding().getTitle(), 4);
		try {
			syncNow(true);
			sub.worked(1);
			return LazyBlueprint.goLazy(blueprint().copy(name,
					sub.newChild(3)));
		} finally {
			sub.done();
		}
	}

	/**
	 * Created lazily, once per instance, under the object monitor.
	 */
	@Override
	synchronized public TransientContext getTransientContext() {
		if (transientContext == null) {
			transientContext = new TransientContext(this);
		}
		return transientContext;
	}

	/**
	 * Array snapshot taken under the listeners monitor so callers can iterate while listeners are
	 * added or removed.
	 */
	public ILazyBlueprintListener[] getListeners() {
		synchronized (listeners) {
			return listeners
					.toArray(new ILazyBlueprintListener[listeners.size()]);
		}
	}

	@Override
	public LazyBlueprintsMonitor getMonitor() {
		return LazyBlueprintsMonitor.getMonitorForUser(getUserID());
	}

	/**
	 * At LOW fidelity only a catalog already available locally is returned; any other fidelity
	 * uses getCatalogForBlueprint.
	 */
	@Override
	public ClientCatalog getCatalog() throws CoreException {
		if (getTransientContext().getFidelity() != TransientContext.BlueprintFidelity.LOW) {
			return ClientCatalogServices.getCatalogForBlueprint(blueprint());
		}
		return ClientCatalogServices.getCatalogForBlueprintIfLocal(blueprint());
	}

	/**
	 * Returns immediately. The work runs in ApplyJob, marked as a user job so its progress is
	 * shown.
	 */
	@Override
	public void apply(Shell shell) {
		Job job = new ApplyJob(shell);
		job.setUser(true);
		job.schedule();
	}

	/**
	 * ApplyJob uses this when the blueprint is not installed. The transition targets the profile
	 * named by the primary ID and reports completion to installationComplete.
	 */
	AbstractTransition getDirectLaunchTransition(InitialState initial) {

		// remember the title so a change made during installation can be detected
		titleBeforeApply = getUncustomizedBranding().getTitle();
		
		StartDirectInstallLaunchTransition transition = initial
				.viaStartDirectInstallLaunch();
		transition.setProfileID(getPrimaryID());
		transition.setBackgroundableAware(getTransientContext());
		transition.setInstallCompleteListener(this);
		return transition;
	}

	/**
	 * ApplyJob uses this for an installed blueprint. The remembered title comes from the current
	 * branding when pending changes accept managed software changes, and otherwise from the
	 * installed metadata, falling back to the current title if that read fails. lookupBlueprint
	 * flushes edits so the transition gets an up-to-date snapshot.
	 */
	AbstractTransition getAcceptedChangesDirectLaunchTransition(
			InitialState initial) {
		StartAcceptedChangesDirectLaunchTransition transition = initial
				.viaStartContributedRequirementsLaunch();
		
		// remember the title so a change made during installation can be detected
		if (getTransientContext().getPendingChanges()
				.hasAcceptedManagedSoftwareChanges()) {
			titleBeforeApply = getUncustomizedBranding().getTitle();
		} else {
			try {
				titleBeforeApply = getInstalledMeta()
						.getUncustomizedBranding().getTitle();
			} catch (Exception e) {
				titleBeforeApply = getUncustomizedBranding().getTitle();
			}
		}
		
		transition.setAcceptedChanges(getTransientContext().getPendingChanges());
		transition.setClientBlueprint(lookupBlueprint());
		transition.setBackgroundableAware(getTransientContext());
		transition.setInstallCompleteListener(this);
		
		// The client user is set only when a monitor and a user provider exist for this user ID.
		if (getMonitor() != null
				&& getMonitor().getClientUserProvider() != null) {
			transition.setClientUser(getMonitor().getClientUserProvider()
					.getClientUser());
		}
		return transition;
	}

	/**
	 * Queues a generic disk-error dialog on the UI thread and returns at once.
	 */
	void getApplyErrorDialog(final Shell shell) {
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {

				MessageDialog
						.openError(
								shell,
								"Could not Launch",
								"An error has occured while accessing the disk.  Please consult the error log for further details.");
			}
		});
	}

	/**
	 * Runs the launcher wizard later on the UI thread and owns profileLock from the moment it is
	 * called. The lock is released in the finally block whatever happens, including when the
	 * wizard cannot be built.
	 */
	void runLauncherFlowWizard(final Shell shell, final State state,
			final ProfileLock profileLock) {

		// break out of UI event
		shell.getDisplay().asyncExec(new Runnable() {

			public void run() {
				try {

					final LauncherFlowWizard launcherFlowWizard;
					try {
						launcherFlowWizard = new LauncherFlowWizard(state);
					} catch (CoreException e) {
						Logger.getLogger(this.getClass().getName()).log(
								Level.SEVERE, "Could not luanch profile ", e);
						MessageDialog.openError(shell, "Could not Launch",
								"Could not launch " + getBranding().getTitle()
										+ ". Please check the error log.");
						return;
					}

					// The dialog shell uses the product name and branding icons. When the 128 or
					// 64 pixel image is missing, only the 32 and 16 pixel ones are set.
					DynamicWizardDialog launcherFlowWizardDialog = new DynamicWizardDialog(
							shell, launcherFlowWizard) {

						protected void configureShell(Shell newShell) {
							super.configureShell(newShell);
							newShell.setText(DeploymentDefaults
									.getProductName());

							Image image128 = CommonUIActivator
									.getImage(
											new SystemOverrideScope(),
											"com.privavik.pulse.client.image.pulse.branding.128");
							Image image64 = CommonUIActivator
									.getImage(
											new SystemOverrideScope(),
											"com.privavik.pulse.client.image.pulse.branding.64");
							Image image32 = CommonUIActivator
									.getImage(
											new SystemOverrideScope(),
											"com.privavik.pulse.client.image.pulse.branding.32");
							Image image16 = CommonUIActivator
									.getImage(
											new SystemOverrideScope(),
											"com.privavik.pulse.client.image.pulse.branding.16");

							if (image128 != null && image64 != null) {
								newShell.setImages(new Image[] { image128,
										image64, image32, image16 });
							} else {
								newShell.setImages(new Image[] { image32,
										image16 });
							}
						}
					};
					
					// The context is busy only while the dialog is open, and clearBusy sits in a
					// finally so a failing dialog does not leave it busy. Listeners get a
					// state-change event afterward.
					getTransientContext().markBusy();
					try {
							launcherFlowWizardDialog
									.setTitle(DeploymentDefaults.getProductName());
							// With block-on-open, open() returns only after the dialog closes, so
							// the lock is held for the whole wizard.
							launcherFlowWizardDialog.setBlockOnOpen(true);
							launcherFlowWizardDialog.open();
					} finally {
						getTransientContext().clearBusy();
					}
					fireLazyBlueprintStateChange();

				} finally {
					if (profileLock != null) {
						profileLock.release();
					}
				}
			}
		});

	}

	@Override
	public boolean isSyncingNow() {
		return syncingNow;
	}

	/**
	 * Returns null when not installed or when the registry service is unavailable.
	 */
	@Override
	public IProfile getProfileIfAvailable() {
		initInstallState();
		if (installStateProfileID != null) {
			IProfileRegistry pr = (IProfileRegistry) P2Provider
					.service(IProfileRegistry.class);
			if (pr != null) {
				return pr.getProfile(installStateProfileID);
			}
		}
		return null;
	}

	@Override
	public PropertyScope getPropertyScope() {
		return blueprint().getPropertyScope();
	}

	/**
	 * With includeCustomizations false, the merge skips customizer additions.
	 */
	public synchronized SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeCustomizations) {
		return includeCustomizations ? getMergedRequirements() : new UncustomizedBlueprintMeta().getMergedRequirements(false);
	}

	/**
	 * Persistence is blocked for the whole migration and resumed in the finally. Pending edits are
	 * flushed, the snapshot is migrated and then reloaded from disk. If the reload fails, only
	 * userID is updated locally and a structural change is still fired. An IOException from the
	 * migration propagates after persistence resumes.
	 */
	@Override
	public void migrateUser(int userID, String userName) throws IOException {
		// block persisting while migrating
		getPersistJob().blockChanges();
		
		try {
			flush();
			
			blueprint().migrateUser(userID, userName);
			
			ClientBlueprint freshBlueprint = null;
			try {
				freshBlueprint = ClientBlueprintServices
						.getLocalBlueprint(getPrimaryID(), NULL_MONITOR);
			} catch (CoreException e) {
				Logger.getLogger(LazyBlueprintImpl.class.getName()).log(
						Level.WARNING, "Unable to reload blueprint after migrating it", e);
			}
			
			if (freshBlueprint!=null) {
				refreshFromBlueprint(freshBlueprint, true);
			} else {
				this.userID = userID;
				fireLazyBlueprintStructuralChange();
			}
		} finally {
			getPersistJob().resumeChanges();
		}
	}

	/**
	 * Double-checked creation. The unsynchronized read avoids the monitor once the job exists, and
	 * the volatile field lets the second check, under the lock, see a job created by another
	 * thread.
	 */
	private LazyBlueprintPersistJob getPersistJob() {
		if (persistJob==null) {
			synchronized (this) {
				if (persistJob==null) {
					persistJob = new LazyBlueprintPersistJob(this);
				}
			}
		}
		return persistJob;
	}

	/**
	 * Null when not installed; ApplyJob locks this folder before applying changes.
	 */
	@Override
	public File getInstallFolder() {
		initInstallState();
		return installStateDir;
	}

	public void refreshOnDisk() {
		synchronized (this) {
			if (this.rememberedBlueprint != null) {
				// a transaction is under way; do not go to disk to pull changes
				return;
			}
		}
	}

	/**
	 * Rebuilds local state from the current snapshot, dropping in-memory edits that were not
	 * persisted, and always fires a structural change.
	 */
	public void revertToOnDisk() {
		ClientBlueprint blueprint = blueprint();
		refreshFromBlueprint(blueprint, true);
	}
	
	/**
	 * Read-only view of this blueprint that delegates to the outer object but merges requirements
	 * without customizer additions. It is the view customizers receive, and both setters throw
	 * IllegalStateException.
	 */
	protected final class UncustomizedBlueprintMeta implements IClientBlueprintMeta {

		@Override
		public boolean containsID(String id) {
			return LazyBlueprintImpl.this.containsID(id);
		}

		@Override
		public Set<Integer> getAssociatedFolderIDs() {
			return LazyBlueprintImpl.this.getAssociatedFolderIDs();
		}

		/**
		 * Resolves against the uncustomized merge through this class's own getMergedRequirement.
		 */
		@Override
		public ClientBlueprintBranding getBranding() {
			return getMergedRequirement(ClientBlueprintBranding.class);
		}

		@Override
		public int getCatalogUID() {
			return LazyBlueprintImpl.this.getCatalogUID();
		}

		@Override
		public Version getCompatibilityVersion() {
			return LazyBlueprintImpl.this.getCompatibilityVersion();
		}

		@Override
		public String getFilter() {
			return LazyBlueprintImpl.this.getFilter();
		}

		@Override
		public SortedSet<BundleIdentifier> getInstalledBundles() {
			return LazyBlueprintImpl.this.getInstalledBundles();
		}

		@Override
		public byte[] getInstalledBundlesChecksum() {
			return LazyBlueprintImpl.this.getInstalledBundlesChecksum();
		}

		@Override
		public byte[] getInstalledBundlesSignature() {
			return LazyBlueprintImpl.this.getInstalledBundlesSignature();
		}

		@SuppressWarnings("unchecked")
		@Override
		public <E extends ClientBlueprintRequirement> E getMergedRequirement(
				Class<E> requirementClass) {
			SortedSet<ClientBlueprintRequirement> mergedRequirements = getMergedRequirements(false);
			for (ClientBlueprintRequirement requirement : mergedRequirements) {
				if (requirementClass.isInstance(requirement)) {
					return (E) requirement;
				}
			}
			return null;
		}

		/**
		 * Ignores includeCustomizations and performs only the per-scope merge, the same algorithm
		 * as the first pass in the outer class.
		 */
		@Override
		public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeCustomizations) {
			// merge requirements
			SortedSet<ClientBlueprintRequirement> merged = new TreeSet<ClientBlueprintRequirement>();

			for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope
					.values()) {
				SortedSet<ClientBlueprintRequirement> requirementsForScope = getRequirementsByScope(scope);
				nextRequirement: for (ClientBlueprintRequirement requirement : requirementsForScope) {
					for (ClientBlueprintRequirement alreadyMergedRequirement : merged) {
						ClientBlueprintRequirement mergedRequirement = requirement
								.mergeWith(alreadyMergedRequirement);
						if (mergedRequirement != null) {
							merged.remove(alreadyMergedRequirement);
							merged.add(mergedRequirement);
							continue nextRequirement;
						}
					}
					// no merge happened
					merged.add(requirement);
				}
			}

			return merged;
		}

		@Override
		public Version getOmniVersion() {
			return LazyBlueprintImpl.this.getOmniVersion();
		}

		@Override
		public String getPrimaryID() {
			return LazyBlueprintImpl.this.getPrimaryID();
		}

		@Override
		public int getRealmID() {
			return LazyBlueprintImpl.this.getRealmID();
		}

		@Override
		public SortedSet<String> getRepresentedIDs() {
			return LazyBlueprintImpl.this.getRepresentedIDs();
		}

		@Override
		public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(
				ClientBlueprintRequirementScope scope) {
			return LazyBlueprintImpl.this.getRequirementsByScope(scope);
		}

		/**
		 * Delegates to the outer method, which flushes pending edits before reading.
		 */
		@Override
		public byte[] getRequirementsChecksum() {
			return LazyBlueprintImpl.this.getRequirementsChecksum();
		}

		@Override
		public byte[] getRequirementsSignature() {
			return LazyBlueprintImpl.this.getRequirementsSignature();
		}

		@Override
		public long getRevision() {
			return LazyBlueprintImpl.this.getRevision();
		}

		@Override
		public long getServerRevisionForScope(
				ClientBlueprintRequirementScope scope) {
			return LazyBlueprintImpl.this.getServerRevisionForScope(scope);
		}

		@Override
		public String getTargetEnvironment() {
			return LazyBlueprintImpl.this.getTargetEnvironment();
		}

		@Override
		public SortedSet<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
			return LazyBlueprintImpl.this.getUnmodifiableScopes();
		}

		@Override
		public int getUserID() {
			return LazyBlueprintImpl.this.getUserID();
		}

		@SuppressWarnings("deprecation")
		@Override
		public org.osgi.framework.Version getVersion() {
			return LazyBlueprintImpl.this.getVersion();
		}

		@Override
		public boolean hasQueuedChanges() {
			return LazyBlueprintImpl.this.hasQueuedChanges();
		}

		@Override
		public boolean hasUnpersistedChanges() {
			return LazyBlueprintImpl.this.hasUnpersistedChanges();
		}

		@Override
		public boolean isOrphanedFromServer() {
			return LazyBlueprintImpl.this.isOrphanedFromServer();
		}

		@Override
		public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
			return LazyBlueprintImpl.this.isScopeModifiable(scope);
		}

		@Override
		public boolean isServerBased() {
			return LazyBlueprintImpl.this.isServerBased();
		}

		@Override
		public boolean isShared() {
			return LazyBlueprintImpl.this.isShared();
		}

		@Override
		public void setPersonalTitle(String newTitle) {
			throw new IllegalStateException("Read-Only Metadata");
		}

		@Override
		public void setTargetEnvironment(String targetEnvironment) {
			throw new IllegalStateException("Read-Only Metadata");
		}

		@Override
		public ClientBlueprintBranding getUncustomizedBranding() {
			return LazyBlueprintImpl.this.getUncustomizedBranding();
		}
	}

	



	/**
	 * Callback from the launcher transitions when installation finishes. It resets pending changes
	 * and copies a title change made by the installation into the PERSONAL branding. It then
	 * writes a new snapshot and switches to it, logging failures and keeping them as the persist
	 * error. Finally it blocks the calling thread for up to 15 seconds while DelayedNotifyJob
	 * loads the catalog and notifies listeners.
	 */
	@Override
	public void installationComplete(ClientBlueprint newClientBP) {
		// reset the pending changes
		getTransientContext().resetPendingChanges(true, false);

		try {
			// See if we need to update our PERSONAL scope title
			try {
				IClientBlueprintMeta installedMeta = getInstalledMeta();
				String newTitle = installedMeta.getUncustomizedBranding().getTitle();
				// If titleBeforeApply was "Alpha" and the installed title is "Beta", "Beta" is
				// stored as the personal title. A null or unchanged installed title does nothing.
				if (newTitle!=null && !newTitle.equals(titleBeforeApply)) {
					setPersonalTitle(newTitle);
					Logger.getLogger(LazyBlueprintImpl.class.getName()).log(
							Level.INFO,
							"Detected that the title was changed from {0} to {1} during installation; updating metadata accordingly",
							new Object[] { titleBeforeApply, newTitle });
					
				}
			} catch (Exception e) {
				Logger.getLogger(LazyBlueprintImpl.class.getName()).log(
						Level.WARNING, "Unable to read installed meta right after installation", e);
			}
			titleBeforeApply = null;
			
			// Create a snapshot file with our current data
			ClientBlueprintStorage.saveLatestSnapshot(this);
			setPersistError(null);
			
			ClientBlueprint freshBlueprint = ClientBlueprintServices
					.getLocalBlueprint(getPrimaryID(), new NullProgressMonitor());
			
			// switch to the new snapshot; listeners are notified by the job below
			markPersisted(freshBlueprint);
		} catch (Exception e) {
			Logger.getLogger(LazyBlueprintImpl.class.getName()).log(
					Level.WARNING, "Unable to persist changes for " + getPrimaryID() + " after installation", e);
			setPersistError(e);
		}
		
		
		// Schedule the delayed notification and wait for it with a timeout of 15s.
		DelayedNotifyJob job = new DelayedNotifyJob();
		// The monitor is held before scheduling, so the job's notify cannot arrive before wait
		// starts. wait(15000) gives up after 15 seconds without reporting an error.
		synchronized (job.notifyOn) {
			job.schedule();
			try {
				job.notifyOn.wait(15000);
			} catch (InterruptedException e) {
				// ignore
			}
		}
	}

	/**
	 * Sets both title and shortcut name on the PERSONAL-scope branding, adding a new branding when
	 * none exists. Any failure, including an unmodifiable PERSONAL scope, is rethrown as
	 * IllegalArgumentException.
	 */
	@Override
	public void setPersonalTitle(String newTitle) {
		try {
			ClientBlueprintBranding existingBranding = null;
			for (ClientBlueprintRequirement req : getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL)) {
				if (req instanceof ClientBlueprintBranding) {
					existingBranding = (ClientBlueprintBranding) req;
					break;
				}
			}
												
			if (existingBranding==null) {
				existingBranding = new ClientBlueprintBranding();
				addRequirement(ClientBlueprintRequirementScope.PERSONAL, existingBranding);
			}
			
			existingBranding.setTitle(newTitle);
			existingBranding.setShortcutName(newTitle);
												
			
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to update requirement for PERSONAL branding change; unable to proceed", e);
		}
	
	}

	/**
	 * Branding computed by ClientBlueprintServices from this object without customizations.
	 */
	public ClientBlueprintBranding getUncustomizedBranding() {
		return ClientBlueprintServices.getUncustomizedBlueprintBranding(this);
	}

	/**
	 * refreshFromBlueprint does not touch primaryID, so it is set here first. lastBlueprint is
	 * then switched to the new snapshot, and listeners get a structural change.
	 */
	public void primaryIDUpdated(ClientBlueprint freshBlueprint) {
		this.primaryID = freshBlueprint.getPrimaryID();
		lastBlueprint = freshBlueprint;
		refreshFromBlueprint(freshBlueprint, true);
	}
}
