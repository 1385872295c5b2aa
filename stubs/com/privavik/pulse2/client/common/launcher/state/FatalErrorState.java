// Stand-in for the Pulse client platform: the launcher flow ended in an error.
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;

import org.eclipse.core.runtime.IStatus;

public class FatalErrorState extends State {
	private final IStatus status;

	public FatalErrorState(IStatus status) {
		this.status = status;
	}

	public IStatus getStatus() {
		return status;
	}
}
