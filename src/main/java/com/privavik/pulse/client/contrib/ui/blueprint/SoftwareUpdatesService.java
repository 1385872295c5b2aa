/*
 * Works out which software updates are available for a lazy blueprint and returns them as one set.
 * getSoftwareUpdates gets update services from the blueprint's transient context, fetches update
 * information, stores it back on that context, and takes the optimal plan from it. From that plan,
 * catalog-level updates are found first by matching each catalog software's required capabilities
 * against the plan's operands. The IU ids claimed by that pass are then skipped by the IU-level
 * pass over the plan's resolved update entries. The monitor is polled between steps, and
 * cancellation ends the call with OperationCanceledException.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.internal.AvailableCatalogSoftwareUpdate;
import com.privavik.pulse.client.contrib.ui.internal.AvailableIUSoftwareUpdate;
import com.privavik.pulse.client.contrib.ui.internal.AvailableUpdateGroupSoftwareUpdate;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.p2.IUUpdateValidator;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.client.services.update.PulseUpdateInformation;
import com.privavik.pulse2.client.services.update.PulseUpdatePlan;
import com.privavik.pulse2.client.services.update.PulseUpdateServices;
import com.privavik.pulse2.client.services.update.SoftwareUpdateEntry;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;

public class SoftwareUpdatesService {

    public static final String SOFTWARE_UPDATES_GROUP_ID = "software.updates";

    /**
     * flush controls only whether update metadata is refreshed; the returned set is empty when the
     * update information has no optimal plan; monitor is dereferenced directly and so must not be
     * null.
     */
    public static Set<AvailableSoftwareUpdate> getSoftwareUpdates(LazyBlueprint lazyBlueprint, boolean flush,
            IProgressMonitor monitor) throws CoreException {
        Set<AvailableSoftwareUpdate> updates = new HashSet<AvailableSoftwareUpdate>();
        // PulseServices is initialized with a null argument only when it is not yet initialized,
        // so repeated calls reuse the existing services.
        if (!PulseServices.isInitialized()) {
            PulseServices.initialize(null);
        }

        // The logger is keyed by the PendingChanges class name, so these messages appear under
        // that logger rather than under this class.
        Logger logger = Logger.getLogger(PendingChanges.class.getName());
        logger.log(Level.INFO, "Checking for updates for blueprint " + lazyBlueprint.getPrimaryID());
        ClientBlueprint blueprint = lazyBlueprint.lookupBlueprint();
        // Each potentially slow step is followed by a cancellation check, so a cancelled monitor
        // stops the work before the next lookup begins.
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        PulseUpdateServices updateServices = lazyBlueprint.getTransientContext().getUpdateServices();
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        // The plan is computed without syncing with the server and against the installed metadata;
        // metadata is reloaded only when flush is true.
        updateServices.setSyncWithServer(false);
        updateServices.setOptimalPlanUsingInstalledMeta(true);
        updateServices.setRefreshMetadata(flush);
        PulseUpdateInformation updateInformation = updateServices.getUpdateInformation(monitor);
        // Storing the result on the context makes it available to later callers of
        // TransientContext.getUpdateInformation.
        lazyBlueprint.getTransientContext().setUpdateInformation(updateInformation);
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        PulseUpdatePlan plan = updateInformation.getOptimalPlan();
        if (plan != null) {
            // The plan is assumed to adapt to LauncherProvisioningPlan; its blueprint meta is what
            // the plan would apply.
            LauncherProvisioningPlan launcherProvisioningPlan = (LauncherProvisioningPlan) plan
                    .getAdapter(LauncherProvisioningPlan.class);
            Operand[] operands = plan.getOperands();
            IClientBlueprintMeta blueprintMeta = launcherProvisioningPlan.getBlueprintMetaBeingApplied();
            Set<String> catalogUpdateIds = new HashSet<String>();
            // The meta being applied is the fallback when the installed meta throws IOException or
            // comes back null; in that case installed and incoming meta are the same object.
            IClientBlueprintMeta installedMeta = blueprintMeta;
            try {
                installedMeta = lazyBlueprint.getInstalledMeta();
            }
            catch (IOException ex) {
                logger.log(Level.SEVERE,
                        "Unable to fully determine software updates; installed metadata could not be found. Will make a best effort.",
                        ex);
            }
            if (installedMeta == null) {
                installedMeta = blueprintMeta;
            }

            // Order matters here: the catalog pass fills catalogUpdateIds, which the IU pass then
            // reads to avoid reporting the same IU twice.
            findAvailableCatalogSoftwareUpdates(installedMeta, blueprintMeta, operands, updates, catalogUpdateIds,
                    lazyBlueprint.getPropertyScope());
            findAvailableIUSoftwareUpdates(catalogUpdateIds, blueprint, plan, updates, monitor);
        }
        if (!updates.isEmpty()) {
            logger.log(Level.INFO,
                    "Updates are available for blueprint " + lazyBlueprint.getPrimaryID() + ": " + updates);
        }
        else {
            logger.log(Level.INFO, "There no are updates for blueprint " + lazyBlueprint.getPrimaryID());
        }
        return updates;
    }

    /**
     * Each resolved catalog software in the incoming requirements becomes an update when the plan
     * adds IUs matching its capabilities and also removes IUs belonging to the installed version
     * of it; software sharing an update group is wrapped into one group update.
     */
    private static void findAvailableCatalogSoftwareUpdates(IClientBlueprintMeta installedMeta,
            IClientBlueprintMeta incomingMeta, Operand[] operands, Set<AvailableSoftwareUpdate> updates,
            Set<String> catalogUpdateIds, PropertyScope scope) {
        Map<String, IInstallableUnit> ius = new HashMap<String, IInstallableUnit>();
        for (Operand op : operands) {
            if (op instanceof InstallableUnitOperand) {
                InstallableUnitOperand iuo = (InstallableUnitOperand) op;
                if (iuo.second() != null) {
                    ius.put(iuo.second().getId(), iuo.second());
                }
            }
        }
        Map<String, Set<AvailableCatalogSoftwareUpdate>> updateGroups = new HashMap<String, Set<AvailableCatalogSoftwareUpdate>>();
        // The same catalog software can be reached through both a required and a related
        // requirement; only its first occurrence is handled.
        Set<Integer> processedSoftwareIds = new HashSet<Integer>();
        SortedSet<ClientBlueprintRequirement> requirements = incomingMeta.getMergedRequirements(false);
        for (ClientBlueprintRequirement requirement : requirements) {
            ClientCatalogSoftware software = null;
            // Requirements of any other type leave software null and are skipped below.
            if (requirement instanceof ClientBlueprintRequiredSoftware) {
                software = ((ClientBlueprintRequiredSoftware) requirement).retrieveSoftwareFromResolve();
            }
            if (requirement instanceof ClientBlueprintRelatedSoftware) {
                software = ((ClientBlueprintRelatedSoftware) requirement).retrieveSoftwareFromResolve();
            }
            if (software == null) {
                continue;
            }
            if (processedSoftwareIds.contains(software.getID())) {
                continue;
            }
            processedSoftwareIds.add(software.getID());

            // Each catalog capability becomes a p2 requirement with the empty version range, so
            // any version of a matching IU satisfies it.
            Set<IRequirement> requiredCapabilities = new HashSet<IRequirement>();
            for (ClientCatalogSoftwareRequiredCapability capability : software.getRequiredCapabilities()) {
                requiredCapabilities.add(MetadataFactory.createRequirement(capability.getNamespace(),
                        capability.getName(), VersionRange.emptyRange, null, capability.isOptional(),
                        capability.isMultiple(), true));
            }
            // second() is the IU after the operation, so only IUs the plan installs or keeps are
            // candidates; an IU whose id lands in catalogUpdateIds stays there even if this
            // software turns out not to be an update.
            Set<IInstallableUnit> newIUs = new HashSet<IInstallableUnit>();
            for (Operand op : operands) {
                if (op instanceof InstallableUnitOperand) {
                    IInstallableUnit iu = ((InstallableUnitOperand) op).second();
                    if (iu == null) {
                        continue;
                    }
                    for (IRequirement req : requiredCapabilities) {
                        if (req.isMatch(iu)) {
                            newIUs.add(iu);
                            catalogUpdateIds.add(iu.getId());
                            break;
                        }
                    }
                }
            }
            // No matching new IU means the plan does not touch this software.
            if (newIUs.isEmpty()) {
                continue;
            }

            Set<IInstallableUnit> iusBeingRemoved = new HashSet<IInstallableUnit>();
            findExistingIUsBeingRemoved(installedMeta, operands, software, iusBeingRemoved, newIUs);

            if (iusBeingRemoved.isEmpty()) { // nothing is being replaced, so not an update
                continue;
            }

            AvailableCatalogSoftwareUpdate update = new AvailableCatalogSoftwareUpdate(software, iusBeingRemoved, newIUs);
            // Updates with an update group are collected per group name; for example, software A
            // and B both in group "g" produce one group update holding both, added after the loop.
            if (software.getUpdateGroup() != null) {
                Set<AvailableCatalogSoftwareUpdate> group = updateGroups.get(software.getUpdateGroup());
                if (group == null) {
                    group = new HashSet<AvailableCatalogSoftwareUpdate>();
                    updateGroups.put(software.getUpdateGroup(), group);
                }
                group.add(update);
            }
            else {
                updates.add(update);
            }
        }
        // Each group is emitted once, carrying the property scope passed in from the blueprint.
        for (Map.Entry<String, Set<AvailableCatalogSoftwareUpdate>> entry : updateGroups.entrySet()) {
            updates.add(new AvailableUpdateGroupSoftwareUpdate(entry.getKey(), entry.getValue(), scope));
        }
    }

    /**
     * Fills iusBeingRemoved with IUs from the operands' first (pre-operation) side that belong to
     * the installed version of the same catalog software, plus any IU that a new IU's update
     * descriptor marks as updated.
     */
    private static void findExistingIUsBeingRemoved(IClientBlueprintMeta installedMeta, Operand[] operands,
            ClientCatalogSoftware software, Set<IInstallableUnit> iusBeingRemoved,
            Set<IInstallableUnit> newIUs) {
        ClientCatalogSoftware existingInstalledSoftware = null;
        SortedSet<ClientBlueprintRequirement> installedRequirements = installedMeta.getMergedRequirements(false);
        // The installed requirement is found by catalog software id; a match whose software cannot
        // be resolved does not stop the search, so a later requirement with the same id can still
        // supply it.
        for (ClientBlueprintRequirement requirement : installedRequirements) {
            if (requirement instanceof ClientBlueprintRequiredSoftware) {
                ClientBlueprintRequiredSoftware req = (ClientBlueprintRequiredSoftware) requirement;
                if (req.getCatalogSoftwareID() == software.getID()) {
                    existingInstalledSoftware = req.retrieveSoftwareFromResolve();
                    if (existingInstalledSoftware != null) {
                        break;
                    }
                }
            }
            if (requirement instanceof ClientBlueprintRelatedSoftware) {
                ClientBlueprintRelatedSoftware req = (ClientBlueprintRelatedSoftware) requirement;
                if (req.getCatalogSoftwareID() == software.getID()) {
                    existingInstalledSoftware = req.retrieveSoftwareFromResolve();
                    if (existingInstalledSoftware != null) {
                        break;
                    }
                }
            }
        }

        // Without an installed counterpart, only the update-descriptor pass below can mark IUs as
        // removed.
        if (existingInstalledSoftware != null) {
            Set<IRequirement> installedRequiredCapabilities = new HashSet<IRequirement>();
            for (ClientCatalogSoftwareRequiredCapability capability : existingInstalledSoftware
                    .getRequiredCapabilities()) {
                installedRequiredCapabilities.add(MetadataFactory.createRequirement(capability.getNamespace(),
                        capability.getName(), VersionRange.emptyRange, null, capability.isOptional(),
                        capability.isMultiple(), true));
            }
            for (Operand op : operands) {
                if (op instanceof InstallableUnitOperand) {
                    // first() is the IU present before the operation, which is what a replacement
                    // removes.
                    IInstallableUnit iu = ((InstallableUnitOperand) op).first();
                    if (iu == null) {
                        continue;
                    }
                    for (IRequirement req : installedRequiredCapabilities) {
                        if (req.isMatch(iu)) {
                            iusBeingRemoved.add(iu);
                            break;
                        }
                    }
                }
            }
        }

        // any candidate IU with an update descriptor also marks every
        // existing IU (from any operand) that it updates as being removed
        for (IInstallableUnit iu : newIUs) {
            // New IUs without an update descriptor cannot identify an older IU this way.
            if (iu.getUpdateDescriptor() == null) {
                continue;
            }

            for (Operand op : operands) {
                if (op instanceof InstallableUnitOperand) {
                    IInstallableUnit existingIu = ((InstallableUnitOperand) op).first();
                    if (existingIu == null) {
                        continue;
                    }
                    // Any existing IU on an operand's first side that the descriptor claims to
                    // update is marked, whether or not it matched a capability above.
                    if (iu.getUpdateDescriptor().isUpdateOf(existingIu)) {
                        iusBeingRemoved.add(existingIu);
                    }
                }
            }
        }
    }

    /**
     * Adds per-IU updates from the plan's resolved entries, skipping entries already covered by a
     * catalog update, and keeping only those the validator finds plausible against the installed
     * IUs.
     */
    private static void findAvailableIUSoftwareUpdates(Set<String> catalogUpdateIds, ClientBlueprint cb,
            PulseUpdatePlan plan, Set<AvailableSoftwareUpdate> updates, IProgressMonitor monitor) {

        IProfile profile = cb.getProfile();
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        if (profile == null) {
            // no software installed currently
            return;
        }

        // Every IU in the blueprint's profile is handed to the validator as the installed state.
        IInstallableUnit[] installedIUs = profile.query(QueryUtil.createIUAnyQuery(), monitor)
                .toArray(IInstallableUnit.class);
        IUUpdateValidator validator = new IUUpdateValidator(installedIUs);

        Set<SoftwareUpdateEntry> resolvedSet = plan.getResolvedSoftwareUpdates();
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        if (resolvedSet == null) {
            // not (yet) resolved; nothing can be updated
        }
        else {
            for (SoftwareUpdateEntry entry : resolvedSet) {
                if (entry == null || entry.getCurrentIU() == null) {
                    continue;
                }
                // An IU already claimed by a catalog software update is not reported again as a
                // separate IU update.
                if (catalogUpdateIds.contains(entry.getCurrentIU().getId())) {
                    continue;
                }
                if (entry.getLatestIU() == null) {
                    continue;
                }

                Set<IInstallableUnit> availableUpdateIUs = new HashSet<IInstallableUnit>();
                availableUpdateIUs.add(entry.getLatestIU());
                // The validator receives a single candidate and returns it if plausible, otherwise
                // null.
                IInstallableUnit update = validator.filterPlausible(entry.getCurrentIU(), availableUpdateIUs);

                if (update != null) {
                    // The profile root IU is never reported; only IUs whose group-type property is
                    // exactly "true" are, so plain bundle IUs are skipped.
                    if (update.getProperty(IProfile.PROP_PROFILE_ROOT_IU) != null) {
                        continue;
                    }
                    if (!"true".equals(update.getProperty(QueryUtil.PROP_TYPE_GROUP))) {
                        continue;
                    }
                    // The update records the current IU and the entry's latest IU.
                    updates.add(new AvailableIUSoftwareUpdate(entry.getCurrentIU(), entry.getLatestIU()));
                }
            }
        }
    }

}
