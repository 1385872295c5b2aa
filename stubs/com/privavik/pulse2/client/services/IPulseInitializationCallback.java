// Stand-in for the Pulse client platform: the callback consulted while (re)connecting to the Pulse server.
package com.privavik.pulse2.client.services;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IPulseInitializationCallback {

	IProgressMonitor getMonitor();

	boolean isFallbackURLOK(URL url, IStatus status);

	@Deprecated
	boolean hasNewProxySettings(IStatus status);

	boolean shouldValidateServerConnection();

	IPulseClientWaitCallback getWaitCallback();
}
