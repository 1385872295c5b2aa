/*
 * Declares a callback with one no-argument method, versionCalculated, for listeners.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

public interface IVersionLazyLoaderListener {

	void versionCalculated();

}
