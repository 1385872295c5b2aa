/*
 * Callback through which a notifying content provider reports changed content for a viewer.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.jface.viewers.Viewer;

public interface IContentProviderListener {

	void contentChanged(INotifyingContentProvider provider, Viewer viewer);

}
