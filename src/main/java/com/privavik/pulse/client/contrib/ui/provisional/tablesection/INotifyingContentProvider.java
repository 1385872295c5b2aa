/*
 * Structured content provider that also keeps IContentProviderListener instances, letting views
 * react when its elements change.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public interface INotifyingContentProvider extends IStructuredContentProvider {

	void addListener(IContentProviderListener contentProviderListener);

	void removeListener(IContentProviderListener contentProviderListener);

}
