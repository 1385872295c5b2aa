package com.privavik.pulse.client.contrib.ui;

import com.privavik.pulse.client.contrib.ui.example.ExampleHost;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.swt.widgets.Display;

/**
 * Does for the tests what the Eclipse platform does for the plug-in: a stand-in
 * folder of their own, an extension registry holding plugin.xml and the
 * tests' contributions (TestTopic, TestTab), and the plug-in's Activator
 * started through the host's part.
 */
public final class TestHost {
	/**
	 * test.topic is given twice, with weights 1 and 5, and tabs "light" and "heavy" share position
	 * 1; the tests expect the heavier of each to be kept. test.managed has no weight.
	 */
	private static final String CONTRIBUTIONS = "<?xml version=\"1.0\"?><plugin>"
			+ "<extension point=\"com.privavik.pulse.client.contrib.ui.collaborationTopic\">"
			+ "<topic class=\"com.privavik.pulse.client.contrib.ui.TestTopic\" id=\"test.topic\" isManaged=\"false\" weight=\"1\"/>"
			+ "<topic class=\"com.privavik.pulse.client.contrib.ui.TestTopic\" id=\"test.topic\" isManaged=\"false\" weight=\"5\"/>"
			+ "<topic class=\"com.privavik.pulse.client.contrib.ui.TestTopic\" id=\"test.failing\" isManaged=\"false\" weight=\"1\"/>"
			+ "<topic class=\"com.privavik.pulse.client.contrib.ui.TestTopic\" id=\"test.managed\" isManaged=\"true\"/>"
			+ "</extension>"
			+ "<extension point=\"com.privavik.pulse.client.contrib.ui.blueprintTab\">"
			+ "<tab class=\"com.privavik.pulse.client.contrib.ui.TestTab\" name=\"light\" position=\"1\" weight=\"1\"/>"
			+ "<tab class=\"com.privavik.pulse.client.contrib.ui.TestTab\" name=\"heavy\" position=\"1\" weight=\"2\"/>"
			+ "<tab class=\"com.privavik.pulse.client.contrib.ui.TestTab\" name=\"first\" position=\"0\" weight=\"1\"/>"
			+ "</extension></plugin>";

	static {
		// This runs once per JVM, on the first use of TestHost. Any failure is rethrown, which
		// makes class initialization fail for every test that uses the host.
		try {
			File dir = Files.createTempDirectory("pulse-stubs").toFile();
			// The folder property is set before the registry and Activator start, and install
			// reads its folders from it.
			System.setProperty("pulse.stubs.dir", dir.getPath());
			ExampleHost.createRegistry("tests", CONTRIBUTIONS);
			ExampleHost.startActivator();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private TestHost() {
	}

	/**
	 * Installs the blueprint by hand, as the launcher leaves it: a profile with
	 * the IUs, the install folder with configuration/config.ini, the registry
	 * entry and the installed snapshot.
	 */
	public static void install(ClientBlueprint blueprint, IInstallableUnit... ius) throws Exception {
		// The profile ID is "profile-" followed by the blueprint's primary ID.
		String profileID = "profile-" + blueprint.getPrimaryID();
		File folder = new File(System.getProperty("pulse.stubs.dir"), "installs/" + profileID);
		new File(folder, "configuration").mkdirs();
		// Creates an empty config.ini; an existing file is left untouched.
		new File(folder, "configuration/config.ini").createNewFile();
		IProfileRegistry registry = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
		// The cast to the internal Profile is what allows IUs to be added directly.
		Profile profile = (Profile) registry.addProfile(profileID,
				Collections.singletonMap(IProfile.PROP_INSTALL_FOLDER, folder.getPath()));
		for (IInstallableUnit iu : ius) {
			profile.addInstallableUnit(iu);
		}
		// The registry entry points at the folder and profile just made and marks the blueprint
		// INSTALLED.
		ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(blueprint);
		entry.installationFolder = folder;
		entry.profileID = profileID;
		entry.installed = ClientBlueprintRegistry.ClientBlueprintInstallState.INSTALLED;
		entry.save();
		ClientBlueprintStorage.saveInstalledSnapshot(blueprint);
	}

	/** Makes sure the host is set up. */
	public static void start() {
	}

	/**
	 * Waits up to ten seconds for the condition (jobs of the plug-in run in the
	 * background), running the events of this thread's display, if any.
	 */
	public static boolean waitUntil(BooleanSupplier condition) {
		// The deadline is 10000 ms from now.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Off the UI thread there is no current display. Without pending events, a 20 ms sleep
			// keeps the loop from spinning.
			Display display = Display.getCurrent();
			if (display == null || !display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt ends the wait as if the condition never held.
					return false;
				}
			}
		}
		return true;
	}
}
