/*
 * Builds a managed form around the example tab's form part and feeds it a lazy blueprint twice. It
 * checks that the form body still holds one child, then disposes the widgets and fires a version
 * event. The blueprint is raised to HIGH fidelity first, and the test waits until every
 * pending-change group is processed, so the input it sets is settled.
 */
package com.privavik.pulse.client.contrib.ui.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.contrib.ui.TestHost;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.PendingChanges;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext.BlueprintFidelity;
import com.privavik.pulse.client.contrib.ui.provisional.software.SoftwareVersionLazyLoader;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.Test;

public class ExampleTabTest {
	static {
		// Runs once, when the class is loaded, before any test method.
		TestHost.start();
	}

	/** A new input replaces the tab's contents; once closed, the tab no longer listens for versions. */
	@Test
	public void inputSetTwiceThenClosed() {
		Shell shell = new Shell(Display.getDefault());
		FormToolkit toolkit = new FormToolkit(shell.getDisplay());
		ManagedForm form = new ManagedForm(toolkit, toolkit.createScrolledForm(shell));
		ClientBlueprintTabFormPart part = new ExampleTab().createFormPart();
		form.addPart(part);
		// Contents are built in the form body before any input is set, so both setInput calls
		// below work on existing controls.
		part.createContents(form.getForm().getBody());
		ClientBlueprint blueprint = new ClientBlueprint("i10-tab", 1001);
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle("Tab");
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, branding);
		LazyBlueprint lazy = LazyBlueprint.goLazy(blueprint);
		lazy.getTransientContext().setFidelity(BlueprintFidelity.HIGH);
		PendingChanges pending = lazy.getTransientContext().getPendingChanges();
		// waitUntil answers false if the condition never holds, and assertTrue turns that into a
		// failure; allMatch over an empty group list is true, so a blueprint without groups passes
		// at once.
		assertTrue(TestHost.waitUntil(() -> pending.getGroups().stream()
				.allMatch(group -> pending.isGroupProcessed(group.getGroupID()))));

		form.setInput(lazy);
		// The same input is set a second time; one child in the body afterwards shows the tab
		// replaced its contents rather than adding to them.
		form.setInput(lazy);
		assertEquals(1, form.getForm().getBody().getChildren().length);

		shell.dispose();
		toolkit.dispose();
		// The event is fired only after the shell and toolkit are gone; any listener still
		// registered by the tab would be notified here.
		SoftwareVersionLazyLoader.getDefault().fireVersionCalculated(); // no disposed tab is told
	}
}
