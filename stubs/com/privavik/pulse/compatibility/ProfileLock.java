// Stand-in for the Pulse client platform: lock on an installed profile (a java.nio file lock in its install folder).
package com.privavik.pulse.compatibility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

/**
 * Every holder (a running program of the profile, or the client changing it) takes a shared lock
 * on {@code <install folder>/.profile.lock}; holders within this JVM share one file lock and are counted.
 * {@link #verifyOnlyLock()} tells whether this holder is the only one.
 */
public class ProfileLock {
	static final String LOCK_FILE = ".profile.lock";

	private static final Map<String, Holder> HOLDERS = new HashMap<String, Holder>();

	private static class Holder {
		FileChannel channel;
		FileLock lock;
		int count;
	}

	private final File installFolder;
	private final String path;
	private boolean released;

	private ProfileLock(File installFolder, String path) {
		this.installFolder = installFolder;
		this.path = path;
	}

	/** Takes a shared lock, trying {@code attempts} times (a moment apart) while another process holds it exclusively. */
	public static ProfileLock getProfileLock(File installFolder, int attempts) throws LockFailedException {
		File file = new File(installFolder, LOCK_FILE);
		try {
			String path = file.getCanonicalPath();
			for (int i = 0; i < Math.max(1, attempts); i++) {
				synchronized (HOLDERS) {
					Holder holder = HOLDERS.get(path);
					if (holder != null) {
						holder.count++;
						return new ProfileLock(installFolder, path);
					}
					FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
					FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true);
					if (lock != null) {
						holder = new Holder();
						holder.channel = channel;
						holder.lock = lock;
						holder.count = 1;
						HOLDERS.put(path, holder);
						return new ProfileLock(installFolder, path);
					}
					channel.close();
				}
				Thread.sleep(200);
			}
		} catch (IOException e) {
			throw new LockFailedException("Could not lock " + file, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		throw new LockFailedException("The profile in " + installFolder + " is locked by another process", null);
	}

	/** Whether this is the only holder: no other holder in this JVM, and no other process holding the file lock. */
	public OnlyLockResult verifyOnlyLock() throws LockFailedException {
		synchronized (HOLDERS) {
			Holder holder = HOLDERS.get(path);
			if (released || holder == null) {
				throw new LockFailedException("The lock on " + installFolder + " was released", null);
			}
			if (holder.count > 1) {
				return new OnlyLockResult(installFolder, holder.count - 1);
			}
			try {
				holder.lock.release();
				FileLock exclusive = holder.channel.tryLock(0, Long.MAX_VALUE, false);
				if (exclusive != null) {
					exclusive.release();
				}
				holder.lock = holder.channel.lock(0, Long.MAX_VALUE, true);
				return new OnlyLockResult(installFolder, exclusive != null ? 0 : -1);
			} catch (IOException e) {
				throw new LockFailedException("Could not check the lock on " + installFolder, e);
			}
		}
	}

	public void release() {
		synchronized (HOLDERS) {
			if (released) {
				return;
			}
			released = true;
			Holder holder = HOLDERS.get(path);
			if (holder != null && --holder.count == 0) {
				HOLDERS.remove(path);
				try {
					holder.lock.release();
					holder.channel.close();
				} catch (IOException e) {
					// the lock goes with the channel
				}
			}
		}
	}
}
