/*
 * Declares a callback with one no-argument method, refreshSoftwareUpdate.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

public interface IUpdateSoftwareListener {
	public void refreshSoftwareUpdate();
}
