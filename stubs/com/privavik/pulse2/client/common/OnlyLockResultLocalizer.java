// Stand-in for the Pulse client platform: user message for a refused profile lock.
package com.privavik.pulse2.client.common;

import com.privavik.pulse.compatibility.OnlyLockResult;

public class OnlyLockResultLocalizer {

	public static String localize(OnlyLockResult result) {
		if (result.isOK()) {
			return "The profile in " + result.getInstallFolder() + " is not in use.";
		}
		if (result.getOtherHolders() < 0) {
			return "The profile in " + result.getInstallFolder() + " is in use by another process.";
		}
		return "The profile in " + result.getInstallFolder() + " is in use by " + result.getOtherHolders()
				+ " other holder(s).";
	}
}
