/*
 * Describes an available software update: its identity, installable units, latest version and
 * image, plus two operations on a PulseUpdateRequest, one applying the update and one setting
 * whether it is retained.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.services.update.PulseUpdateRequest;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.swt.graphics.Image;

public abstract class AvailableSoftwareUpdate {

	public abstract String getID();
	public abstract String getName();
	public abstract IInstallableUnit[] getIUs();
	public abstract Version getLatestVersion();
	public abstract Image getImage();

	public abstract void update( PulseUpdateRequest request );
	public abstract void retain( PulseUpdateRequest request, boolean retain );
	
}
