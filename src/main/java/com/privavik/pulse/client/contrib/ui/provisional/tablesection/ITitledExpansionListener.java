/*
 * Callback receiving the titled viewer whose expansion state has changed.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

public interface ITitledExpansionListener {

	void titledViewerExpansionChanged(TitledViewer viewer);

}
