// Stand-in for the Pulse client platform: the client's connection to the Pulse server (online state settable).
package com.privavik.pulse2.client.services;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.services.update.PulseUpdateServices;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PulseServices {

	private static final PulseServices INSTANCE = new PulseServices();

	private static volatile boolean initialized = false;

	private volatile boolean online = true;

	public static PulseServices getInstance() {
		return INSTANCE;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void initialize(IPulseInitializationCallback callback) {
		initialized = true;
		if (callback != null && callback.shouldValidateServerConnection()) {
			INSTANCE.revalidateServerConnection(callback);
		}
	}

	public boolean isOnline() {
		return online;
	}

	/** Seeding: whether the Pulse server can be reached. */
	public void setOnline(boolean online) {
		this.online = online;
	}

	/**
	 * Checks the connection again; when it is down, a V2 callback may present the communications wizard,
	 * and a connection the user reports as made there brings the client online.
	 */
	public boolean revalidateServerConnection(IPulseInitializationCallback callback) {
		if (online) {
			return true;
		}
		if (callback instanceof IPulseInitializationCallbackV2) {
			IPulseInitializationCallbackV2 v2 = (IPulseInitializationCallbackV2) callback;
			if (v2.preShowCommunicationsWizard()) {
				IStatus status = new Status(IStatus.WARNING, "com.privavik.pulse2.client.services",
						"The Pulse server cannot be reached.");
				IPulseInitializationCallbackV2.WizardResult result = v2.presentConnectionWizardToUser(status);
				Logger.getLogger(PulseServices.class.getName()).log(Level.INFO, "Communications wizard: {0}", result);
				if (result == IPulseInitializationCallbackV2.WizardResult.CONNECT_SUCCESS) {
					online = true;
				}
			}
		}
		return online;
	}

	public PulseUpdateServices getUpdateServicesForBlueprint(ClientBlueprint blueprint) {
		return new PulseUpdateServices(blueprint);
	}
}
