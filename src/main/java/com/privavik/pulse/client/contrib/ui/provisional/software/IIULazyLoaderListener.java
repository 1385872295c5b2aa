/*
 * Declares a single no-argument callback method that implementers must provide.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

public interface IIULazyLoaderListener {

	public void iuLoaded();
	
}
