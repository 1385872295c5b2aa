/*
 * Contributes a blueprint tab without a form part, used by the tests only to check which tabs are
 * kept and in what order.
 */
package com.privavik.pulse.client.contrib.ui;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;

/** A blueprint tab contributed by the tests. */
public class TestTab extends AbstractClientBlueprintTab {
	@Override
	public ClientBlueprintTabFormPart createFormPart() {
		return null;
	}
}
