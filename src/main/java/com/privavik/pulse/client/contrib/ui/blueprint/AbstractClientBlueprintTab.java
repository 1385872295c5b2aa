/*
 * Base for blueprint tabs contributed through an Eclipse extension; subclasses build the tab's
 * form part, while visibility and per-blueprint filtering default to showing the tab.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

public abstract class AbstractClientBlueprintTab implements IExecutableExtension {

    private String name;

	public abstract ClientBlueprintTabFormPart createFormPart();

	public final String getName() {
		return name;
	}

	public boolean isVisible() {
		return true;
	}

	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// Ignores propertyName and data; the name comes only from the element's name attribute.
		name = config.getAttribute("name"); //$NON-NLS-1$
	}

	/**
	 * @return true if requirement should be displayed in this tab
	 */
	public boolean shouldShowFor(LazyBlueprint blueprintObject) {
		return true;
	}	

}
