// Stand-in for the Pulse client platform: the connection callback that may present the communications wizard.
package com.privavik.pulse2.client.services;

import org.eclipse.core.runtime.IStatus;

public interface IPulseInitializationCallbackV2 extends IPulseInitializationCallback {

	enum WizardResult {
		CONNECT_SUCCESS, CONNECT_FAILURE, USER_CANCELLED
	}

	boolean shouldExitOnConnectionWizardCancellation();

	boolean shouldUseLastKnownGoodConnectionSettings();

	boolean preShowCommunicationsWizard();

	WizardResult presentConnectionWizardToUser(IStatus status);
}
