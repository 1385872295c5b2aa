/*
 * A background system job that writes a lazy blueprint's pending changes to disk, batching changes
 * by running 5 seconds after it is scheduled. Every job scheduled but not yet run sits in a static
 * set, and a JVM shutdown hook runs each of them directly so pending changes are written on exit.
 * persistNow holds the blueprint's monitor, takes a profile lock on the install folder, and checks
 * that no other process shares it. It then saves a snapshot, marks the blueprint persisted and
 * notifies listeners. If the lock cannot be had, the in-memory changes are reverted to what is on
 * disk and an error dialog is shown. blockChanges and resumeChanges pause and resume persisting
 * from run.
 */
package com.privavik.pulse.client.contrib.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.OnlyLockResultLocalizer;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class LazyBlueprintPersistJob extends Job {
    
    /**
     * Delay in milliseconds, used both for normal scheduling and for retrying while persists are
     * blocked.
     */
    private static final int SCHEDULE_INTERVAL = 5000;

    protected LazyBlueprintImpl blueprint;

    /**
     * Makes schedule-then-add in scheduleIfNeeded atomic against the removal in run. Without it,
     * run could remove the job before it was added, leaving a finished job in scheduledJobs for
     * the shutdown hook.
     */
    private final Object scheduleMutex = new Object();
    
    /**
     * Volatile because blockChanges and resumeChanges are called from other threads than the job
     * thread that reads the flag.
     */
    private volatile boolean persistsLocked = false;
    
    /**
     * Guards against re-entry on the same thread, where the blueprint monitor alone would not
     * block; it is only read or written while holding that monitor.
     */
    private boolean persisting = false;
    
    /**
     * Guarded by its own monitor, since both job threads and the shutdown thread touch it.
     */
    static Set<LazyBlueprintPersistJob> scheduledJobs = new HashSet<LazyBlueprintPersistJob>();
    
    static {
        Runtime.getRuntime().addShutdownHook(new Thread(){
            public void run() {
                Set<LazyBlueprintPersistJob> toRunJobs;
                synchronized (scheduledJobs) {
                    // iterate a copy, since running a job removes it from the set
                    toRunJobs = new HashSet<LazyBlueprintPersistJob>(scheduledJobs);
                }                
                for (LazyBlueprintPersistJob toRun : toRunJobs) {
                    // Runs on the shutdown thread, outside the job manager; if persists are
                    // blocked at that moment, run only reschedules and nothing is written.
                    toRun.run(new NullProgressMonitor());
                }
            }
        });
    }
    
    public LazyBlueprintPersistJob(LazyBlueprintImpl blueprint) {
        super(blueprint.getPrimaryID() + "-persist");
        this.blueprint = blueprint;
        // Marks the job as a system job that the user did not start.
        setSystem(true);
        setUser(false);        
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // While blocked, the job retries later and stays in scheduledJobs, so shutdown still sees
        // it.
        if (persistsLocked) {
            schedule(SCHEDULE_INTERVAL);
            return Status.OK_STATUS;
        }
        synchronized (scheduleMutex) {
	        synchronized (scheduledJobs) {
	            // The job leaves the set before writing, so a change made during the write calls
	            // scheduleIfNeeded and adds it again.
	            scheduledJobs.remove(this);
	        }
        }
        persistNow();        
        return Status.OK_STATUS;
    }
    
    public void scheduleIfNeeded() {
        synchronized (scheduleMutex) {
            schedule(SCHEDULE_INTERVAL);
            synchronized (scheduledJobs) {
                // Adding the same job twice has no effect, because the set holds each job once.
                scheduledJobs.add(this);
            }
        }
    }
    
    public void persistNow() {
        // Serializes persists of one blueprint, so the job thread and the shutdown hook cannot
        // write at the same time; the second caller then finds no unpersisted changes.
        synchronized (blueprint) {
            if (persisting) {
                return;
            }
            
            persisting = true;
            try {
                // The finally block still clears persisting when this path returns early.
                if (!blueprint.hasUnpersistedChanges()) {
                    return;
                }
    
                Logger logger = Logger.getLogger(getClass().getName());
                try {
                    logger.log(Level.INFO,"Persisting changes to {0}",blueprint.getPrimaryID()); 
                    // Every path below ends the transaction: both lock-failure paths do it
                    // explicitly, and the save path does it in its finally block.
                    blueprint.beginTransaction();
                    File installFolder = blueprint.getInstallFolder();
                    ProfileLock lock = null;
                    if (installFolder != null) {
                        try {
                            lock = ProfileLock.getProfileLock(
                                installFolder,
                                2);
                            OnlyLockResult lockCheck = lock.verifyOnlyLock();
                            // Another holder was found, so the lock is released and the error
                            // dialog is sent to the UI thread asynchronously, leaving the job
                            // thread unblocked. The pending changes are then dropped by reverting
                            // to disk. This return skips the listener loop.
                            if (!lockCheck.isOK()) {
                                lock.release();
                                final String lockMsg = OnlyLockResultLocalizer.localize(lockCheck);
                                Display.getDefault().asyncExec(new Runnable(){
                                    public void run() {
                                        MessageDialog.openError(Display.getDefault().getActiveShell(), "Profile Changes Declined", "Changes can not be applied for " + blueprint.getBranding().getTitle() + " at this time; your recent changes have been reverted.  " + lockMsg + "  Please shut down other processes using this profile or perform the update from the other process.");
                                    }
                                });
                                blueprint.setPersistError(null);
                                blueprint.endTransaction();
                                blueprint.revertToOnDisk();
                                return;
                            }
                        } catch (LockFailedException e) {
                            Display.getDefault().asyncExec(new Runnable(){
                                public void run() {
                                    MessageDialog.openError(Display.getDefault().getActiveShell(), "Profile Changes Declined", "Changes can not be applied for " + blueprint.getBranding().getTitle() + " at this time.  Please shut down other processes using this profile or perform the update from the other process.  No lock could be obtained.");
                                }
                            });
                            blueprint.setPersistError(null);
                            blueprint.endTransaction();
                            blueprint.revertToOnDisk();
                            return;
                        }
                    }
                    try {
                        ClientBlueprintStorage.saveLatestSnapshot(blueprint);
                        blueprint.setPersistError(null);
                        try {
                            // The saved blueprint is read back so markPersisted can compare
                            // against what is actually on disk. If the read fails, markPersisted
                            // is simply skipped.
                            ClientBlueprint onDisk = ClientBlueprintServices.getLocalBlueprint(blueprint.getPrimaryID(), new NullProgressMonitor());
                            blueprint.markPersisted(onDisk);
                        } catch (CoreException e) {
                            // ignore
                        }
                    } finally {
                        // Runs even when saving throws IOException, so neither the transaction nor
                        // the profile lock is left open.
                        blueprint.endTransaction();
                        if (lock != null) {
                            lock.release();
                        }
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING,"Unable to persist changes for " + blueprint.getPrimaryID(),e);
                    // The failure is kept on the blueprint, and the listeners below still run, so
                    // they can see it.
                    blueprint.setPersistError(e);
                }
                // Listeners hear about both successful saves and IOException failures, but not the
                // no-change or lock-declined returns.
                for (ILazyBlueprintListener listener : blueprint.getAllListeners()) {
                    listener.lazyBlueprintStateChange(blueprint);
                }
            } finally {
                persisting = false;
            }
        }        
    }

    public void blockChanges() {
        // Only affects run; a direct call to persistNow still writes.
        persistsLocked = true;
    }
    
    public void resumeChanges() {
        persistsLocked = false;
    }

}
