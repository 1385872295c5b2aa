package com.privavik.pulse.client.contrib.ui.provisional.blueprint;

import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Handed to a {@link com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor}
 * by the client that knows its user.
 */
public interface IClientUserProvider {
	/**
	 * Turns a connected but unauthorized user into an online anonymous one.
	 * 
	 * @return whether the user is online now
	 */
	boolean convertToOnlineAnonymous(IProgressMonitor monitor) throws CoreException;

	/**
	 * The user this client knows, as the blueprints monitor gets it from the provider.
	 */
	ClientUser getClientUser();
}
