/*
 * Keeps one per-user cache of lazily loaded blueprints, sorted by primary ID, together with the
 * named groups taken from their branding. It tells registered listeners when blueprints or groups
 * come and go, when online state changes and when a sync ends. The cache is filled from the
 * blueprint service at construction and then kept current by a service listener that mirrors adds,
 * removes and ID changes. A background system job, started by start(), checks server connectivity
 * and sends the server the known revisions of every non-orphaned blueprint. It then syncs,
 * orphans, deletes or fetches blueprints according to the reply, and reschedules itself every
 * minute until stop(). blueprintsCache, groups and listeners are each guarded by locking on the
 * collection itself.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.internal.LazyBlueprintImpl;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.IClientUserProvider;
import com.privavik.pulse2.client.common.OnlineStatusService;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.IClientBlueprintListener;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.launcher.ui.product.LauncherImageSupplier;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.IPulseClientWaitCallback;
import com.privavik.pulse2.client.services.IPulseInitializationCallback;
import com.privavik.pulse2.client.services.IPulseInitializationCallbackV2;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.common.http.wizard.ui.CommWizardDialog;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

/**
 * Registry of blueprints that ensures they are all initialized and make
 * those blueprints available for listening.
 *
 */
public class LazyBlueprintsMonitor {

    /**
     * Blueprints whose compatibility version sorts below 3.0.0 are force-synced by the job; for
     * example a blueprint at 2.5.0 makes compareTo return a positive value and triggers
     * syncNow(true).
     */
    public static final Version MIN_COMPATIBILITY_VERSION = Version.createOSGi(3, 0, 0);
    
    /**
     * Delay in milliseconds between sync runs, one minute; after each run the job reschedules
     * itself this far ahead and records the same moment in nextRefreshAt.
     */
    private static final int REFRESH_INTERVAL = 60 * 1000;
    
    static final Logger LOGGER = Logger.getLogger( LazyBlueprintsMonitor.class.getName() );
    
    /**
     * One monitor per user ID, created on first request by getMonitorForUser and never removed;
     * access is guarded by locking this map.
     */
    private static Map<Integer, LazyBlueprintsMonitor> lazyCache = new HashMap<Integer, LazyBlueprintsMonitor>();
    
    /**
     * Guarded by locking the set itself; events are always delivered to a copy, so listeners can
     * add or remove themselves while being notified.
     */
    protected Set<ILazyBlueprintsListener> listeners = new HashSet<ILazyBlueprintsListener>();
    /**
     * Lazy blueprints keyed by primary ID; because this is a TreeMap, getBlueprints returns them
     * in ascending ID order. Every read or write locks this map.
     */
    protected Map<String, LazyBlueprint> blueprintsCache = new TreeMap<String, LazyBlueprint>();
    /**
     * User whose blueprints are loaded; the value -1 makes isOnlineUser try to switch to an online
     * anonymous user.
     */
    int userID;
    /**
     * Listener registered with the blueprint service; it is null after dispose(), which is how
     * refreshMonitor knows to register a fresh one.
     */
    private IClientBlueprintListener cbListener;
    /**
     * Groups keyed by name, built from the group names in blueprint branding and by
     * newBlueprintGroup; guarded by locking this map.
     */
    Map<String, LazyBlueprintGroup> groups = new HashMap<String, LazyBlueprintGroup>();
    /**
     * When non-null, the sync job only syncs or fetches the blueprint with this ID; null means all
     * blueprints.
     */
    protected String monitorSingleBlueprintWithID = null;

    /**
     * Current background job; null before start() and after stop(), so syncNow does nothing then.
     */
    private SyncJob syncJob;
    
    /**
     * Wall-clock millisecond time of the next planned sync, set to construction time and then to
     * now plus REFRESH_INTERVAL each time the job reschedules.
     */
    protected long nextRefreshAt;  
    /**
     * Used by isOnlineUser when the user ID is -1; set through setClientUserProvider.
     */
    private IClientUserProvider userProvider;
    
    private LazyBlueprintsMonitor(int userID) {
        this.userID = userID;
        this.nextRefreshAt = System.currentTimeMillis();
        // The service listener is registered before the initial read, so an add that lands in
        // between still reaches the cache through the listener, which skips IDs already cached.
        this.cbListener = createClientBlueprintListener();
        ClientBlueprintServices.addClientBlueprintListener( cbListener );
        // Initial fill for this user; a NullProgressMonitor is passed, so no progress is reported.
        Set<ClientBlueprint> blueprints = ClientBlueprintServices.getClientBlueprints( userID, new NullProgressMonitor() );
        for( ClientBlueprint blueprint : blueprints ) {
            LazyBlueprint lazyBlueprint = LazyBlueprint.goLazy( blueprint );
            blueprintsCache.put( blueprint.getPrimaryID(), lazyBlueprint );
            // Each distinct non-null branding group name gets one group, and blueprints without a
            // group name are cached but belong to no group. newBlueprintGroup fires a group event
            // here, but a monitor still under construction has no listeners yet.
            String grp = lazyBlueprint.getBranding().getGroupName();
            if( grp != null && !groups.containsKey(grp) ) {
                newBlueprintGroup( grp );
            }
        }
    }
    
    /**
     * Builds the adapter that mirrors blueprint service events into the cache and on to this
     * monitor's listeners; called from the constructor and again by refreshMonitor after
     * dispose().
     */
    private IClientBlueprintListener createClientBlueprintListener() {
        return new IClientBlueprintListener() {
            public void clientBlueprintRemoved(ClientBlueprint blueprint) {
                // A fresh lazy wrapper is made to obtain the primary ID; the cached wrapper, if
                // any, is removed by that ID, and the event carries the fresh wrapper.
                LazyBlueprint lazyBlueprint = LazyBlueprint.goLazy( blueprint );
                boolean removed = false;
                synchronized( blueprintsCache ) {
                    if( blueprintsCache.keySet().contains( lazyBlueprint.getPrimaryID() ) ) {
                        blueprintsCache.remove( lazyBlueprint.getPrimaryID() );
                        removed = true;
                    }
                }
                
                // Listeners are notified outside the cache lock and only when the ID was actually
                // cached, so a remove for an unknown blueprint is silent.
                if( removed ) {
                    fireBlueprintsRemoved( Arrays.asList( lazyBlueprint ) );
                }
            }
            
            public void clientBlueprintChanged(ClientBlueprint blueprint) {
                // the cached LazyBlueprint object is kept as is
            }
            
            public void clientBlueprintAdded(ClientBlueprint blueprint) {
                // An already cached ID keeps its existing wrapper, but the added event is fired
                // with the new wrapper in either case.
                LazyBlueprint lazyBlueprint = LazyBlueprint.goLazy( blueprint );
                synchronized( blueprintsCache ) {
                    if( !blueprintsCache.keySet().contains( lazyBlueprint.getPrimaryID() ) ) {
                        blueprintsCache.put( lazyBlueprint.getPrimaryID(), lazyBlueprint );
                    }
                }

                // Group creation follows the same rule as the constructor: one group per new
                // non-null branding group name.
                String group = blueprint.getBranding().getGroupName();
                if( group != null ) {
                    synchronized( groups ) {
                        if( !groups.containsKey( group ) ) {
                            newBlueprintGroup( group );
                        }
                    }
                }

                fireBlueprintAdded( lazyBlueprint );
            }

            // The existing wrapper is first stored under the new ID, then told its new identity,
            // and only then is the old key dropped, so lookups by either ID find it throughout the
            // change. The cast assumes every cached wrapper is a LazyBlueprintImpl.
            public void clientBlueprintIDUpdated( ClientBlueprint blueprint, String oldID ) {
                LazyBlueprintImpl lazyBlueprint;
                synchronized( blueprintsCache ) {
                    lazyBlueprint = (LazyBlueprintImpl)blueprintsCache.get( oldID );
                    if( lazyBlueprint != null ) {
                        blueprintsCache.put( blueprint.getPrimaryID(), lazyBlueprint );
                    }
                }
                if( lazyBlueprint != null ) {
                    lazyBlueprint.primaryIDUpdated( blueprint );
                    synchronized( blueprintsCache ) {
                        blueprintsCache.remove( oldID );
                    }
                } else {
                    // A missing wrapper leaves the cache unchanged and is only logged.
                    LOGGER.log( Level.WARNING, "Blueprint ID changed from {0} to {1} but unable to find associated lazy blueprint", new Object[] { oldID, blueprint.getPrimaryID() } );
                }
            }
        };
    }
    
    /**
     * Returns the cached monitor for the user, creating it on first call. Reusing a monitor
     * re-registers its service listener if dispose() had removed it. Construction, including the
     * initial blueprint read, happens while the static cache lock is held.
     */
    public static LazyBlueprintsMonitor getMonitorForUser( int userID ) {
        synchronized( lazyCache ) {
            LazyBlueprintsMonitor result = lazyCache.get( userID );
            if( result != null ) {
                result.refreshMonitor();
                return result;
            } else {
                result = new LazyBlueprintsMonitor( userID );
                lazyCache.put( userID, result );
                return result;
            }
        }
    }
    
    /**
     * Snapshot array taken under the lock, in ascending primary ID order; later cache changes do
     * not affect it.
     */
    public LazyBlueprint[] getBlueprints() {
        synchronized( blueprintsCache ) {
            return blueprintsCache.values().toArray( new LazyBlueprint[blueprintsCache.size()] );
        }
    }
    
    /**
     * Creates a new job and schedules it to run immediately; from then on each run reschedules
     * itself until stop().
     */
    public void start() {
        syncJob = new SyncJob();
        syncJob.schedule();
    }
    
    /**
     * Requests an extra run of the current job; has no effect before start() or after stop().
     */
    public void syncNow() {
        if( syncJob != null ) {
            syncJob.schedule();
        }
    }
    
    /**
     * cancel() stops a pending run, while done() keeps a run already in progress from scheduling
     * the next one; clearing the field makes syncNow a no-op.
     */
    public void stop() {
        if( syncJob != null ) {
            syncJob.cancel();
            syncJob.done();
            syncJob = null;
        }
    }
    
    /**
     * Detaches from the blueprint service, so the cache stops following service events; the
     * monitor stays in the per-user cache and getMonitorForUser reattaches it.
     */
    public void dispose() {
        if( cbListener != null ) {
            ClientBlueprintServices.removeClientBlueprintListener( cbListener );
            cbListener = null;
        }
    }
    
    /**
     * Only re-registers when dispose() has cleared the listener; the cache is not reloaded, so
     * changes made while detached are not picked up here.
     */
    private void refreshMonitor() {
        if( cbListener == null ) {
            cbListener = createClientBlueprintListener();
            ClientBlueprintServices.addClientBlueprintListener( cbListener );
        }
    }
    
    public int getUserID() {
        return userID;
    }
    
    /**
     * Adding the same listener twice has no further effect, since listeners is a set.
     */
    public void addListener( ILazyBlueprintsListener listener ) {
        synchronized( listeners ) {
            this.listeners.add( listener );
        }
    }
    
    public void removeListener( ILazyBlueprintsListener listener ) {
        synchronized( listeners ) {
            this.listeners.remove( listener );
        }
    }
    
    /**
     * Returns a read-only copy taken under the lock; the fire methods iterate this copy, so a
     * listener that adds or removes listeners during a callback does not disturb the loop.
     */
    public Collection<ILazyBlueprintsListener> getListeners() {
        synchronized( listeners ) { 
            return Collections.unmodifiableSet( new HashSet<ILazyBlueprintsListener>( listeners ) );
        }
    }

    /**
     * Each fire method calls listeners synchronously on the caller's thread, in the unspecified
     * order of a HashSet copy.
     */
    protected void fireBlueprintAdded( LazyBlueprint blueprint ) {
        for( ILazyBlueprintsListener listener : getListeners() ) {
            listener.lazyBlueprintAdded( blueprint );
        }
    }
    
    protected void fireBlueprintsRemoved( List<LazyBlueprint> blueprints ) {
        for( ILazyBlueprintsListener listener : getListeners() ) {
            listener.lazyBlueprintsRemoved( blueprints );
        }
    }
    
    protected void fireBlueprintGroupAdded( LazyBlueprintGroup group ) {
        for( ILazyBlueprintsListener listener : getListeners() ) {
            listener.lazyBlueprintGroupAdded( group );
        }
    }
    
    protected void fireBlueprintGroupRemoved( LazyBlueprintGroup group ) {
        for( ILazyBlueprintsListener listener : getListeners() ) {
            listener.lazyBlueprintGroupRemoved( group );
        }
    }
    
    /**
     * The flag is not passed on; listeners receive only the notification, with no argument.
     */
    protected void fireBlueprintOnlineStateChanged( boolean online ) {
        for( ILazyBlueprintsListener listener : getListeners() ) {
            listener.lazyBlueprintsOnlineStateChanged();
        }
    }
    
    /**
     * Removes each given blueprint from the cache and deletes it with a progress share of one
     * unit, skipping IDs not in the cache. Deletion runs while the cache lock is held, so other
     * cache users wait for it. One removal event listing all deleted blueprints is fired after the
     * lock is released.
     */
    public void delete( Collection<LazyBlueprint> blueprints, IProgressMonitor monitor ) {
        SubMonitor smon = SubMonitor.convert( monitor );
        smon.beginTask( "Deleting", blueprints.size() );
        try {
            List<LazyBlueprint> deleted = new ArrayList<LazyBlueprint>( blueprints.size() );
            synchronized( blueprintsCache ) {
                for( LazyBlueprint blueprint : blueprints ) {
                    if( blueprintsCache.keySet().contains( blueprint.getPrimaryID() ) ) {
                        blueprintsCache.remove( blueprint.getPrimaryID() );
                        blueprint.delete( true, smon.newChild(1,SubMonitor.SUPPRESS_ALL_LABELS));
                        deleted.add( blueprint );
                    }
                }
            }
            // An empty list is not fired, so deleting only unknown blueprints produces no event.
            if( !deleted.isEmpty() ) {
                fireBlueprintsRemoved( deleted );
            }
        } finally {
            smon.done();
        }
    }
    
    /**
     * A blueprint belongs to the group when its branding group name equals the group name;
     * blueprints without a group name never match. The scan stops at the first match.
     */
    public boolean hasBlueprints( LazyBlueprintGroup group ) {
        synchronized( blueprintsCache ) {
            for( LazyBlueprint blueprint : blueprintsCache.values() ) {
                String bpgrp = blueprint.getBranding().getGroupName();
                if( bpgrp != null && group.getName().equals(bpgrp) ) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Uses the same membership test as hasBlueprints but collects every match into a new set; an
     * empty set means the group has no cached blueprints.
     */
    public Set<LazyBlueprint> getBlueprints( LazyBlueprintGroup group ) {
        Set<LazyBlueprint> result = new HashSet<LazyBlueprint>();
        synchronized( blueprintsCache ) {
            for( LazyBlueprint blueprint : blueprintsCache.values() ) {
                String bpgrp = blueprint.getBranding().getGroupName();
                if( bpgrp != null && group.getName().equals(bpgrp) ) {
                    result.add( blueprint );
                }
            }
            return result;
        }
    }
    
    /**
     * Offers every cached blueprint that is not orphaned from the server and has no
     * shared-with-group requirement for the given group's ID. Each is returned as the full client
     * blueprint looked up from its lazy wrapper.
     */
    public Set<ClientBlueprint> getBlueprintsForSharing( ClientGroup forGroup ) {
        Set<ClientBlueprint> result = new HashSet<ClientBlueprint>();
        synchronized( blueprintsCache ) {
            for( LazyBlueprint blueprint : blueprintsCache.values() ) {
                if( blueprint.isOrphanedFromServer() ) {
                    continue;
                }
                // only blueprints not yet shared with the group are offered
                boolean alreadyShared = false;
                for( ClientBlueprintRequirement req : blueprint.getMergedRequirements(false) ) {
                    if( req instanceof ClientBlueprintSharedWithGroup ) {
                        ClientBlueprintSharedWithGroup sreq = (ClientBlueprintSharedWithGroup)req;
                        if( sreq.getGroupID() == forGroup.getGroupID() ) {
                            alreadyShared = true;
                            break;
                        }
                    }
                }
                if( !alreadyShared ) {
                    result.add( blueprint.lookupBlueprint() );
                }
            }
            return result;
        }
    }
    
    /**
     * Always creates a new group object and fires a group-added event, replacing any group with
     * the same name; callers check containsKey first to avoid that. Java monitors are reentrant,
     * so callers already holding the groups lock may call this.
     */
    public LazyBlueprintGroup newBlueprintGroup( String groupName ) {
        synchronized( groups ) {
            LazyBlueprintGroup group = new LazyBlueprintGroup( groupName, this );
            addGroup( group );
            return group;
        }
    }
    
    /**
     * Callers hold the groups lock, and the event fires while it is held.
     */
    private void addGroup( LazyBlueprintGroup group ) {
        this.groups.put( group.getName(), group );
        fireBlueprintGroupAdded( group );
    }
    
    /**
     * Returns a copy, so callers can iterate without the lock.
     */
    public Set<LazyBlueprintGroup> getBlueprintGroups() {
        synchronized( groups ) {
            return new HashSet<LazyBlueprintGroup>( groups.values() );
        }
    }
    
    public LazyBlueprintGroup getBlueprintGroup( String name ) {
        if( name == null ) {
            return null;
        }
        synchronized( groups ) {
            return groups.get( name );
        }
    }
    
    /**
     * A group that still has blueprints is left in place, and the refusal is logged as SEVERE with
     * an exception for its stack trace. Otherwise the group registered under the name is removed
     * and its removal fired; if no group had that name, listeners receive null.
     */
    public void removeGroup( LazyBlueprintGroup group ) {
        if( group.hasBlueprints() ) {
            Logger.getLogger( LazyBlueprintsMonitor.class.getName() ).log( Level.SEVERE, "Unable to remove non-empty groups", new IllegalArgumentException("Unable to remove non-empty groups") );
            return;
        }
        String name = group.getName();
        synchronized( groups ) {
            fireBlueprintGroupRemoved( groups.remove( name ) );
        }
    }
    
    /**
     * Milliseconds since the epoch, in the same clock as System.currentTimeMillis.
     */
    public long getNextSyncTime() {
        return nextRefreshAt;
    }
    
    /**
     * Get-or-create lookup by primary ID. A new wrapper is cached under the lock; then its group
     * is created if needed and a blueprint-added event is fired outside the cache lock. An
     * existing wrapper is returned with no event.
     */
    public LazyBlueprint getBlueprintFor( ClientBlueprint bp ) {
        LazyBlueprint result;
        boolean added = false;
        synchronized( blueprintsCache ) {
            result = blueprintsCache.get( bp.getPrimaryID() );
            if( result == null ) {
                result = LazyBlueprint.goLazy( bp );
                blueprintsCache.put( result.getPrimaryID(), result );
                added = true;
            }
        }
        if( added ) {
            String group = bp.getBranding().getGroupName();
            synchronized( groups ) {
                if( group != null && !groups.containsKey( group ) ) {
                    newBlueprintGroup( group );
                }
            }
            fireBlueprintAdded( result );  
        }
        return result;
    }
    
    /**
     * Limits the sync job to one blueprint ID; pass null to sync all again. The job reads it on
     * each run without locking.
     */
    public void setMonitorSingleBlueprintWithID( String id ) {
        monitorSingleBlueprintWithID = id;
    }
    
    public String getMonitorSingleBlueprintWithID() {
        return monitorSingleBlueprintWithID;
    }
    
    /**
     * Reports whether the server can be used, spread over 150 progress units. If the client is
     * already online, only the user check runs; otherwise the connection is revalidated through
     * pulseCB. If that fails and quiet is false, the user is asked on the UI thread whether to
     * open the Communications Wizard. A final user check runs when online, and online-state events
     * fire only when the result differs from the shared recently-online flag.
     */
    public boolean checkOnline( boolean quiet, IProgressMonitor monitor ) {
        SubMonitor smon = SubMonitor.convert( monitor );
        smon.beginTask( "Validating system and server connection...", 150 );
        boolean online = false;
        // Child for the silent revalidation, taking 90 of the 150 units.
        final SubMonitor child = smon.newChild(90);
        // Callback for silent revalidation: it accepts any fallback URL, reports no new proxy
        // settings, asks for server validation and supplies no wait callback.
        IPulseInitializationCallback pulseCB = new IPulseInitializationCallback() {
            
            @Override
            public IProgressMonitor getMonitor() {
                return child;
            }
            
            @Override
            public boolean isFallbackURLOK(URL arg0, IStatus arg1) {
                return true;
            }
            
            @Override
            @Deprecated
            public boolean hasNewProxySettings( IStatus arg0 ) {
                return false;
            }
            
            @Override
            public boolean shouldValidateServerConnection() {
                return true;
            }
            
            @Override
            public IPulseClientWaitCallback getWaitCallback() {
                return null;
            }
        };
        
        // Even when the client is already online, a usable user is still confirmed; for user -1
        // this tries to become an online anonymous user.
        if( PulseServices.getInstance().isOnline() ) {
            online = isOnlineUser(smon.newChild(20));
        } else {
            online = PulseServices.getInstance().revalidateServerConnection( pulseCB );
        }
        
        // In quiet mode, as used by the sync job, no dialog is shown and the offline result
        // stands.
        if( !quiet && !online ) {
            // The Runnable cannot assign the local online variable, so its result is passed out
            // through this one-element array; it stays false if the user declines.
            final boolean[] onlineTemp = new boolean[1];
            // syncExec blocks this thread until the dialog and any wizard on the UI thread have
            // finished, so onlineTemp is set before it is read.
            Display.getDefault().syncExec( new Runnable() {
                @Override
                public void run() {
                    SystemOverrideScope scope = new SystemOverrideScope();
                    String title = PropertyServices.getProperty(
                        "com.privavik.pulse.client.targetcfg.show.commwizard.dialog.title", scope, "Open Communications Wizard");
                    String message = PropertyServices.getProperty(
                        "com.privavik.pulse.client.targetcfg.show.commwizard.dialog.content", scope,
                        "Would you like to open the Pulse Communications Wizard?");

                    Shell shell = Display.getDefault().getActiveShell();
                    if( MessageDialog.openConfirm( shell, title, message ) ) {
                        onlineTemp[0] = PulseServices.getInstance().revalidateServerConnection( new ShowCommWizardCallback( shell, smon.newChild(90), scope ) );
                    }
                }
            } );
            online = onlineTemp[0];
        }
        // Runs the user check after any successful revalidation; when the client was online from
        // the start, this is a second check.
        if( online ) {
            online = isOnlineUser( smon.newChild(20) );
        }

        // OnlineStatusService holds one flag shared by all monitors, and only a transition logs
        // and fires. For example, a failure while the flag is true logs a warning, clears the flag
        // and fires once; the next failed run does nothing.
        if( online ) {
            if( !OnlineStatusService.wasRecentlyOnline() ) {
                LOGGER.log( Level.INFO, "Connection restored to the server; going online for connections" );
                OnlineStatusService.setWasRecentlyOnline( true );
                fireBlueprintOnlineStateChanged( true );
            }
        } else {
            if( OnlineStatusService.wasRecentlyOnline() ) {
                LOGGER.log( Level.WARNING, "Lost connectivity to the server; will work offline" );
                OnlineStatusService.setWasRecentlyOnline( false );
                fireBlueprintOnlineStateChanged( false );
            }
        }
        return online;
    }
    
    /**
     * Returns true at once for any user other than -1. For -1 it asks the user provider to
     * convert, and a CoreException counts as offline.
     */
    private boolean isOnlineUser( SubMonitor smon ) {
        if ( userID == -1 ) {
            // connected but not authorized; try to fix this
            LOGGER.log( Level.INFO, "Attempting to transition to online anonymous user" );
            try {
                return userProvider.convertToOnlineAnonymous( smon );
            } catch( CoreException ex ) {
                LOGGER.log( Level.SEVERE, "Could not transition to online anonymous user", ex );
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Callback used after the user agrees to open the wizard. It keeps the application running if
     * the wizard is cancelled, starts from the last known good connection settings, and allows the
     * wizard to be shown.
     */
    private class ShowCommWizardCallback implements IPulseInitializationCallbackV2 {
        final IProgressMonitor child;
        final Shell shell;
        final PropertyScope scope;
        
        public ShowCommWizardCallback( Shell shell, SubMonitor smon, PropertyScope scope ) {
            // Takes a 90-unit child of the monitor it was given, which checkOnline already made as
            // a 90-unit child, so this callback's progress is nested two levels down.
            this.child = smon.newChild(90);
            this.shell = shell;
            this.scope = scope;
        }
        
        @Override
        public boolean isFallbackURLOK( URL arg0, IStatus arg1 ) {
            return true;
        }

        @Override
        @Deprecated
        public boolean hasNewProxySettings( IStatus arg0 ) {
            return false;
        }
        
        @Override
        public IProgressMonitor getMonitor() {
            return child;
        }
        
        @Override
        public boolean shouldValidateServerConnection() {
            return true;
        }
        
        @Override
        public IPulseClientWaitCallback getWaitCallback() {
            return null;
        }

        @Override
        public boolean shouldExitOnConnectionWizardCancellation() {
            return false;
        }
        
        @Override
        public boolean shouldUseLastKnownGoodConnectionSettings() {
            return true;
        }
        
        @Override
        public boolean preShowCommunicationsWizard() {
            return true;
        }
        
        /**
         * Maps the dialog outcome: Cancel gives USER_CANCELLED, choosing to work offline gives
         * CONNECT_FAILURE, and any other close gives CONNECT_SUCCESS.
         */
        @Override
        public WizardResult presentConnectionWizardToUser( IStatus status ) {
            CommWizardDialog dlg = new CommWizardDialog( shell, new LauncherImageSupplier( scope ), status, true );
            if( dlg.open() == CommWizardDialog.CANCEL ) {
                return WizardResult.USER_CANCELLED;
            } else {
                if( dlg.isWorkOffline() ) {
                    return WizardResult.CONNECT_FAILURE;
                } else {
                    return WizardResult.CONNECT_SUCCESS;
                }
            }
        }
    }
    
    /**
     * True when any cached blueprint's transient context reports busy; it works on a snapshot, so
     * the cache lock is not held while each blueprint is asked.
     */
    public boolean isBusy() {
        for( LazyBlueprint bp : getBlueprints() ) {
            if( bp.getTransientContext().isBusy() ) {
                return true;
            }
        }
        return false;
    }
    
    public void setClientUserProvider( IClientUserProvider userProvider ) {
        this.userProvider = userProvider;
    }
    
    public IClientUserProvider getClientUserProvider() {
        return userProvider;
    }
    
    /**
     * Background job that does one sync per run. done is volatile because stop() sets it from
     * another thread while run may be reading it.
     */
    private class SyncJob extends Job {
        private volatile boolean done = false;
        
        public SyncJob() {
            // Named after the user ID and marked as a system job, so Eclipse keeps it out of the
            // user-visible job list.
            super( userID + "-bpsync" );
            this.setSystem(true);
        }
        
        public void done() {
            this.done = true;
        }
        
        protected IStatus run( IProgressMonitor monitor ) {
            // Two progress units: one for the connection check and one for the rest.
            SubMonitor smon = SubMonitor.convert( monitor, "Checking for blueprint updates", 2 );
            // The check is quiet, so a background run never shows a dialog. When offline, the run
            // reschedules a minute ahead unless stopped, and it returns without contacting the
            // server or telling listeners a sync completed.
            if ( !checkOnline( true, smon.newChild(1) ) ) {
                if( !done ) {
                    schedule( REFRESH_INTERVAL );
                    nextRefreshAt = System.currentTimeMillis() + REFRESH_INTERVAL;
                }
                smon.done();
                return Status.OK_STATUS;
            }
            try {
                // for all of the blueprints that we know of from this user, ask the server about them; we expect to hear back from the
                // server about all of them
                LazyBlueprint[] blueprints = getBlueprints();
                MaynstallActionRequest req = new MaynstallActionRequest();
                req.setAction( "syncBlueprints" );
                for( LazyBlueprint blueprint : blueprints ) {
                    LazyBlueprintImpl bpi = (LazyBlueprintImpl)blueprint;
                    // Each wrapper is held in a transaction while its ID and revisions are read,
                    // and the finally releases it even on the orphaned skip.
                    bpi.beginTransaction();
                    try {
                        if( bpi.isOrphanedFromServer() ) {
                            // we are already orphaned
                            continue;
                        }
                        Element bpel = MaynstallElements.createElement( req.getRequestData(), "blueprint" );
                        bpel.setAttribute( "id", blueprint.getPrimaryID() );
                        // Adds one attribute per scope other than DYNAMIC, named by the scope's
                        // lower-case name. A negative revision is left out, so a revision of 7 is
                        // sent as "7" while -1 sends nothing for that scope.
                        for( ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values() ) {
                            if( !scope.equals( ClientBlueprintRequirementScope.DYNAMIC ) ) {
                                long version = blueprint.getServerRevisionForScope( scope );
                                if( version >= 0 ) {
                                    bpel.setAttribute( scope.name().toLowerCase(), String.valueOf(version) );
                                }
                            }
                        }
                    } finally {
                        bpi.endTransaction();
                    }
                }
                // One request covers every blueprint; a failure here is caught by the outer
                // handler and logged, and no blueprint is synced in this run.
                MaynstallActionResponse resp = req.execute();
                // Response elements keyed by ID. Each match is removed below, so what remains
                // afterwards are IDs the server returned without being asked.
                Map<String, Element> bpsInResponse = new TreeMap<String, Element>();
                for( Element blueprint : MaynstallElements.findChildren( resp.getResponseData(), "blueprint" ) ) {
                    bpsInResponse.put( blueprint.getAttribute( "id" ), blueprint );
                }
                for( LazyBlueprint bp : blueprints ) {
                    LazyBlueprintImpl bpi = (LazyBlueprintImpl)bp;
                    bpi.beginTransaction();
                    try {
                        Element bpinResponse = bpsInResponse.remove( bpi.getPrimaryID() );
                        // A blueprint missing from the reply is treated as state "unknown", which
                        // takes the non-orphaned path and is synced only if it has queued changes
                        // or is below the minimum compatibility version.
                        String state = "unknown";
                        if( bpinResponse == null ) {
                            LOGGER.log( Level.WARNING, "Expected to retrieve result for blueprint {0} but not returned by server", bpi.getPrimaryID() );
                        } else {
                            state = bpinResponse.getAttribute( "status" );
                        }
                        // An orphaned blueprint that is installed is kept and marked. One that is
                        // not installed is deleted locally, and its registry entry is reset to no
                        // folder, no profile and UNKNOWN install state; a failed save is only
                        // logged.
                        if( "orphaned".equals( state ) ) {
                            // we've been orphaned
                            if( bpi.isInstalled() ) {
                                bpi.markOrphanedFromServer();
                            } else {
                                // local deletion of the blueprint
                                ClientBlueprint cbp = bpi.lookupBlueprint();
                                ClientBlueprintServices.delete(cbp);

                                ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor( cbp );
                                entry.installationFolder = null;
                                entry.profileID = null;
                                entry.installed = ClientBlueprintRegistry.ClientBlueprintInstallState.UNKNOWN;
                                try {
                                    entry.save();
                                } catch( IOException ex ) {
                                    Logger.getLogger( ClientBlueprintServices.class.getName() ).log( Level.WARNING, "Unable to update registry with client blueprint uninstalled state", ex );
                                }
                            }
                        } else {
                            // A positive compareTo means the blueprint's compatibility version is
                            // older than 3.0.0; this flag is passed to syncNow.
                            boolean isBelowMinCompatVersion = MIN_COMPATIBILITY_VERSION.compareTo(bpi.getCompatibilityVersion()) > 0;
                            if( "needssync".equals( state ) || bpi.hasQueuedChanges() || isBelowMinCompatVersion ) {
                                try {
                                    // With a single-blueprint filter set, other blueprints needing
                                    // sync are skipped this run. Sync errors are logged per
                                    // blueprint, so one failure does not stop the rest.
                                    if( monitorSingleBlueprintWithID == null || monitorSingleBlueprintWithID.equals( bpi.getPrimaryID() ) ) {
                                        bpi.syncNow( isBelowMinCompatVersion );
                                    }
                                } catch( Exception ex ) {
                                    LOGGER.log( Level.WARNING, "Could not sync blueprint " + bp + " with server for user " + userID, ex );
                                }
                            } else {
                                // Up-to-date case: the transaction is ended before blueprint()
                                // loads the client blueprint. The compatibility check is then
                                // repeated on the loaded data, forcing a sync if it is now below
                                // 3.0.0.
                                bpi.endTransaction();
                                bpi.blueprint();
                                // re-check the compatibility version once the client blueprint is loaded
                                if( MIN_COMPATIBILITY_VERSION.compareTo(bpi.getCompatibilityVersion()) > 0 ) {
                                    bpi.syncNow(true);
                                }
                            }
                        }
                    } finally {
                        bpi.endTransaction();
                    }
                }
                
                // Leftover IDs are fetched with server-preferred freshness, honouring the
                // single-blueprint filter; each failure is logged and the loop continues.
                if( bpsInResponse.size() > 0 ) {
                    // we have leftovers from the server that we didn't ask for (presumably because we want these new blueprints)
                    for( String id : bpsInResponse.keySet() ) {
                        // get "orphaned" blueprints (ones we haven't asked for) via an internal lookup process
                        try {
                            if( monitorSingleBlueprintWithID == null || monitorSingleBlueprintWithID.equals( id ) ) {
                                ClientBlueprintServices.getBlueprint( id, ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor() );
                            }
                        } catch( Exception ex ) {
                            LOGGER.log( Level.WARNING, "Could not retrieve blueprint " + id + " from server for user " + userID, ex );
                        }
                    }
                }
            } catch( Exception ex ) {
                // Any other failure stops the remaining work of this run but still reaches the
                // finally block.
                LOGGER.log( Level.WARNING, "Could not retrieve blueprints from server for user " + userID, ex );
            } finally {
                // Runs after every run that got past the connection check, whether or not it
                // failed. Listeners hear that the sync is complete, then the job reschedules one
                // minute ahead unless stopped; a run ending at time T plans the next for T + 60000
                // ms.
                for( ILazyBlueprintsListener listener : getListeners() ) {
                    listener.lazyBlueprintsSyncComplete();
                }
                if( !done ) {
                    schedule( REFRESH_INTERVAL );
                    nextRefreshAt = System.currentTimeMillis() + REFRESH_INTERVAL;
                }
                smon.done();
            }
            return Status.OK_STATUS;
        }
    }
}
