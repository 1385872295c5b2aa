/*
 * Builds one selectable group per group id for a blueprint and fills each group's content in a
 * background job. It then reports which changes the user accepted and turns them into an update
 * plan or applies workspace items. The constructor collects the group ids, creates the groups and
 * schedules a CalculationJob for each one; all jobs share one static scheduling rule, so they
 * never run at the same time. Each job picks the content source by group id, then marks the group
 * processed and notifies group-processed listeners. The job set, the dynamic-content map and the
 * processed and failure sets are shared with job threads, so they are guarded by synchronized
 * blocks or synchronized sets.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext.BlueprintChecksum;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext.BlueprintFidelity;
import com.privavik.pulse.client.contrib.ui.internal.Activator;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.IGroupProcessedListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.IUpdateSoftwareListener;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup.GroupState;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup.GroupType;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem.ItemState;
import com.privavik.pulse2.client.common.provisioning.changes.ISelectableItemsParent;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffCalculator;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry.Operation;
import com.privavik.pulse2.client.services.update.PulseUpdateInformation;
import com.privavik.pulse2.client.services.update.PulseUpdatePlan;
import com.privavik.pulse2.client.services.update.PulseUpdateRequest;
import com.privavik.pulse2.client.services.update.PulseUpdateServices;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Calculates pending changes for the blueprint, one group at a time.
 * 
 */
public class PendingChanges implements ISelectableItemsParent,
		IAcceptedProfileChanges {

	/**
	 * Receives item-change and items-updated callbacks, and supplies the transient context that
	 * holds the fidelity and the update services.
	 */
	private final LazyBlueprint blueprint;
	/**
	 * Filled once in the constructor and only read afterwards; keys are the ids from
	 * getAllGroupIds.
	 */
	private Map<String, ClientBlueprintSelectableGroup> groups = new HashMap<String, ClientBlueprintSelectableGroup>();
	/**
	 * Jobs that are scheduled or running and not yet finished; the set is also the lock for its
	 * own updates, and each job removes itself when it ends.
	 */
	volatile HashSet<Job> jobs;
	/**
	 * Content of group-level dynamic groups, which is the managed-changes group here: a set of
	 * diff entries per group. Reads and writes synchronize on the map itself.
	 */
	private Map<ClientBlueprintSelectableGroup, Set<Object>> dynamicItems;
	/**
	 * Ids of groups whose calculation has ended, whether it succeeded, failed or was cancelled;
	 * both the job's finally block and calculateSoftwareUpdates add to it.
	 */
	Set<String> groupIDsDoneBeingProcessed = Collections
			.<String>synchronizedSet(new HashSet<String>());
	/**
	 * In the code here, only the software updates group id is ever added, when its update lookup
	 * throws.
	 */
	Set<String> groupIDsWithProcessingFailures = Collections
			.<String>synchronizedSet(new HashSet<String>());

	/** group id for generated managed software changes */
	public static final String MANAGED_CHANGES_ID = "managed.changes"; //$NON-NLS-1$

	/**
	 * One rule shared by every instance, created lazily under the class lock.
	 */
	private static ISchedulingRule calculateRule;

	/**
	 * Copy-on-write, so notifySoftwareListeners can iterate from a job thread while listeners are
	 * added from another thread.
	 */
	private Set<IUpdateSoftwareListener> softwareListeners = new CopyOnWriteArraySet<IUpdateSoftwareListener>();
	// listeners notified when a group has been processed
	Set<IGroupProcessedListener> groupProcessedListener = new HashSet<IGroupProcessedListener>();

	private BlueprintChecksum checksum;
	/**
	 * Passed to the software update lookup to ask for a full metadata refresh.
	 */
	private boolean refreshSiteMeta;

	/**
	 * With calculateUpdates false, the software updates group is created but no job is scheduled
	 * for it; refreshGroup or fidelityHigh can start one later.
	 */
	PendingChanges(LazyBlueprint blueprint, boolean calculateUpdates,
			boolean refreshSiteMeta) {
		this.blueprint = blueprint;
		this.jobs = new HashSet<Job>();
		this.refreshSiteMeta = refreshSiteMeta;

		// initialize group listing
		dynamicItems = new HashMap<ClientBlueprintSelectableGroup, Set<Object>>();
		for (String groupId : getAllGroupIds()) {
			GroupType groupType = getGroupType(groupId);
			ClientBlueprintSelectableGroup group = new ClientBlueprintSelectableGroup(
					this, groupId, groupType);
			// Every group except software updates is always calculated; software updates only when
			// calculateUpdates is true.
			if (!groupId.equals(SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID)
					|| calculateUpdates) {
				// The job gets the group object directly, so scheduling before the map insert does
				// not affect what the job calculates.
				startCalculatingGroupContent(blueprint, group);
			}
			groups.put(groupId, group);
		}
	}

	/**
	 * Schedules a CalculationJob for one group unless an equal job is already pending or running.
	 */
	private void startCalculatingGroupContent(final LazyBlueprint blueprint,
			final ClientBlueprintSelectableGroup group) {

		// Below high fidelity the software updates group is skipped; fidelityHigh calls back here
		// once fidelity is high.
		if (this.blueprint.getTransientContext().getFidelity() != BlueprintFidelity.HIGH
				&& group
						.getGroupID()
						.equals(SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID))
			return;

		CalculationJob job = new CalculationJob(group, blueprint);
		// The class lock makes sure only one rule object is ever created. Two separate rules would
		// not conflict, and jobs from different instances could then run in parallel.
		synchronized (PendingChanges.class) {
			if (calculateRule == null) {
				createUpdateRule();
			}
		}
		job.setRule(calculateRule);
		// A system, non-user job with long priority, so it runs in the background and is not shown
		// to the user as a user job.
		job.setUser(false);
		job.setSystem(true);
		job.setPriority(Job.LONG);

		// Equal jobs are recognised by outer instance, group and blueprint. For example, calling
		// refreshGroup twice while the first job is still queued leaves only the first job
		// scheduled.
		synchronized (jobs) {
			if (!jobs.contains(job)) {
				jobs.add(job);
				job.schedule();
			}
		}
	}

	private static void createUpdateRule() {
		// The rule conflicts only with itself, and every job gets this same instance, so all
		// calculation jobs are serialized.
		calculateRule = new ISchedulingRule() {

			/**
			 * two jobs conflict if they are this specific rule
			 */
			public boolean isConflicting(ISchedulingRule rule) {
				if (rule == this)
					return true;

				return false;
			}

			/**
			 * only contains itself
			 */
			public boolean contains(ISchedulingRule rule) {
				if (rule == this)
					return true;

				return false;
			}
		};
	}

	/**
	 * Cancelling a running job only sets its monitor's cancel flag, and its finally block still
	 * runs. Clearing the set lets a later start schedule a fresh job for the same group even while
	 * the old one is still winding down.
	 */
	void cancelGroupContentCalculation() {
		// cancel only those jobs that have not yet finished
		synchronized (jobs) {
			for (Job job : jobs) {
				job.cancel();
			}

			// remove non finished jobs from the queue
			jobs.clear();
		}
	}

	/**
	 * Calculate the contents and state of the specified group.
	 * 
	 * @param monitor
	 */
	void calculateGroupContents(LazyBlueprint blueprint,
			ClientBlueprintSelectableGroup group, IProgressMonitor monitor) {
		String groupID = group.getGroupID();
		// The topic contributor is checked first, so a contributor registered under one of the two
		// built-in ids would win over the built-in calculation.
		IUserSelectableCollaborationTopicContributor contributor = getCollaborationTopicContributor(groupID);

		if (contributor != null) {
			// The contributor's items replace the group's item set.
			group.setItems(contributor.createSelectableItems(blueprint, group,
					monitor));
		} else if (SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID
				.equals(groupID)) {
			calculateSoftwareUpdates(blueprint, group, monitor);
		} else if (MANAGED_CHANGES_ID.equals(groupID)) {
			calculateManagedChanges(blueprint, group, monitor);
		}
	}

	/**
	 * Calculates the managed changes of an installed blueprint.
	 * 
	 * @param blueprint
	 * @param group
	 * @param monitor
	 */
	private void calculateManagedChanges(LazyBlueprint blueprint,
			ClientBlueprintSelectableGroup group, IProgressMonitor monitor) {
		// Each cancellation check returns without touching dynamicItems or the group state, so the
		// previous content and selection stay in place.
		if (monitor.isCanceled()) {
			return;
		}

		// A blueprint that is not installed returns here with no stored content, so the group
		// keeps whatever state it already had.
		boolean update = blueprint.isInstalled();

		// if this was an update install, see if we have anything
		// we want to report to the user
		if (!update) {
			return;
		}

		// The earlier content and selection are remembered, so a recalculation keeps the user's
		// choice instead of resetting it.
		Set<Object> oldContents = getDynamicContent(group);
		boolean oldContent = oldContents != null && !oldContents.isEmpty();
		boolean oldSelection = oldContent
				&& group.getState().equals(GroupState.SELECTED);

		Set<Object> changes = new HashSet<Object>();

		// Note that this will not necessarily return all known contributors,
		// just the managed ones.
		Set<ICollaborationTopicContributor> contributors = null;
		// If the lookup fails, it is logged, the diff below is skipped, and an empty change set is
		// stored.
		try {
			contributors = CollaborationTopicContributorService
					.getManagedContributors();
		} catch (CoreException e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Could not get managed contributors", e); //$NON-NLS-1$
		}

		if (contributors != null) {
			if (monitor.isCanceled()) {
				return;
			}

			// find all changes for the blueprint, but keep only the managed
			// ones
			IClientBlueprintMeta installedMeta = null;
			try {
				// If the installed metadata cannot be read, the blueprint is compared with itself.
				installedMeta = blueprint.getInstalledMeta();
			} catch (IOException e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
						"Could not get installed meta for " + blueprint, e); //$NON-NLS-1$
			}

			IClientBlueprintMeta oldMeta = installedMeta != null ? installedMeta
					: blueprint;
			if (monitor.isCanceled()) {
				return;
			}

			Set<ClientBlueprintDiffEntry> diffs = ClientBlueprintDiffCalculator
					.compare(oldMeta, blueprint, false).getMergedRequirementDiffs();
			// Only requirement kinds listed in isManagedChange are kept; every other diff entry is
			// dropped.
			for (ClientBlueprintDiffEntry diffEntry : diffs) {
				ClientBlueprintRequirement requirement = diffEntry
						.getRequirement();
				// only add changes that we can't handle as regular user
				// selectable changes
				if (isManagedChange(requirement)) {
					changes.add(diffEntry);
				}
			}

			// add branding changes as managed changes
			ClientBlueprintBranding newBranding = this.blueprint.getBranding();
			ClientBlueprintBranding oldBranding = null;
			// A title change shows up as an addition entry carrying the new branding. A missing
			// old branding or a null new title produces no entry.
			if (this.blueprint.isInstalled()) {
				oldBranding = oldMeta.getBranding();
			}

			if (oldBranding != null && newBranding.getTitle() != null) {
				if (!newBranding.getTitle().equals(oldBranding.getTitle())) {
					changes.add(new ClientBlueprintDiffEntry(Operation.ADDITION,
							newBranding));
				}
			}
		}

		if (monitor.isCanceled()) {
			return;
		}

		// inject values into the group and update its selection state
		synchronized (dynamicItems) {
			dynamicItems.put(group, changes);
		}

		// With earlier content, the old selection is kept. Otherwise the group is selected only if
		// there are changes: three changes give SELECTED, none gives NOTSELECTED.
		synchronized (group) {
			if (oldContent) {
				group.setState(oldSelection ? GroupState.SELECTED
						: GroupState.NOTSELECTED);
			} else {
				group.setState(changes.isEmpty() ? GroupState.NOTSELECTED
						: GroupState.SELECTED);
			}
		}
		// Tells the blueprint that the group's content was replaced.
		itemsUpdated(group);
	}

	/**
	 * Treats required software, related software, required capabilities and touchpoint data as
	 * managed changes.
	 */
	private boolean isManagedChange(ClientBlueprintRequirement requirement) {
		if (requirement instanceof ClientBlueprintRequiredSoftware)
			return true;
		else if (requirement instanceof ClientBlueprintRelatedSoftware)
			return true;
		else if (requirement instanceof ClientBlueprintRequiredCapability)
			return true;
		else if (requirement instanceof ClientBlueprintTouchpointData)
			return true;
		else
			return false;
	}

	/**
	 * Lists available updates as selectable items for an installed blueprint, and sets an empty
	 * item set otherwise. Either way it marks the group processed and notifies the software
	 * listeners.
	 */
	private void calculateSoftwareUpdates(LazyBlueprint blueprint,
			ClientBlueprintSelectableGroup group, IProgressMonitor monitor) {
		// if this was an update install, see if we have anything
		// we want to report to the user
		if (blueprint.isInstalled()) {
			if (refreshSiteMeta) {
				Logger.getLogger(PendingChanges.class.getName()).log(
						Level.INFO,
						"Full refresh of metadata requested during "
								+ "checking for updates");
			}
			Set<ClientBlueprintSelectableItem> items = new HashSet<ClientBlueprintSelectableItem>();

			// If the lookup throws before any item is built, the group gets an empty item set and
			// the id is recorded as failed.
			try {
				Set<AvailableSoftwareUpdate> softwareUpdates = SoftwareUpdatesService
						.getSoftwareUpdates(blueprint, refreshSiteMeta,
								monitor);
				for (AvailableSoftwareUpdate update : softwareUpdates) {
					// Every update starts unselected. The update object is kept as item data and
					// is read back in createUpdatePlan.
					items.add(new ClientBlueprintSelectableItem(group, update
							.getID(), update, update.getName(),
							ItemState.NOTSELECTED));

				}
			} catch (CoreException e) {
				Logger.getLogger(PendingChanges.class.getName()).log(
						Level.SEVERE, "Could not calculate plan", e);

				groupIDsWithProcessingFailures
						.add(SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID);
			}
			// Marks the group processed here as well as in the job's finally block; the set
			// ignores the repeated add.
			groupIDsDoneBeingProcessed
					.add(SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID);
			group.setItems(items);
		} else {
			groupIDsDoneBeingProcessed
					.add(SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID);
			group.setItems(new HashSet<ClientBlueprintSelectableItem>());
		}

		// notify all listeners that something has changed
		notifySoftwareListeners();
	}

	/**
	 * Returns the contributor only if it is user-selectable. Lookup failures are logged and yield
	 * null, so callers treat the group as having no contributor.
	 */
	private IUserSelectableCollaborationTopicContributor getCollaborationTopicContributor(
			String groupID) {
		ICollaborationTopicContributor contributor = null;
		try {
			contributor = CollaborationTopicContributorService
					.getCollaborationTopicContributor(groupID);
		} catch (CoreException e) {
			Logger.getLogger(PendingChanges.class.getName()).log(Level.SEVERE,
					"Could not read collaboration topic contributors.", e);
		}

		if (contributor instanceof IUserSelectableCollaborationTopicContributor)
			return (IUserSelectableCollaborationTopicContributor) contributor;
		else
			return null;
	}

	/**
	 * Returns the group type: dynamic at group level for managed changes,
	 * populated at item level for all other groups.
	 * 
	 * @param groupID
	 * @return
	 */
	private GroupType getGroupType(String groupID) {
		if (MANAGED_CHANGES_ID.equals(groupID)) {
			return GroupType.DYNAMIC_GROUPLEVEL;
		} else {
			return GroupType.POPULATED_ITEMLEVEL;
		}
	}

	/**
	 * Returns the map's live values view, not a copy.
	 */
	public Collection<ClientBlueprintSelectableGroup> getGroups() {
		return groups.values();
	}

	public ClientBlueprintSelectableGroup getGroup(String groupID) {
		return groups.get(groupID);
	}

	/**
	 * Return all user selectable group IDs.
	 * 
	 * @return
	 */
	public static Set<String> getAllGroupIds() {
		// For example, a user-selectable unmanaged contributor A, a managed one B and a
		// non-selectable one C yield {A, managed changes, software updates}. If the topic lookup
		// fails, only the two fixed ids remain.
		Set<String> groupIds = new HashSet<String>();

		Collection<ICollaborationTopicContributor> topics = null;
		try {
			topics = CollaborationTopicContributorService
					.getCollaborationTopics();
		} catch (CoreException e) {
			Logger.getLogger(PendingChanges.class.getName()).log(Level.SEVERE,
					"Could not read collaboration topics", e);
		}

		if (topics != null) {
			for (ICollaborationTopicContributor contributor : topics) {
				if (!(contributor instanceof IUserSelectableCollaborationTopicContributor)) {
					continue; // not one we know how to process
				}
				if (!contributor.isManaged()) { // managed changes fall under
												// their special group
					groupIds.add(contributor.getId());
				}
			}
		}

		// The two built-in groups are added no matter what the topic lookup returns.
		groupIds.add(MANAGED_CHANGES_ID);
		groupIds.add(SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID);

		return groupIds;
	}

	/**
	 * Forwards to the blueprint so it can restyle controls for the changed item.
	 */
	public void itemChanged(ClientBlueprintSelectableItem item) {
		// notify parent that the change was made so we can restyle controls
		blueprint.selectableItemChanged(item);
	}

	public void itemsUpdated(ClientBlueprintSelectableGroup group) {
		blueprint.selectableItemsUpdatedForGroup(group);
	}

	/**
	 * Returns a group title for the given group id.
	 * 
	 * @param groupID
	 * @return
	 */
	public static String getGroupTitle(String groupID) {
		// The built-in ids are resolved first without a lookup. Managed contributors all share the
		// managed title, and an unknown id or a failed lookup falls back to the id itself.
		if (MANAGED_CHANGES_ID.equals(groupID)) {
			return "Managed Changes"; //$NON-NLS-1$
		} else if (SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID
				.equals(groupID)) {
			return "Software Updates"; //$NON-NLS-1$
		}

		ICollaborationTopicContributor contributor = null;
		try {
			contributor = CollaborationTopicContributorService
					.getCollaborationTopicContributor(groupID);
		} catch (CoreException e) {
			Logger.getLogger(PendingChanges.class.getName()).log(Level.SEVERE,
					"Could not get topic contributor with id " + groupID, e);
		}

		if (contributor != null) {
			if (contributor.isManaged()) {
				return "Managed Changes"; //$NON-NLS-1$
			} else {
				return contributor.getTopicName();
			}
		} else {
			return groupID;
		}
	}

	/**
	 * Null for groups never calculated as dynamic, and for managed changes on a blueprint that is
	 * not installed.
	 */
	public Set<Object> getDynamicContent(ClientBlueprintSelectableGroup group) {
		synchronized (dynamicItems) {
			return dynamicItems.get(group);
		}
	}

	public void refreshGroup(LazyBlueprint blueprint, String groupID) {
		// Goes through the same deduplication as the constructor, so an equal job still pending
		// makes this call a no-op.
		startCalculatingGroupContent(blueprint, groups.get(groupID));
	}

	public void addSoftwareUpdateListener(IUpdateSoftwareListener listener) {
		// Listeners are called from the job thread after each software update calculation.
		softwareListeners.add(listener);
	}

	private void notifySoftwareListeners() {
		for (IUpdateSoftwareListener l : softwareListeners) {
			l.refreshSoftwareUpdate();
		}
	}

	public boolean hasAcceptedManagedSoftwareChanges() {
		// The managed-changes group always exists, because getAllGroupIds always adds its id.
		if (GroupState.SELECTED == getGroup(MANAGED_CHANGES_ID).getState()) {
			return true;
		}
		return false;
	}

	/**
	 * True if any software update item is REQUIRED or SELECTED; a null or empty item set means no
	 * updates were found.
	 */
	public boolean hasAcceptedSoftwareUpdates() {
		Collection<ClientBlueprintSelectableItem> items = getGroup(
				SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID).getItems();
		if (items == null || items.isEmpty()) {
			// there were no updates available
			return false;
		}

		Collection<ItemState> acceptedStates = Arrays.asList(
				ItemState.REQUIRED, ItemState.SELECTED);
		for (ClientBlueprintSelectableItem item : items) {
			if (acceptedStates.contains(item.getState())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a plan specifying the software changes this blueprint has
	 * selected.
	 * 
	 * @param useExplanations
	 * @param monitor
	 * @return
	 * @throws CoreException
	 */
	public LauncherProvisioningPlan createUpdatePlan(boolean useExplanations,
			IProgressMonitor monitor) throws CoreException {
		// The update information is fetched with its own null monitor and is not counted in the
		// ten work units.
		PulseUpdateServices updateServices = blueprint.getTransientContext()
				.getUpdateServices();
		PulseUpdateInformation updateInformation = updateServices
				.getUpdateInformation(false, new NullProgressMonitor());
		SubMonitor subMonitor = SubMonitor.convert(monitor,
				"Finalizing software requirements...", 10);
		PulseUpdateRequest updateRequest = updateInformation.newUpdateRequest();
		updateRequest.setUseExplanations(useExplanations);
		updateRequest.setIncludeManagedChanges(hasAcceptedManagedSoftwareChanges());

		Collection<ClientBlueprintSelectableItem> items = getGroup(
				SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID).getItems();
		// Null items mean the update group was never calculated; the plan is then allowed only if
		// managed changes are accepted. A non-null empty set just adds nothing.
		if (items != null) {
			for (ClientBlueprintSelectableItem item : items) {
				AvailableSoftwareUpdate update = (AvailableSoftwareUpdate) item
						.getData();
				// Unselected updates are retained at their current level; any other state,
				// including REQUIRED, requests the update.
				if (item.getState() == ItemState.NOTSELECTED) {
					update.retain(updateRequest, hasAcceptedManagedSoftwareChanges());
				} else {
					update.update(updateRequest);
				}
			}
		} else if (!hasAcceptedManagedSoftwareChanges()) {
			throw new CoreException(
					new Status(IStatus.ERROR,
							Activator.PLUGIN_ID, "Managed changes or software updates must be " +
									"selected."));
		}

		// All ten units go to plan calculation. Only ERROR severity throws, so warnings still
		// yield a plan, which is taken through the adapter.
		PulseUpdatePlan updatePlan = updateServices.calculatePlan(
				updateRequest, subMonitor.newChild(10, SubMonitor.SUPPRESS_ALL_LABELS));
		if (updatePlan.getStatus().getSeverity() == IStatus.ERROR) {
			throw new CoreException(updatePlan.getStatus());
		}
		return (LauncherProvisioningPlan) updatePlan.getAdapter(LauncherProvisioningPlan.class);
	}

	public boolean hasAcceptedSoftwareChanges() {
		if (hasAcceptedManagedSoftwareChanges()
				|| hasAcceptedSoftwareUpdates()) {
			return true;
		}

		return false;
	}

	/**
	 * Groups still initializing are skipped, so their content never counts as accepted.
	 */
	public boolean hasAcceptedWorkspaceChanges() {
		for (ClientBlueprintSelectableGroup group : getGroups()) {
			if (group.isInitializing()) {
				continue;
			}

			if (!isWorkspaceGroup(group)) {
				continue;
			}

			if (hasAcceptedChanges(group)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A group counts if it is selected as a whole, or if any of its items is in a state other than
	 * NOTSELECTED.
	 */
	private boolean hasAcceptedChanges(ClientBlueprintSelectableGroup group) {
		if (group.getState() == GroupState.SELECTED) {
			return true; // containers that are selected
		}

		for (ClientBlueprintSelectableItem item : group.getItems()) {
			if (item.getState() != ItemState.NOTSELECTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A workspace group is anything except software updates that has a user-selectable, unmanaged
	 * contributor.
	 */
	private boolean isWorkspaceGroup(ClientBlueprintSelectableGroup group) {
		String groupID = group.getGroupID();
		if (SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID.equals(groupID)) {
			return false;
		}

		IUserSelectableCollaborationTopicContributor contributor = getCollaborationTopicContributor(groupID);
		if (contributor == null)
			return false;

		if (contributor.isManaged())
			return false;

		return true;
	}

	/**
	 * Applies all workspace items of accepted, user changes.
	 * 
	 * @param monitor
	 * 
	 * @return
	 */
	public IStatus applyWorkspaceUpdates(IProgressMonitor monitor) {
		// The total work is the sum of the groups' application costs, and each group gets a child
		// of its own cost. For costs 3 and 5, the total is 8 and the children get 3 and 5.
		SubMonitor subMonitor = SubMonitor.convert(monitor);

		Set<ClientBlueprintSelectableGroup> needApplication = getGroupsWithAcceptedWorkspaceUpdates();
		int overallWork = 0;
		for (ClientBlueprintSelectableGroup group : needApplication) {
			overallWork += group.getApplicationCost();
		}

		subMonitor.beginTask("Applying workspace updates", overallWork);
		try {
			IStatus aggregateStatus = Status.OK_STATUS;
			for (ClientBlueprintSelectableGroup group : needApplication) {
				// Each group passed isWorkspaceGroup, which required a contributor for its id.
				IUserSelectableCollaborationTopicContributor contributor = getCollaborationTopicContributor(group
						.getGroupID());
				IStatus groupStatus = contributor.applySelectableItems(
						group.getItems(), subMonitor.newChild(group
								.getApplicationCost()));
				// Every group is applied even after another group fails; the failures are
				// collected.
				aggregateStatus = merge(groupStatus, aggregateStatus);
			}
			return aggregateStatus;
		} finally {
			subMonitor.done();
		}
	}

	/**
	 * OK results are dropped. The first failure wraps the aggregate in a new MultiStatus, and
	 * later failures are added to it. For example, OK, WARNING and ERROR results give a
	 * MultiStatus with two children.
	 */
	private IStatus merge(IStatus groupStatus, IStatus aggregateStatus) {
		if (groupStatus.isOK()) {
			return aggregateStatus;
		}

		if (aggregateStatus instanceof MultiStatus) {
			MultiStatus result = (MultiStatus) aggregateStatus;
			result.add(groupStatus);
			return result;
		} else {
			MultiStatus result = new MultiStatus("com.privavik.pulse2.common.ui", //$NON-NLS-1$
					42, "Could not apply all workspace updates", null); //$NON-NLS-1$
			result.add(groupStatus);
			return result;
		}
	}

	/**
	 * Uses the same filter as hasAcceptedWorkspaceChanges, but collects every matching group
	 * instead of stopping at the first.
	 */
	public Set<ClientBlueprintSelectableGroup> getGroupsWithAcceptedWorkspaceUpdates() {
		Set<ClientBlueprintSelectableGroup> result = new HashSet<ClientBlueprintSelectableGroup>();
		for (ClientBlueprintSelectableGroup group : groups.values()) {
			if (group.isInitializing()) {
				continue;
			}

			if (!isWorkspaceGroup(group)) {
				continue;
			}

			if (hasAcceptedChanges(group)) {
				result.add(group);
			}
		}
		return result;
	}

	public LazyBlueprint getLazyBlueprint() {
		return blueprint;
	}

	/**
	 * Starts the software updates job that the fidelity check skipped while fidelity was low.
	 */
	void fidelityHigh() {
		startCalculatingGroupContent(
				blueprint,
				groups.get(SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID));
	}

	/**
	 * True once a job has ended for the group, including cancelled or failed runs; use
	 * isGroupProcessingFailure to tell them apart.
	 */
	public boolean isGroupProcessed(String groupID) {
		return groupIDsDoneBeingProcessed.contains(groupID);
	}

	public boolean isGroupProcessingFailure(String groupID) {
		return groupIDsWithProcessingFailures.contains(groupID);
	}

	public void addGroupProcessedListener(IGroupProcessedListener l) {
		// The same lock is held while the job notifies listeners, so adding or removing cannot
		// interleave with that iteration.
		synchronized (groupProcessedListener) {
			groupProcessedListener.add(l);
		}
	}

	public void removeGroupProcessedListener(IGroupProcessedListener l) {
		synchronized (groupProcessedListener) {
			groupProcessedListener.remove(l);
		}
	}

	void setChecksum(BlueprintChecksum checksum) {
		this.checksum = checksum;
	}

	BlueprintChecksum getChecksum() {
		return checksum;
	}

	/**
	 * Calculates one group on a job thread; its equality decides whether a second request for the
	 * group is scheduled.
	 */
	private class CalculationJob extends Job {

		private ClientBlueprintSelectableGroup cGroup;
		private LazyBlueprint currentBlueprint;

		public CalculationJob(ClientBlueprintSelectableGroup cGroup,
				LazyBlueprint currentBlueprint) {
			super("Accessing information");
			this.cGroup = cGroup;
			this.currentBlueprint = currentBlueprint;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// Cancellation reaches the calculation only through this monitor.
				calculateGroupContents(currentBlueprint, cGroup, monitor);
			} catch (RuntimeException e) {
				// Platform.getOS() fails with a NullPointerException when the
				// platform is not running; the error is ignored in that case,
				// otherwise it is rethrown.
				try {
					// Used only as a probe: a NullPointerException here means the platform is not
					// running, and the original exception is swallowed.
					Platform.getOS();
				} catch (NullPointerException f) {
					return Status.OK_STATUS;
				}
				throw e;
			} finally {
				// Runs on success, failure and cancellation alike, so the job always leaves the
				// set, marks the group done and notifies the listeners.
				synchronized (jobs) {
					jobs.remove(this);
				}
				// keep the map of who's done
				synchronized (groupIDsDoneBeingProcessed) {
					groupIDsDoneBeingProcessed.add(cGroup.getGroupID());

				}
				synchronized (
								groupProcessedListener) {
					Iterator<IGroupProcessedListener> iter = groupProcessedListener
							.iterator();
					while (iter.hasNext()) {
						IGroupProcessedListener nextL = iter.next();
						// Listeners run on the job thread while the listener lock is held.
						nextL.groupProcessed(this.currentBlueprint, cGroup
								.getGroupID());
					}
				}
			}

			return Status.OK_STATUS;
		}

		@Override
		public int hashCode() {
			// Combines the group id and the blueprint's primary id with the usual multiply-by-31
			// scheme.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((cGroup == null) ? 0 : cGroup.getGroupID().hashCode());
			result = prime
					* result
					+ ((currentBlueprint == null) ? 0 : currentBlueprint
							.getPrimaryID().hashCode());
			return result;
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// Two jobs are equal when they belong to the same PendingChanges and have equal groups
			// and equal blueprints.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CalculationJob other = (CalculationJob) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (cGroup == null) {
				if (other.getcGroup() != null)
					return false;
			} else if (!cGroup.equals(other.getcGroup()))
				return false;
			if (currentBlueprint == null) {
				if (other.getCurrentBlueprint() != null)
					return false;
			} else if (!currentBlueprint.equals(other.getCurrentBlueprint()))
				return false;
			return true;
		}

		public ClientBlueprintSelectableGroup getcGroup() {
			return cGroup;
		}

		public LazyBlueprint getCurrentBlueprint() {
			return currentBlueprint;
		}

		private PendingChanges getOuterType() {
			return PendingChanges.this;
		}

	}
}
