/*
 * Checks how SoftwareUpdatesService turns installed p2 IUs and update-site contents into
 * AvailableSoftwareUpdate entries. Tests register IUs at an update-site URI, add a catalog when
 * catalog software is involved, build a blueprint requiring catalog software or an IU capability,
 * install older IUs through TestHost.install, and ask for updates directly or through
 * PendingChanges at HIGH fidelity. The cases are a newer catalog version and its plan operand,
 * software found without an update descriptor, two entries merged by a shared update group, only
 * group IUs counted outside the catalog, and a blueprint that is not installed.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.contrib.ui.TestHost;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext.BlueprintFidelity;
import com.privavik.pulse.client.contrib.ui.internal.AvailableCatalogSoftwareUpdate;
import com.privavik.pulse.client.contrib.ui.internal.AvailableIUSoftwareUpdate;
import com.privavik.pulse.client.contrib.ui.internal.AvailableUpdateGroupSoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem.ItemState;
import com.privavik.pulse2.common.ui.UpdateSiteServices;

import java.net.URI;
import java.util.Arrays;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.Test;

public class SoftwareUpdatesServiceTest {
	static {
		TestHost.start();
	}

	/** A group IU (or a plain one) that declares itself an update of older versions. */
	static IInstallableUnit iu(String id, String version, boolean group, String... property) {
		// An optional property is given by key only, and its value is always "true".
		InstallableUnitDescription d = description(id, version, group);
		if (property.length > 0) {
			d.setProperty(property[0], "true");
		}
		// The descriptor spans from the empty version, inclusive, up to this IU's own version,
		// exclusive; for 1.1.0 that is [0.0.0, 1.1.0), which includes the installed 1.0.0.
		d.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id, new VersionRange(Version.emptyVersion, true,
				d.getVersion(), false), IUpdateDescriptor.NORMAL, null));
		return MetadataFactory.createInstallableUnit(d);
	}

	/** An IU that does not say what it updates. */
	static InstallableUnitDescription description(String id, String version, boolean group) {
		InstallableUnitDescription d = new InstallableUnitDescription();
		Version v = Version.create(version);
		d.setId(id);
		d.setVersion(v);
		// The IU provides its own ID and version in the IU-ID namespace, the name that software()
		// requires.
		d.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, v) });
		if (group) {
			// Marks the IU as a p2 group IU.
			d.setProperty("org.eclipse.equinox.p2.type.group", "true");
		}
		return d;
	}

	static ClientCatalogSoftware software(ClientCatalog catalog, int id, String iu, URI site) {
		// The display name "Software <id>" is what the update's getName returns in the catalog
		// tests.
		ClientCatalogSoftware software = new ClientCatalogSoftware(id, "i6." + id, "Software " + id);
		software.getRequiredCapabilities().add(new ClientCatalogSoftwareRequiredCapability(IInstallableUnit.NAMESPACE_IU_ID, iu));
		software.getUpdateSiteURIs().add(site);
		catalog.addSoftware(software);
		return software;
	}

	static ClientBlueprintRequiredSoftware requires(int catalogSoftwareID) {
		ClientBlueprintRequiredSoftware required = new ClientBlueprintRequiredSoftware();
		required.setCatalogSoftwareID(catalogSoftwareID);
		return required;
	}

	/**
	 * Calls the service directly on a fresh lazy blueprint, without going through PendingChanges.
	 */
	static Set<AvailableSoftwareUpdate> updates(ClientBlueprint blueprint) throws Exception {
		return SoftwareUpdatesService.getSoftwareUpdates(LazyBlueprint.goLazy(blueprint), false, new NullProgressMonitor());
	}

	@Test
	public void installedCatalogSoftwareWithNewerVersionIsListedAsUpdate() throws Exception {
		URI site = URI.create("http://updates.i6.test/job");
		IInstallableUnit old = iu("i6.job.app", "1.0.0", true);
		IInstallableUnit newer = iu("i6.job.app", "1.1.0", true);
		UpdateSiteServices.getInstance().register(site, Arrays.asList(old, newer));
		ClientCatalog catalog = new ClientCatalog(601);
		software(catalog, 601, "i6.job.app", site);
		ClientCatalogServices.registerCatalog(catalog);
		ClientBlueprint blueprint = new ClientBlueprint("i6-job", 600);
		blueprint.setCatalogUID(601);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, requires(601));
		// Only 1.0.0 is installed; 1.1.0 exists only on the update site.
		TestHost.install(blueprint, old);

		LazyBlueprint lazy = LazyBlueprint.goLazy(blueprint);
		// HIGH fidelity is used here because the software-updates group is the one awaited below.
		lazy.getTransientContext().setFidelity(BlueprintFidelity.HIGH);
		PendingChanges pending = lazy.getTransientContext().getPendingChanges();
		assertTrue(TestHost.waitUntil(() -> pending.isGroupProcessed(SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID)));

		ClientBlueprintSelectableGroup group = pending.getGroup(SoftwareUpdatesService.SOFTWARE_UPDATES_GROUP_ID);
		assertEquals(1, group.getItems().size());
		ClientBlueprintSelectableItem item = group.getItems().iterator().next();
		AvailableSoftwareUpdate update = (AvailableSoftwareUpdate) item.getData();
		assertTrue(update instanceof AvailableCatalogSoftwareUpdate);
		assertEquals("Software 601", update.getName());
		assertEquals(Version.create("1.1.0"), update.getLatestVersion());

		// choosing the update puts it into the request that the plan is calculated from
		item.setState(ItemState.SELECTED);
		// The plan has one operand, replacing the installed 1.0.0 with 1.1.0.
		Operand[] operands = pending.createUpdatePlan(false, new NullProgressMonitor()).getOperands();
		assertEquals(1, operands.length);
		assertEquals(old, ((InstallableUnitOperand) operands[0]).first());
		assertEquals(newer, ((InstallableUnitOperand) operands[0]).second());
	}

	@Test
	public void catalogSoftwareWithoutUpdateDescriptorIsFoundByItsInstalledCapabilities() throws Exception {
		URI site = URI.create("http://updates.i6.test/plain");
		// Built straight from the description, so neither IU carries an update descriptor.
		IInstallableUnit old = MetadataFactory.createInstallableUnit(description("i6.map", "3.0.0", true));
		IInstallableUnit newer = MetadataFactory.createInstallableUnit(description("i6.map", "3.1.0", true));
		UpdateSiteServices.getInstance().register(site, Arrays.asList(old, newer));
		ClientCatalog catalog = new ClientCatalog(641);
		software(catalog, 641, "i6.map", site);
		ClientCatalogServices.registerCatalog(catalog);
		ClientBlueprint blueprint = new ClientBlueprint("i6-plain", 640);
		blueprint.setCatalogUID(641);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, requires(641));
		TestHost.install(blueprint, old);

		Set<AvailableSoftwareUpdate> updates = updates(blueprint);

		assertEquals(1, updates.size());
		AvailableCatalogSoftwareUpdate update = (AvailableCatalogSoftwareUpdate) updates.iterator().next();
		assertEquals("Software 641", update.getName());
		// 3.1.0 is still found, matched through the capability of the installed 3.0.0.
		assertEquals(Version.create("3.1.0"), update.getLatestVersion());
	}

	@Test
	public void softwareSharingAnUpdateGroupBecomesOneUpdate() throws Exception {
		URI site = URI.create("http://updates.i6.test/group");
		IInstallableUnit a = iu("i6.grp.a", "1.0.0", true);
		IInstallableUnit b = iu("i6.grp.b", "2.0.0", true);
		UpdateSiteServices.getInstance().register(site, Arrays.asList(a, b, iu("i6.grp.a", "1.1.0", true),
				iu("i6.grp.b", "2.5.0", true)));
		ClientCatalog catalog = new ClientCatalog(611);
		// Both catalog entries name the update group i6-tools.
		software(catalog, 611, "i6.grp.a", site).setUpdateGroup("i6-tools");
		software(catalog, 612, "i6.grp.b", site).setUpdateGroup("i6-tools");
		ClientCatalogServices.registerCatalog(catalog);
		ClientBlueprint blueprint = new ClientBlueprint("i6-group", 610);
		blueprint.setCatalogUID(611);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, requires(611));
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, requires(612));
		TestHost.install(blueprint, a, b);

		Set<AvailableSoftwareUpdate> updates = updates(blueprint);

		// Two catalog updates become one grouped entry; its latest version is the higher of 1.1.0
		// and 2.5.0, and its name is the group name in angle brackets.
		assertEquals(1, updates.size());
		AvailableUpdateGroupSoftwareUpdate update = (AvailableUpdateGroupSoftwareUpdate) updates.iterator().next();
		assertEquals(2, update.getGroupedUpdates().size());
		assertEquals(2, update.getIUs().length);
		assertEquals(Version.create("2.5.0"), update.getLatestVersion());
		assertEquals("<i6-tools>", update.getName());
	}

	@Test
	public void onlyGroupIUsOutsideTheCatalogBecomeIUUpdates() throws Exception {
		URI site = URI.create("http://updates.i6.test/ius");
		IInstallableUnit tool = iu("i6.iu.tool", "1.0.0", true);
		// lib is not a group IU; root is one, but its newer version is marked with the type.root
		// property.
		IInstallableUnit lib = iu("i6.iu.lib", "1.0.0", false);
		IInstallableUnit root = iu("i6.iu.root", "1.0.0", true);
		UpdateSiteServices.getInstance().register(site, Arrays.asList(iu("i6.iu.tool", "1.2.0", true),
				iu("i6.iu.lib", "1.2.0", false), iu("i6.iu.root", "1.2.0", true, "org.eclipse.equinox.p2.type.root")));
		ClientBlueprint blueprint = new ClientBlueprint("i6-ius", 620);
		ClientBlueprintRequiredCapability capability = new ClientBlueprintRequiredCapability();
		capability.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
		capability.setName("i6.iu.tool");
		capability.setUpdateSiteURI(site);
		// The requirement is an IU capability with its own site, not catalog software.
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, capability);
		TestHost.install(blueprint, tool, lib, root);

		Set<AvailableSoftwareUpdate> updates = updates(blueprint);

		// Only the tool is reported: lib lacks the group property, and root's newer version
		// carries type.root. The update ID is the IU ID with an "iu-" prefix.
		assertEquals(1, updates.size());
		AvailableIUSoftwareUpdate update = (AvailableIUSoftwareUpdate) updates.iterator().next();
		assertEquals("iu-i6.iu.tool", update.getID());
		assertEquals(tool, update.getCurrentIU());
		assertEquals(Version.create("1.2.0"), update.getLatestVersion());
	}

	@Test
	public void blueprintThatIsNotInstalledHasNoUpdates() throws Exception {
		URI site = URI.create("http://updates.i6.test/none");
		UpdateSiteServices.getInstance().register(site, Arrays.asList(iu("i6.none.app", "1.1.0", true)));
		ClientCatalog catalog = new ClientCatalog(631);
		software(catalog, 631, "i6.none.app", site);
		ClientCatalogServices.registerCatalog(catalog);
		ClientBlueprint blueprint = new ClientBlueprint("i6-none", 630);
		blueprint.setCatalogUID(631);
		// TestHost.install is never called, so the newer IU on the site yields no updates.
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, requires(631));

		assertTrue(updates(blueprint).isEmpty());
	}
}
