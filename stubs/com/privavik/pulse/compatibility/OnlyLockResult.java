// Stand-in for the Pulse client platform: answer of ProfileLock.verifyOnlyLock.
package com.privavik.pulse.compatibility;

import java.io.File;

public class OnlyLockResult {
	private final File installFolder;
	private final int otherHolders;

	OnlyLockResult(File installFolder, int otherHolders) {
		this.installFolder = installFolder;
		this.otherHolders = otherHolders;
	}

	/** True when no other holder (in this or another process) has the profile locked. */
	public boolean isOK() {
		return otherHolders == 0;
	}

	public File getInstallFolder() {
		return installFolder;
	}

	/** Other holders of the lock; -1 when held by another process (count unknown). */
	public int getOtherHolders() {
		return otherHolders;
	}
}
