// Stand-in for the Pulse client platform: supplies the launcher's branding images for a property scope (none here).
package com.privavik.pulse2.client.launcher.ui.product;

import com.privavik.pulse2.model.properties.PropertyScope;

public class LauncherImageSupplier {

	public LauncherImageSupplier(PropertyScope scope) {
		// outside the client there are no branding images to supply
	}
}
