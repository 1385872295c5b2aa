/*
 * Declares a contributor, created from Eclipse extension declarations, that adds files to a
 * support bundle builder.
 */
package com.privavik.pulse.client.contrib.ui;

import java.io.IOException;

import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ISupportBundleContributor extends IExecutableExtension {
	/**
	 * Any I/O failure propagates to the caller as IOException.
	 */
	void addSupportFiles(ISupportBundleBuilder builder, IProgressMonitor monitor) throws IOException;
}
