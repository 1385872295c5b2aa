/*
 * Abstract handle for a client blueprint: instances are shared per primary ID through a
 * soft-reference cache, and the handle keeps its own listener set. Several values are derived on
 * top of the abstract accessors: the catalog ID, a snapshot of the installed metadata that is
 * reloaded when its on-disk timestamp changes, a public version string, and the lineup flag.
 * Selectable-item events go to the union of this handle's listeners and those of the per-user
 * monitor.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.internal.LazyBlueprintImpl;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.swt.widgets.Shell;

public abstract class LazyBlueprint implements IClientBlueprintMeta {
    public static final String TEAM_OF_ONE_PREFIX = "com.privavik.pulse.client.blueprint.teamofone."; //$NON-NLS-1$

    public abstract void addRequirement(ClientBlueprintRequirementScope scope,
            ClientBlueprintRequirement requirement)
            throws ConflictingRequirementsException,
            InvalidRequirementException, UnmodifiableScopeException;

    public abstract boolean removeRequirement(
            ClientBlueprintRequirementScope scope,
            ClientBlueprintRequirement requirement)
            throws UnmodifiableScopeException;

    /**
     * Keyed by primary ID. Values are soft references, so the garbage collector may clear an
     * unused handle under memory pressure, after which goLazy builds a fresh one.
     */
    private static Map<String, SoftReference<LazyBlueprint>> lazyCache = new HashMap<String, SoftReference<LazyBlueprint>>();

    /**
     * Returns the cached handle for the blueprint's primary ID if it is still reachable; otherwise
     * it wraps the blueprint in a new LazyBlueprintImpl and caches it, replacing any cleared
     * reference. Lookup and insert share one lock on the map, so concurrent callers with the same
     * ID get the same handle. A different ClientBlueprint object with an already cached ID gets
     * the existing handle, not a wrapper around the new object.
     */
    public static LazyBlueprint goLazy(ClientBlueprint blueprint) {
        synchronized (lazyCache) {
            SoftReference<LazyBlueprint> ref = lazyCache.get(blueprint
                    .getPrimaryID());
            if (ref != null) {
                // A soft reference can outlive its referent, so a non-null entry still needs this
                // check before reuse.
                LazyBlueprint existing = ref.get();
                if (existing != null) {
                    return existing;
                }
            }
            LazyBlueprint lazyBp = new LazyBlueprintImpl(blueprint);
            lazyCache.put(blueprint.getPrimaryID(), new SoftReference<LazyBlueprint>(lazyBp));
            return lazyBp;
        }
    }

    public abstract ClientBlueprintBranding getBranding();

    public abstract <E extends ClientBlueprintRequirement> E getMergedRequirement(
            Class<E> requirementType);

    public abstract SortedSet<ClientBlueprintRequirement> getMergedRequirements();

    /**
     * Guarded by synchronizing on the set itself; subclasses touching it directly should take the
     * same lock.
     */
    protected Set<ILazyBlueprintListener> listeners = new HashSet<ILazyBlueprintListener>();

    public void addListener(ILazyBlueprintListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(ILazyBlueprintListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public Collection<ILazyBlueprintListener> getAllListeners() {
        // The set is copied under the lock so that callers iterate without holding it. Listeners
        // can therefore add or remove themselves during a notification without disturbing the
        // loop. Using a set also means a listener registered both here and on the user's monitor
        // is called once.
        Set<ILazyBlueprintListener> allListeners = new HashSet<ILazyBlueprintListener>();
        synchronized (listeners) {
            allListeners.addAll(listeners);
        }
        allListeners.addAll(LazyBlueprintsMonitor
                .getMonitorForUser(getUserID()).getListeners());
        return allListeners;
    }

    public abstract void flush();

    public abstract ClientBlueprint lookupBlueprint();

    public abstract boolean isInstalled();

    /**
     * Takes the first represented ID with the "catalog-" prefix and strips it, e.g. "catalog-abc"
     * gives "abc". Falls back to the primary ID when no ID has the prefix. If several match, the
     * winner depends on the iteration order of getRepresentedIDs.
     */
    public String getCatalogID() {
        for (String id : getRepresentedIDs()) {
            if (id.startsWith("catalog-")) { //$NON-NLS-1$
                return id.substring("catalog-".length()); //$NON-NLS-1$
            }
        }
        return getPrimaryID();
    }

    public abstract void delete(boolean deleteContents, IProgressMonitor monitor);

    public abstract void uninstall(boolean sync, IProgressMonitor monitor);

    public abstract LazyBlueprint copy(String newId, IProgressMonitor monitor)
            throws CoreException;

    /**
     * Cached installed snapshot, paired with the disk timestamp it was read at; -1 means nothing
     * has been loaded yet.
     */
    private IClientBlueprintMeta installedMeta = null;
    private long installedMetaModifiedOn = -1L;

    public abstract TransientContext getTransientContext();

    public abstract LazyBlueprintsMonitor getMonitor();

    /**
     * Reloads whenever the on-disk timestamp differs from the cached one, whether newer or older.
     * If loading throws IOException, both fields keep their old values, so the next call retries.
     */
    public IClientBlueprintMeta getInstalledMeta() throws IOException {
        long onDiskInstalledModifiedOn = ClientBlueprintStorage
                .getOnDiskInstalledTimestamp(getPrimaryID());
        if (onDiskInstalledModifiedOn != installedMetaModifiedOn) {
            installedMeta = ClientBlueprintStorage
                    .getInstalledProfileSnapshot(getPrimaryID(), false);
            installedMetaModifiedOn = onDiskInstalledModifiedOn;
        }

        return installedMeta;
    }

    public abstract ClientCatalog getCatalog() throws CoreException;

    public abstract void syncNow(boolean forced) throws CoreException;

    public abstract boolean isSyncingNow();

    /**
     * Package-private fan-out of one item change to every listener, using the snapshot from
     * getAllListeners.
     */
    void selectableItemChanged(ClientBlueprintSelectableItem item) {
        for (ILazyBlueprintListener listener : getAllListeners()) {
            listener.lazyBlueprintSelectItemChanged(this, item);
        }
    }

    void selectableItemsUpdatedForGroup(ClientBlueprintSelectableGroup group) {
        for (ILazyBlueprintListener listener : getAllListeners()) {
            listener.lazyBlueprintSelectItemsUpdatedForGroup(this, group);
        }
    }

    public abstract IProfile getProfileIfAvailable();

    /**
     * Repositories are derived from the merged requirements plus the catalog; a CoreException from
     * getCatalog propagates unchanged.
     */
    public URI[] getUpdateSiteURIs() throws CoreException {
        return P2Bridge.getMetadataRepositories(getMergedRequirements(),
                getCatalog());
    }

    /**
     * Builds "version X" and prefers the installed profile: the first unit whose ID starts with
     * "pulse.onemeta." supplies its public version property, then the search stops. The profile's
     * units come back as an unordered set, so with several matches which one is used is not fixed.
     */
    public String getOneMetaPublicVersion() {
        StringBuffer sbVersion = new StringBuffer();
        if (isInstalled()) {
            IProfile profile = getProfileIfAvailable();
            if (profile != null) {
                Iterator<IInstallableUnit> it = profile
                        .query(QueryUtil.ALL_UNITS, new NullProgressMonitor())
                        .toSet().iterator();
                while (it.hasNext()) {
                    IInstallableUnit unit = it.next();
                    if (unit.getId().startsWith("pulse.onemeta.")) { //$NON-NLS-1$
                        String version = unit.getProperty("com.privavik.pulse.installer.version.public"); //$NON-NLS-1$
                        sbVersion.append("version ").append(version); //$NON-NLS-1$
                        break;
                    }
                }
            }
        }
        // Reached when the blueprint is not installed, the profile is unavailable, or no matching
        // unit was found. Example: no profile and a merged property of "2.1" yields "version 2.1";
        // an empty or missing property yields "".
        if (sbVersion.length() == 0) {
            ClientBlueprintProperties props = getMergedRequirement(ClientBlueprintProperties.class);
            if (props != null) {
                String version = props
                        .getProperty("com.privavik.pulse.common.blueprint.public.version"); //$NON-NLS-1$
                if (version != null && version.length() > 0) {
                    sbVersion.append("version ").append(version); //$NON-NLS-1$
                }
            }
        }

        return sbVersion.toString();
    }

    public abstract PropertyScope getPropertyScope();

    public abstract void apply(Shell shell);

    public abstract void migrateUser(int userID, String userName)
            throws IOException;

    public abstract File getInstallFolder();

    public abstract void revert() throws CoreException;

    public abstract void addRequirements(ClientBlueprintRequirementScope scope,
            Collection<ClientBlueprintRequirement> addedRequirements)
            throws ConflictingRequirementsException,
            InvalidRequirementException, UnmodifiableScopeException;

    public abstract void removeRequirements(
            Collection<ClientBlueprintRequirement> removedRequirements)
            throws UnmodifiableScopeException;

    public abstract boolean isSharedScopeExposed();

    /**
     * Only the first ClientBlueprintProperties found in the BASE scope is consulted; any later
     * ones are ignored. A missing value or anything other than the exact string "true" (e.g.
     * "TRUE") gives false, as does a scope with no properties requirement.
     */
    public boolean isLineupBased() {
        // the first properties requirement in the base scope decides
        for (ClientBlueprintRequirement req : getRequirementsByScope(
                ClientBlueprintRequirementScope.BASE)) {
            if (req instanceof ClientBlueprintProperties) {
                String value = ((ClientBlueprintProperties)req).getProperty("lineup.based");
                return "true".equals(value);
            }
        }
        return false;
    }
}
