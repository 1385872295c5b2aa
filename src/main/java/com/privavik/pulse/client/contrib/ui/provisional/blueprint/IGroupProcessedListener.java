package com.privavik.pulse.client.contrib.ui.provisional.blueprint;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

/**
 * Told when the pending changes of a blueprint are done calculating one group.
 */
public interface IGroupProcessedListener {
	/**
	 * Names the group that is done; other groups of the blueprint may still be calculating.
	 */
	void groupProcessed(LazyBlueprint blueprint, String groupID);
}
