/*
 * Checks the requirement wrappers a lazy blueprint exposes for catalog software and capabilities.
 * It covers versions from update sites and profiles, install states against the installed
 * snapshot, implied and optional software, equality of version holders and IU lookups. Each test
 * registers in-memory update sites and a catalog under its own IDs, builds a blueprint on that
 * catalog and finds wrappers among getMergedRequirements. Versions load in the background: a
 * getter answers "..." until its value arrives, the loaders work while a listener is registered
 * (see listen), and tests poll until the answer changes. Fidelity gates this work: at LOW the
 * latest version stays "..." and all versions stay null, while HIGH lets them load.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.contrib.ui.TestHost;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext.BlueprintFidelity;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.LazyBlueprintRequirementsService;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintClientCatalogSoftware.InstallState;
import com.privavik.pulse.client.contrib.ui.provisional.software.VersionFormat.VersionFormatStyle;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.common.ui.UpdateSiteServices;
import com.privavik.pulse2.model.ImpliedSoftware;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.junit.Test;

public class LazyBlueprintRequiredSoftwareTest {
	static {
		TestHost.start();
	}

	/**
	 * The unit's capabilities are set to a single IU-namespace one, and its name property "Name of
	 * " plus the ID is what the title getters are expected to return.
	 */
	static IInstallableUnit iu(String id, String version) {
		InstallableUnitDescription d = new InstallableUnitDescription();
		d.setId(id);
		d.setVersion(Version.create(version));
		d.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version.create(version)) });
		d.setProperty(IInstallableUnit.PROP_NAME, "Name of " + id);
		return MetadataFactory.createInstallableUnit(d);
	}

	/**
	 * Catalog software with name "i7." plus id and title "Software " plus id, requiring one IU
	 * under an optional filter; it is added to the catalog and returned for further setup.
	 */
	static ClientCatalogSoftware software(ClientCatalog catalog, int id, String iu, String filter) {
		ClientCatalogSoftware software = new ClientCatalogSoftware(id, "i7." + id, "Software " + id);
		ClientCatalogSoftwareRequiredCapability capability = new ClientCatalogSoftwareRequiredCapability(
				IInstallableUnit.NAMESPACE_IU_ID, iu);
		capability.setFilter(filter);
		software.getRequiredCapabilities().add(capability);
		catalog.addSoftware(software);
		return software;
	}

	static ClientBlueprintRequiredSoftware requires(int catalogSoftwareID) {
		ClientBlueprintRequiredSoftware required = new ClientBlueprintRequiredSoftware();
		required.setCatalogSoftwareID(catalogSoftwareID);
		return required;
	}

	/**
	 * First merged requirement of the type that passes the test; none found throws AssertionError,
	 * which fails the test.
	 */
	static <T> T find(LazyBlueprint lazy, Class<T> type, Predicate<T> which) {
		for (ClientBlueprintRequirement requirement : lazy.getMergedRequirements()) {
			if (type.isInstance(requirement) && which.test(type.cast(requirement))) {
				return type.cast(requirement);
			}
		}
		throw new AssertionError("no such " + type.getSimpleName());
	}

	static LazyBlueprintRequiredSoftware lazySoftware(LazyBlueprint lazy, int id) {
		return find(lazy, LazyBlueprintRequiredSoftware.class, r -> r.getCatalogSoftwareID() == id);
	}

	static LazyBlueprintRequiredCapability lazyCapability(LazyBlueprint lazy, String name) {
		return find(lazy, LazyBlueprintRequiredCapability.class, r -> name.equals(r.getName()));
	}

	/**
	 * One counter and one listener shared by every test and all three loaders; it is not reset
	 * here, so tests check only that it grows.
	 */
	static final AtomicInteger TOLD = new AtomicInteger();
	static final IVersionLazyLoaderListener LISTENER = TOLD::incrementAndGet;

	/** The loaders load only while someone listens (as a details page would). */
	static AtomicInteger listen() {
		SoftwareVersionLazyLoader.getDefault().addListener(LISTENER);
		CapabilityVersionLazyLoader.getDefault().addListener(LISTENER);
		AllCapabilityVersionsLazyLoader.getDefault().addListener(LISTENER);
		return TOLD;
	}

	@Test
	public void latestVersionOfRequiredSoftwareComesFromItsUpdateSite() throws Exception {
		URI site = URI.create("http://updates.i7.test/job");
		UpdateSiteServices.getInstance().register(site,
				Arrays.asList(iu("i7.job.app", "1.0.0"), iu("i7.job.app", "2.1.0.v2024"), iu("i7.job.other", "9.0.0")));
		ClientCatalog catalog = new ClientCatalog(701);
		// The site is attached to catalog software 701, which the blueprint requires by that ID.
		software(catalog, 701, "i7.job.app", null).getUpdateSiteURIs().add(site);
		ClientCatalogServices.registerCatalog(catalog);
		ClientBlueprint blueprint = new ClientBlueprint("i7-job", 700);
		blueprint.setCatalogUID(701);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, requires(701));
		LazyBlueprint lazy = LazyBlueprint.goLazy(blueprint);
		LazyBlueprintRequiredSoftware software = lazySoftware(lazy, 701);
		AtomicInteger told = listen();

		assertEquals("...", software.getLatestVersion(VersionFormatStyle.NO_QUALIFIER)); // not at LOW fidelity
		lazy.getTransientContext().setFidelity(BlueprintFidelity.HIGH);
		// This call starts the load; waitUntil then polls the same getter until it stops answering
		// "...".
		software.getLatestVersion(VersionFormatStyle.NO_QUALIFIER);
		assertTrue(TestHost.waitUntil(() -> !"...".equals(software.getLatestVersion(VersionFormatStyle.NO_QUALIFIER))));

		// NO_QUALIFIER cuts 2.1.0.v2024 to 2.1.0, while WITH_QUALIFIER keeps it whole.
		assertEquals("2.1.0", software.getLatestVersion(VersionFormatStyle.NO_QUALIFIER));
		assertEquals("2.1.0.v2024", software.getVersion(VersionFormatStyle.WITH_QUALIFIER));
		assertTrue(TestHost.waitUntil(() -> told.get() > 0));
		assertEquals("Software 701", software.getTitle());
	}

	@Test
	public void installStateComparesCurrentAndInstalledRequirements() throws Exception {
		ClientCatalog catalog = new ClientCatalog(711);
		// A filter matching the running OS, so kept is available here; elsewhere names an OS that
		// no host has.
		String os = "(osgi.os=" + System.getProperty("osgi.os") + ")";
		ClientCatalogSoftware kept = software(catalog, 711, "i7.st.kept", os);
		ClientCatalogSoftware added = software(catalog, 712, "i7.st.added", null);
		ClientCatalogSoftware removed = software(catalog, 713, "i7.st.removed", null);
		ClientCatalogSoftware other = software(catalog, 714, "i7.st.other", null);
		ClientCatalogSoftware elsewhere = software(catalog, 715, "i7.st.elsewhere", "(osgi.os=i7-nowhere)");
		ClientCatalogServices.registerCatalog(catalog);
		ClientBlueprint blueprint = new ClientBlueprint("i7-states", 710);
		blueprint.setCatalogUID(711);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, requires(711));
		blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, requires(712));
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, requires(715));
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, requires(719)); // not in the catalog
		LazyBlueprint lazy = LazyBlueprint.goLazy(blueprint);

		// nothing installed yet
		assertEquals(InstallState.TO_INSTALL, LazyBlueprintClientCatalogSoftware.getWrapper(lazy, kept).getInstallState());
		assertEquals(InstallState.NOT_INSTALLED, LazyBlueprintClientCatalogSoftware.getWrapper(lazy, other).getInstallState());

		ClientBlueprint installed = new ClientBlueprint("i7-states", 710);
		installed.addRequirement(ClientBlueprintRequirementScope.BASE, requires(711));
		installed.addRequirement(ClientBlueprintRequirementScope.BASE, requires(713));
		// Installed now: 711 and 713. Against the required 711, 712, 715 and 719 this gives 711
		// INSTALLED, 712 TO_INSTALL, 713 TO_UNINSTALL, 714 NOT_INSTALLED, and 715 UNAVAILABLE, its
		// filter failing here.
		ClientBlueprintStorage.saveInstalledSnapshot(installed);

		LazyBlueprintClientCatalogSoftware wrapper = LazyBlueprintClientCatalogSoftware.getWrapper(lazy, kept);
		// getWrapper answers the same wrapper for the same blueprint and software.
		assertSame(wrapper, LazyBlueprintClientCatalogSoftware.getWrapper(lazy, kept));
		assertEquals(InstallState.INSTALLED, wrapper.getInstallState());
		assertEquals(InstallState.TO_INSTALL, LazyBlueprintClientCatalogSoftware.getWrapper(lazy, added).getInstallState());
		assertEquals(InstallState.TO_UNINSTALL, LazyBlueprintClientCatalogSoftware.getWrapper(lazy, removed).getInstallState());
		assertEquals(InstallState.NOT_INSTALLED, LazyBlueprintClientCatalogSoftware.getWrapper(lazy, other).getInstallState());
		assertEquals(InstallState.UNAVAILABLE, LazyBlueprintClientCatalogSoftware.getWrapper(lazy, elsewhere).getInstallState());

		// the required software's details (the catalog is fetched above LOW fidelity): installed version
		// label of software for other platforms, null-safe when the catalog lacks the software
		lazy.getTransientContext().setFidelity(BlueprintFidelity.MEDIUM);
		assertEquals("Unavailable", lazySoftware(lazy, 715)
				.getInstalledVersion(VersionFormatStyle.NO_QUALIFIER));
		// 719 has no catalog entry: the wrapper still exists, with a null title and null sites.
		LazyBlueprintRequiredSoftware missing = lazySoftware(lazy, 719);
		assertNull(missing.getTitle());
		assertNull(missing.getUpdateSiteURIs());
	}

	@Test
	public void capabilityVersionsComeFromProfileAndUpdateSites() throws Exception {
		URI siteA = URI.create("http://updates.i7.test/capA");
		URI siteB = URI.create("http://updates.i7.test/capB");
		// tool 1.0.0 is on site A and is installed into the blueprint's profile; site B has
		// 1.5.0.beta.
		IInstallableUnit installedTool = iu("i7.cap.tool", "1.0.0");
		UpdateSiteServices.getInstance().register(siteA, Arrays.asList(installedTool));
		UpdateSiteServices.getInstance().register(siteB, Arrays.asList(iu("i7.cap.tool", "1.5.0.beta")));
		ClientCatalog catalog = new ClientCatalog(721);
		// Site B reaches the blueprint only through software 721, yet tool's latest version below
		// is B's 1.5.0.beta, so lookups cover that site too.
		software(catalog, 721, "i7.cap.lib", null).getUpdateSiteURIs().add(siteB);
		ClientCatalogServices.registerCatalog(catalog);
		ClientBlueprint blueprint = new ClientBlueprint("i7-cap", 720);
		blueprint.setCatalogUID(721);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, requires(721));
		for (String name : new String[] { "i7.cap.tool", "i7.cap.extra" }) {
			ClientBlueprintRequiredCapability capability = new ClientBlueprintRequiredCapability();
			capability.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
			capability.setName(name);
			capability.setUpdateSiteURI(siteA);
			blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, capability);
		}
		TestHost.install(blueprint, installedTool);
		LazyBlueprint lazy = LazyBlueprint.goLazy(blueprint);
		LazyBlueprintRequiredCapability tool = lazyCapability(lazy, "i7.cap.tool");
		listen();

		assertNull(tool.getAllVersions()); // versions load only at HIGH fidelity
		lazy.getTransientContext().setFidelity(BlueprintFidelity.HIGH);
		// Installed state, version and title come from the profile, the title from the IU's name
		// property.
		assertTrue(tool.isInstalled());
		assertEquals("1.0.0", tool.getVersion(VersionFormatStyle.NO_QUALIFIER));
		assertEquals("Name of i7.cap.tool", tool.getTitle());
		// extra is required but was never installed.
		assertEquals("Not Installed", lazyCapability(lazy, "i7.cap.extra")
				.getInstalledVersion(VersionFormatStyle.NO_QUALIFIER));

		tool.getLatestVersion(VersionFormatStyle.NO_QUALIFIER);
		assertTrue(TestHost.waitUntil(() -> !"...".equals(tool.getLatestVersion(VersionFormatStyle.NO_QUALIFIER))));
		assertEquals("1.5.0.beta", tool.getLatestVersion(VersionFormatStyle.WITH_QUALIFIER));
		tool.getAllVersions();
		// Versions from both sites in ascending order: 1.0.0, then 1.5.0.beta.
		assertTrue(TestHost.waitUntil(() -> tool.getAllVersions().size() == 2));
		assertEquals(Arrays.asList(Version.create("1.0.0"), Version.create("1.5.0.beta")),
				Arrays.asList(tool.getAllVersions().toArray()));
	}

	@Test
	public void impliedSoftwareIncludedOptionalsAndOtherNamespaces() throws Exception {
		ClientCatalog catalog = new ClientCatalog(751);
		ClientCatalogSoftware parent = software(catalog, 751, "i7b.parent", null);
		// "i7.752" is the name software() gives 752, so the parent implies it.
		parent.getImpliedSoftware().add(new ImpliedSoftware("i7.752"));
		software(catalog, 752, "i7b.implied", null);
		ClientCatalogSoftware other = software(catalog, 753, "i7b.other", null);
		String iuNs = IInstallableUnit.NAMESPACE_IU_ID;
		ClientCatalogSoftwareRequiredCapability optional = new ClientCatalogSoftwareRequiredCapability(iuNs, "i7b.opt");
		// An optional capability of the same name in the osgi.bundle namespace; only the
		// IU-namespace one below is reported as included.
		other.getOptionalCapabilities().add(new ClientCatalogSoftwareRequiredCapability("osgi.bundle", "i7b.opt"));
		other.getOptionalCapabilities().add(optional);
		ClientCatalogServices.registerCatalog(catalog);
		ClientBlueprint blueprint = new ClientBlueprint("i7b-implied", 750);
		blueprint.setCatalogUID(751);
		for (int id = 751; id <= 753; id++) {
			blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, requires(id));
		}
		// Naming 753 and i7b.opt in the IU namespace, this related-software entry includes that
		// optional capability.
		ClientBlueprintRelatedSoftware related = new ClientBlueprintRelatedSoftware();
		related.setCatalogSoftwareID(753);
		related.setNamespace(iuNs);
		related.setName("i7b.opt");
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, related);
		// another IU provides the capability (the IU of its name is a decoy)
		URI site = URI.create("http://updates.i7b.test/ns");
		InstallableUnitDescription host = new InstallableUnitDescription();
		host.setId("i7b.host");
		host.setVersion(Version.create("3.2.0"));
		// i7b.host provides osgi.bundle i7b.bundle at 3.2.0, while the unit named i7b.bundle at
		// 9.0.0 provides only its IU-namespace capability.
		host.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability("osgi.bundle", "i7b.bundle", host.getVersion()) });
		UpdateSiteServices.getInstance().register(site,
				Arrays.asList(iu("i7b.bundle", "9.0.0"), MetadataFactory.createInstallableUnit(host)));
		ClientBlueprintRequiredCapability capability = new ClientBlueprintRequiredCapability();
		capability.setNamespace("osgi.bundle");
		capability.setName("i7b.bundle");
		capability.setUpdateSiteURI(site);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, capability);
		LazyBlueprint lazy = LazyBlueprint.goLazy(blueprint);
		lazy.getTransientContext().setFidelity(BlueprintFidelity.HIGH);
		LazyBlueprintRequiredSoftware p = lazySoftware(lazy, 751), i = lazySoftware(lazy, 752);
		LazyBlueprintRequiredSoftware o = lazySoftware(lazy, 753);

		// The implied relation runs one way: p lists i, i lists p as its parent, and o has
		// neither.
		assertEquals(Collections.singleton(i), LazyBlueprintRequirementsService.getImpliedSoftwareRequirements(lazy));
		assertEquals(Collections.singleton(i), p.getImpliedRequirements());
		assertEquals(Collections.singleton(p), i.getImpliedParentRequirements());
		assertTrue(p.getImpliedParentRequirements().isEmpty() && i.getImpliedRequirements().isEmpty());
		assertTrue(o.getImpliedRequirements().isEmpty() && o.getImpliedParentRequirements().isEmpty());

		// Of 753's two optionals, only the IU-namespace one matched by the related requirement is
		// included.
		assertEquals(Collections.singleton(optional), o.getIncludedOptionalCapabilities());
		assertEquals(Collections.singleton(related), o.getIncludedOptionalRequirements());
		assertTrue(o.hasIncludedOptionalSoftware());

		LazyBlueprintRequiredCapability bundle = lazyCapability(lazy, "i7b.bundle");
		listen();
		bundle.getLatestVersion(VersionFormatStyle.NO_QUALIFIER);
		assertTrue(TestHost.waitUntil(() -> !"...".equals(bundle.getLatestVersion(VersionFormatStyle.NO_QUALIFIER))));
		// 3.2.0 rather than 9.0.0: the lookup matches the osgi.bundle capability, not the IU ID.
		assertEquals("3.2.0", bundle.getLatestVersion(VersionFormatStyle.NO_QUALIFIER));
	}

	/** The loaders remove a version holder once it has its version: a holder equals one of the same software. */
	@Test
	public void versionHoldersOfTheSameSoftwareOrCapabilityAreEqual() {
		ClientCatalog catalog = new ClientCatalog(761);
		ClientCatalogSoftware app = software(catalog, 761, "i7c.app", null);
		// Two holders of the same software are separate objects, so remove succeeds only through
		// equals and hashCode.
		Set<Object> held = new HashSet<Object>(Arrays.asList(new ClientCatalogSoftwareVersion(app)));
		assertTrue(held.remove(new ClientCatalogSoftwareVersion(app)));

		ClientBlueprint blueprint = new ClientBlueprint("i7c-equal", 760);
		ClientBlueprintRequiredCapability capability = new ClientBlueprintRequiredCapability();
		capability.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
		capability.setName("i7c.cap");
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, capability);
		LazyBlueprintRequiredCapability lazyCapability = lazyCapability(LazyBlueprint.goLazy(blueprint), "i7c.cap");
		// The same holds for capability holders built on one lazy capability.
		held.add(new RequiredCapabilityVersion(lazyCapability));
		assertTrue(held.remove(new RequiredCapabilityVersion(lazyCapability)));
	}

	@Test
	public void lookupsAnswerTheLatestUnitOfSitesStillLoading() throws Exception {
		URI siteA = URI.create("http://updates.i7d.test/a");
		URI siteB = URI.create("http://updates.i7d.test/b");
		UpdateSiteServices.getInstance().register(siteA, Arrays.asList(iu("i7d.app", "1.0.0"), iu("i7d.app", "2.0.0")));
		UpdateSiteServices.getInstance().register(siteB, Arrays.asList(iu("i7d.other", "1.0.0")));
		// A direct lookup on site A answers its higher version, 2.0.0.
		assertEquals(Version.create("2.0.0"), CollabP2Tools.getInstance()
				.getInstallableUnit("i7d.app", new ArrayList<URI>(Arrays.asList(siteA))).getVersion());

		// a second set of sites asked for while the first set's sites still load
		IIULazyLoaderListener listener = () -> {
		};
		IULazyLoader.getDefault().addListener(listener); // it loads only while someone listens
		// The first request covers both sites; the request for A alone follows while that load may
		// still run, and must still end at A's latest.
		IULazyLoader.getDefault().getPlaceholderIU("i7d.app", new HashSet<URI>(Arrays.asList(siteA, siteB)));
		IInstallableUnit fromA = IULazyLoader.getDefault().getPlaceholderIU("i7d.app", Collections.singleton(siteA));
		// The placeholder is returned at once and gets its version later; the wait polls until it
		// is set.
		assertTrue(TestHost.waitUntil(() -> fromA.getVersion() != null));
		assertEquals(Version.create("2.0.0"), fromA.getVersion());
		// Removed so the loader has no listener left from this test.
		IULazyLoader.getDefault().removeListener(listener);
	}

}
