/*
 * Tests the section parts that follow a blueprint in a managed form. RecordingPart logs each
 * refresh reason with its scope, so the first test can trace how fidelity holds back the content
 * and how requirement edits turn into refreshes. The second test checks that a FormTextSectionPart
 * renders its message on input and again on refresh. Each test gets a new shell, toolkit and
 * managed form, all disposed afterwards.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.contrib.ui.TestHost;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.widget.ReflectedLabel;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BlueprintAwareSectionPartTest {
	static {
		// start is empty; the call only forces TestHost's static initializer, which builds the
		// registry and starts the activator before any test runs.
		TestHost.start();
	}

	Shell shell;
	FormToolkit toolkit;
	ManagedForm form;

	@Before
	public void setUp() {
		shell = new Shell(Display.getDefault());
		toolkit = new FormToolkit(shell.getDisplay());
		form = new ManagedForm(toolkit, toolkit.createScrolledForm(shell));
	}

	@After
	public void tearDown() {
		shell.dispose();
		toolkit.dispose();
	}

	static class RecordingPart extends BlueprintAwareSectionPart {
		final List<String> refreshes = new ArrayList<String>();
		final Composite client;

		RecordingPart(Composite parent, FormToolkit toolkit) {
			super(parent, toolkit);
			// The part's own client goes in the contents parent and becomes the section client, so
			// a test can check that it is the top control.
			client = toolkit.createComposite(getContentsParent());
			getSection().setClient(client);
		}

		protected boolean isInterestingRequirement(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			// Only touchpoint data are of interest here, and the test only adds and removes such
			// data.
			return requirement instanceof ClientBlueprintTouchpointData;
		}

		protected void refresh(LazyBlueprint blueprint, RefreshTrigger reason, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			// The log entry is the reason plus its scope, as in "REQUIREMENT_ADDED PERSONAL"; a
			// null scope leaves just the reason, as in "INPUT_CHANGED".
			refreshes.add(reason + (scope != null ? " " + scope : ""));
		}
	}

	/**
	 * Builds touchpoint data that has only a key set.
	 */
	static ClientBlueprintTouchpointData data(String key) {
		ClientBlueprintTouchpointData data = new ClientBlueprintTouchpointData();
		data.setKey(key);
		return data;
	}

	@Test
	public void showsPreparingContentUntilFidelityAllowsThenRefreshesOnRequirementAdded() throws Exception {
		LazyBlueprint lazy = LazyBlueprint.goLazy(new ClientBlueprint("i9-section", 902));
		RecordingPart part = new RecordingPart(form.getForm().getBody(), toolkit);
		form.addPart(part);
		form.setInput(lazy);
		StackLayout stack = (StackLayout) part.getContentsParent().getLayout();

		// At a fresh blueprint's starting fidelity, the part shows a "Preparing content..." label
		// on top and makes no refresh call.
		part.refresh();
		assertEquals("Preparing content...",
				((ReflectedLabel) ((Composite) stack.topControl).getChildren()[0]).getText());
		assertTrue(part.refreshes.isEmpty());

		// Raising the fidelity to MEDIUM brings the part's client on top and gives one
		// INPUT_CHANGED with no scope.
		lazy.getTransientContext().setFidelity(TransientContext.BlueprintFidelity.MEDIUM);
		part.refresh();
		assertEquals(part.client, stack.topControl);
		assertEquals("[INPUT_CHANGED]", part.refreshes.toString());

		lazy.addRequirement(ClientBlueprintRequirementScope.PERSONAL, data("i9.added"));
		part.beginUpdate();
		// The add made between beginUpdate and endUpdate gets no REQUIREMENT_ADDED entry of its
		// own; the expected list ends in STRUCTURE_CHANGED after the removal instead.
		lazy.addRequirement(ClientBlueprintRequirementScope.PERSONAL, data("i9.while-updating"));
		part.endUpdate();
		// A new object with the same key is removed, and the REQUIREMENT_REMOVED entry shows it
		// was matched to the one added earlier.
		lazy.removeRequirement(ClientBlueprintRequirementScope.PERSONAL, data("i9.added"));
		part.refresh();
		assertEquals("[INPUT_CHANGED, REQUIREMENT_ADDED PERSONAL, REQUIREMENT_REMOVED PERSONAL, STRUCTURE_CHANGED]",
				part.refreshes.toString());
	}

	static String text(FormText formText) throws Exception {
		// FormText keeps its text in a private model, so reflection reads its accessible text
		// without markup: "First <a>link</a>" reads "First link".
		java.lang.reflect.Field model = FormText.class.getDeclaredField("model");
		model.setAccessible(true);
		Object m = model.get(formText);
		return (String) m.getClass().getMethod("getAccessibleText").invoke(m);
	}

	@Test
	public void formTextSectionShowsAndUpdatesItsMessageAtAnyFidelity() throws Exception {
		LazyBlueprint lazy = LazyBlueprint.goLazy(new ClientBlueprint("i9-formtext", 903));
		// A one-element array lets the anonymous part read a message that the test changes later.
		final String[] message = { "<form><p>First <a href=\"http://example.org\">link</a></p></form>" };
		FormTextSectionPart part = new FormTextSectionPart(form.getForm().getBody(), toolkit) {
			protected void initializeSection(SizzleSection s) {
				s.setText("i9 section");
				s.setDescription("About it");
			}

			protected String getMessage() {
				return message[0];
			}
		};
		form.addPart(part);
		form.setInput(lazy);
		// The message is already rendered on setInput, with no explicit refresh, and the form text
		// sits directly in the section client.
		assertTrue(text(part.formText).startsWith("First link"));
		assertEquals(part.formText.getParent(), part.getSection().getClient());

		message[0] = "<form><p>Second</p></form>";
		// After the message changes, refresh is what makes the new text appear.
		part.refresh();
		assertTrue(text(part.formText).startsWith("Second"));
	}
}
