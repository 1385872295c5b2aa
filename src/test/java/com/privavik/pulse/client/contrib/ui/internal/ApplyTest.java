/*
 * Drives a lazy blueprint through apply(shell), installing, updating, refusing a locked profile,
 * uninstalling and deleting it. Dialogs that apply opens are answered from timers on the SWT event
 * loop. Each blueprint is stored as a local blueprint of a user and requires org.i8.app from an
 * in-memory update site named after its ID. onDialog arms a 50 ms poll that finds the first
 * visible shell whose data is a window of the asked kind and runs an action on it. applyAndFinish
 * uses it to press Finish, then waits until the wizard is closed, the on-disk installed timestamp
 * has moved and the blueprint is no longer busy. The per-test shell is disposed after each test,
 * which ends any poll still pending.
 */
package com.privavik.pulse.client.contrib.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.contrib.ui.TestHost;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse.client.contrib.ui.blueprint.PendingChanges;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry.ClientBlueprintInstallState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup.GroupState;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UpdateSiteServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

public class ApplyTest {
	static {
		TestHost.start();
		// the host's branding images, which the launcher dialog shows
		for (int size : new int[] { 16, 32 }) {
			ImageLoader loader = new ImageLoader();
			// One 24-bit image per size is encoded as PNG into memory and stored as a binary
			// property whose key ends in the size, 16 or 32.
			loader.data = new ImageData[] { new ImageData(size, size, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			loader.save(png, SWT.IMAGE_PNG);
			PropertyServices.setBinaryProperty("com.privavik.pulse.client.image.pulse.branding." + size, png.toByteArray());
		}
	}

	private final Display display = Display.getDefault();
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own parent shell,
	 * used by apply and by onDialog's polls.
	 */
	private final Shell shell = new Shell(display);

	/**
	 * Builds a p2 installable unit whose one provided capability is its own ID and version in the
	 * IU namespace, so a requirement by IU name can match it.
	 */
	static IInstallableUnit iu(String id, String version) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create(version));
		description.addProvidedCapabilities(Arrays.asList(MetadataFactory.createProvidedCapability(
				IInstallableUnit.NAMESPACE_IU_ID, id, Version.create(version))));
		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * Requirement on an IU by name in the IU namespace, with VersionRange.emptyRange as its range
	 * and the site the unit comes from.
	 */
	static ClientBlueprintRequiredCapability capability(String name, URI site) {
		ClientBlueprintRequiredCapability capability = new ClientBlueprintRequiredCapability();
		capability.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
		capability.setName(name);
		capability.setOmniRange(VersionRange.emptyRange);
		capability.setUpdateSiteURI(site);
		return capability;
	}

	/** A local blueprint of the user that requires org.i8.app from its own update site (which also has org.i8.extra). */
	static LazyBlueprint newBlueprint(String id, int userID) throws Exception {
		// The memory: URI is distinct per blueprint ID, so tests don't share a site; it offers
		// org.i8.app 1.0.0 and org.i8.extra 2.0.0, though only the app is required here.
		URI site = URI.create("memory:/" + id);
		UpdateSiteServices.getInstance().register(site, Arrays.asList(iu("org.i8.app", "1.0.0"), iu("org.i8.extra", "2.0.0")));
		ClientBlueprint blueprint = new ClientBlueprint(id, userID);
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle("Title of " + id);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, branding);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, capability("org.i8.app", site));
		// goLazy wraps what addLocalBlueprint returns, so the lazy blueprint starts from the
		// stored copy.
		return LazyBlueprint.goLazy(ClientBlueprintServices.addLocalBlueprint(blueprint));
	}

	@After
	public void disposeShell() {
		shell.dispose(); // stops this test's dialog watchers
	}

	/** Runs the action on the first dialog of that kind to open, from the event loop (which runs while dialogs block). */
	<T extends Window> AtomicReference<T> onDialog(Class<T> kind, Consumer<T> action) {
		// Stays null if no matching dialog opens before the deadline; callers use that to assert a
		// dialog never appeared.
		AtomicReference<T> seen = new AtomicReference<T>();
		// Deadline 10000 ms from now; polls stop once it has passed.
		long end = System.currentTimeMillis() + 10000;
		// The runnable re-arms itself through this every 50 ms until a match, the deadline, or
		// disposal of the test shell.
		display.timerExec(50, new Runnable() {
			public void run() {
				// A disposed test shell yields an empty array, so a poll left over from an earlier
				// test matches nothing.
				for (Shell open : shell.isDisposed() ? new Shell[0] : display.getShells()) {
					// A JFace window stores itself as its shell's data, so getData identifies the
					// dialog; the visibility check skips a shell that exists but is not yet open.
					if (kind.isInstance(open.getData()) && open.isVisible()) {
						seen.set(kind.cast(open.getData()));
						// The action runs on the first match, and returning without re-arming ends
						// the poll.
						action.accept(seen.get());
						return;
					}
				}
				if (System.currentTimeMillis() < end && !shell.isDisposed()) {
					display.timerExec(50, this);
				}
			}
		});
		return seen;
	}

	/**
	 * Depth-first search of the control tree for a button with exactly this text, mnemonic
	 * ampersand included (for example "&Finish"); null if none is found.
	 */
	static Button button(Control control, String text) {
		if (control instanceof Button && text.equals(((Button) control).getText())) {
			return (Button) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Button found = button(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** apply(shell), then Finish in the wizard as a user would; answers whether the blueprint was busy meanwhile. */
	boolean applyAndFinish(LazyBlueprint lazy) {
		// A one-element array lets the dialog callback store a value that this method returns
		// after the callback has run.
		boolean[] busy = new boolean[1];
		AtomicReference<DynamicWizardDialog> wizard = onDialog(DynamicWizardDialog.class, dialog -> {
			// Sampled while the wizard is open, that is during apply and before Finish is pressed.
			busy[0] = lazy.getTransientContext().isBusy();
			// A Selection event sent to the Finish button acts as the user's click.
			button(dialog.getShell(), "&Finish").notifyListeners(SWT.Selection, null);
		});
		// Taken before apply, so the wait below can detect the new install by a changed timestamp.
		long installed = installedTimestamp(lazy);
		lazy.apply(shell);
		// Done when the wizard was seen and its shell is gone (a closed JFace window answers null
		// from getShell), the installed timestamp differs and the blueprint is no longer busy.
		assertTrue(TestHost.waitUntil(() -> wizard.get() != null && wizard.get().getShell() == null
				&& installedTimestamp(lazy) != installed && !lazy.getTransientContext().isBusy()));
		return busy[0];
	}

	static long installedTimestamp(LazyBlueprint lazy) {
		return ClientBlueprintStorage.getOnDiskInstalledTimestamp(lazy.getPrimaryID());
	}

	static Set<String> ius(LazyBlueprint lazy) {
		// Lists every IU in the blueprint's profile as id_version, for example org.i8.app_1.0.0;
		// it needs a profile to exist.
		return lazy.getProfileIfAvailable().query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet().stream()
				.map(iu -> iu.getId() + "_" + iu.getVersion()).collect(Collectors.toSet());
	}

	static ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry(LazyBlueprint lazy) {
		// Looked up afresh on each call, so each assertion sees the registry's current entry.
		return ClientBlueprintRegistry.loadEntryFor(lazy.lookupBlueprint());
	}

	@Test
	public void applyInstallsANewBlueprintAndUninstallUndoesIt() throws Exception {
		LazyBlueprint lazy = newBlueprint("i8-new", 800);
		assertFalse(lazy.isInstalled());
		assertNull(lazy.getProfileIfAvailable());

		// The message is reported if the blueprint was not busy when the wizard opened.
		assertTrue("busy while the wizard is open", applyAndFinish(lazy));

		assertTrue(lazy.isInstalled());
		// org.i8.extra sits on the same site but is not required, so the profile holds only the
		// app.
		assertEquals(Set.of("org.i8.app_1.0.0"), ius(lazy));
		File folder = lazy.getInstallFolder();
		assertTrue(new File(folder, "configuration/config.ini").isFile());
		assertEquals(ClientBlueprintInstallState.INSTALLED, entry(lazy).installed);
		assertEquals(folder.getAbsoluteFile(), entry(lazy).installationFolder.getAbsoluteFile());
		assertEquals(lazy.getProfileIfAvailable().getProfileId(), entry(lazy).profileID);
		assertNotNull(lazy.getInstalledMeta());

		// After uninstall the folder, profile and installed meta are gone, while the registry
		// keeps an entry marked UNINSTALLED.
		lazy.uninstall(true, new NullProgressMonitor());
		assertFalse(lazy.isInstalled());
		assertNull(lazy.getInstallFolder());
		assertNull(lazy.getProfileIfAvailable());
		assertNull(lazy.getInstalledMeta());
		assertEquals(ClientBlueprintInstallState.UNINSTALLED, entry(lazy).installed);
	}

	@Test
	public void aProfileLockedElsewhereAbortsTheChangesAndDeleteResetsTheEntry() throws Exception {
		LazyBlueprint lazy = newBlueprint("i8-locked", 801);
		applyAndFinish(lazy);
		long installed = installedTimestamp(lazy);

		// A lock on the install folder, held from here while apply runs and released in finally,
		// so a failed wait doesn't leave the folder locked for other tests.
		ProfileLock other = ProfileLock.getProfileLock(lazy.getInstallFolder(), 1);
		// If a wizard opened it would be closed and recorded; the test expects none.
		AtomicReference<DynamicWizardDialog> wizard = onDialog(DynamicWizardDialog.class, dialog -> dialog.close());
		String[] title = new String[1];
		// The title is read before close, because the dialog's shell is gone afterwards.
		AtomicReference<MessageDialog> error = onDialog(MessageDialog.class, dialog -> {
			title[0] = dialog.getShell().getText();
			dialog.close();
		});
		try {
			lazy.apply(shell);
			assertTrue(TestHost.waitUntil(() -> error.get() != null && error.get().getShell() == null));
		} finally {
			other.release();
		}
		assertEquals("Profile Changes Aborted", title[0]);
		assertNull("no wizard", wizard.get());
		// An unchanged timestamp and IU set show the aborted apply left the installation as it
		// was.
		assertEquals(installed, installedTimestamp(lazy));
		assertEquals(Set.of("org.i8.app_1.0.0"), ius(lazy));

		// Unlike uninstall, delete leaves the registry entry UNKNOWN with no profile ID.
		lazy.delete(true, new NullProgressMonitor());
		assertFalse(lazy.isInstalled());
		assertEquals(ClientBlueprintInstallState.UNKNOWN, entry(lazy).installed);
		assertNull(entry(lazy).profileID);
	}

	@Test
	public void applyingAcceptedManagedChangesUpdatesTheInstalledProfile() throws Exception {
		LazyBlueprint lazy = newBlueprint("i8-update", 802);
		applyAndFinish(lazy);
		File folder = lazy.getInstallFolder();

		// The personal requirement names the same in-memory site the blueprint was installed from.
		lazy.addRequirement(ClientBlueprintRequirementScope.PERSONAL,
				capability("org.i8.extra", URI.create("memory:/i8-update")));
		// Recomputes the pending changes so the new requirement shows in the managed-changes
		// group; the test waits until that group is processed and selected before applying.
		lazy.getTransientContext().resetPendingChanges(false, false);
		PendingChanges pending = lazy.getTransientContext().getPendingChanges();
		assertTrue(TestHost.waitUntil(() -> pending.isGroupProcessed(PendingChanges.MANAGED_CHANGES_ID)));
		assertEquals(GroupState.SELECTED, pending.getGroup(PendingChanges.MANAGED_CHANGES_ID).getState());

		applyAndFinish(lazy);

		assertEquals(Set.of("org.i8.app_1.0.0", "org.i8.extra_2.0.0"), ius(lazy));
		// The update goes into the existing install folder.
		assertEquals(folder, lazy.getInstallFolder());
		// The installed meta carries as many merged requirements as the live blueprint, so the
		// update stored the requirement set that includes org.i8.extra.
		assertEquals(lazy.getMergedRequirements().size(), lazy.getInstalledMeta().getMergedRequirements(false).size());
	}

	/**
	 * Title of the first branding in the meta's PERSONAL scope, or null if there is none.
	 */
	static String personalTitle(IClientBlueprintMeta meta) {
		for (ClientBlueprintRequirement requirement : meta.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL)) {
			if (requirement instanceof ClientBlueprintBranding) {
				return ((ClientBlueprintBranding) requirement).getTitle();
			}
		}
		return null;
	}

	@Test
	public void aTitleChangedByTheInstallationIsTakenOverIntoPersonal() throws Exception {
		LazyBlueprintImpl lazy = (LazyBlueprintImpl) newBlueprint("i8b-title", 810);
		int[] structural = new int[1];
		// Counts structural changes; the test waits for the first one before checking titles.
		lazy.addListener(new LazyBlueprintsAdapter() {
			public void lazyBlueprintStructuralChange(LazyBlueprint blueprint) {
				structural[0]++;
			}
		});
		lazy.getDirectLaunchTransition(LauncherFlowFactory.initialize(new HashMap<String, String>(), lazy.getPropertyScope()));

		// what the launcher leaves: the installed snapshot carries another uncustomized title
		ClientBlueprint installed = ClientBlueprintServices.getLocalBlueprint("i8b-title", null);
		ClientBlueprintBranding renamed = new ClientBlueprintBranding();
		renamed.setTitle("Renamed i8b");
		installed.addRequirement(ClientBlueprintRequirementScope.BASE, renamed);
		// The snapshot with an extra BASE branding titled Renamed i8b is installed, and the
		// blueprint is then told that installation completed with the stored local blueprint.
		TestHost.install(installed);
		lazy.installationComplete(ClientBlueprintServices.getLocalBlueprint("i8b-title", null));

		assertTrue(TestHost.waitUntil(() -> structural[0] > 0));
		// The installed title is taken into PERSONAL, in memory and in the latest snapshot, while
		// the stored BASE branding keeps its first title.
		assertEquals("Renamed i8b", personalTitle(lazy));
		assertEquals("Renamed i8b", lazy.getBranding().getTitle());
		assertEquals("Renamed i8b", personalTitle(ClientBlueprintStorage.readLatestSnapshot("i8b-title")));
		assertEquals("Title of i8b-title", ClientBlueprintStorage.readLatestSnapshot("i8b-title")
				.getRequirementsByScope(ClientBlueprintRequirementScope.BASE).stream()
				.filter(r -> r instanceof ClientBlueprintBranding).map(r -> ((ClientBlueprintBranding) r).getTitle())
				.findFirst().get());
	}
}
