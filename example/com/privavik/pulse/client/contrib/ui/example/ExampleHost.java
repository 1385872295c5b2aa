/*
 * Runs the plug-in without a running Eclipse and prints and shows what it computes for one user.
 * main first builds a default extension registry from plugin.xml plus an inline contribution of a
 * collaboration topic and a blueprint tab, then starts the Activator against proxy OSGi objects.
 * Next it registers a catalog, an update site and two blueprints, installs one blueprint, and only
 * afterwards adds a newer feature version to the site. It then syncs the user's blueprint monitor,
 * raises one blueprint to high fidelity and waits until every pending-change group is processed.
 * Last, it prints the results and opens a form with the topic's section and one tab per
 * contributed tab.
 */
package com.privavik.pulse.client.contrib.ui.example;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.AvailableSoftwareUpdate;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabsService;
import com.privavik.pulse.client.contrib.ui.blueprint.CollaborationTopicContributorService;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.blueprint.PendingChanges;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext.BlueprintFidelity;
import com.privavik.pulse.client.contrib.ui.internal.Activator;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.transition.StartDirectInstallLaunchTransition;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;
import com.privavik.pulse2.common.ui.UpdateSiteServices;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.IRegistryProvider;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.maynstall.client.core.MaynstallServer;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The host's part, no more: an extension registry from plugin.xml and the
 * host's contributions, the plug-in's Activator started, the stand-ins seeded
 * with a user's blueprints, the user's monitor synced, fidelity raised, and one
 * window with the plug-in's widgets on that data. Prints what the plug-in
 * computed.
 */
public class ExampleHost {
	/**
	 * The user ID that signs in, owns both blueprints built by blueprint() and selects the
	 * monitor.
	 */
	static final int USER = 7;
	/**
	 * The one update site URI: the catalog software names it, and both registrations in main
	 * replace what it serves.
	 */
	static final URI SITE = URI.create("http://localhost/example/updates"); //$NON-NLS-1$
	/**
	 * Installable unit ID that the catalog software requires and that feature() builds in each
	 * version.
	 */
	static final String FEATURE = "org.example.editor.feature.group"; //$NON-NLS-1$

	public static void main(String[] args) throws Exception {
		// A value given on the command line is kept; otherwise each run gets a new temporary
		// directory.
		if (System.getProperty("pulse.stubs.dir") == null) { //$NON-NLS-1$
			System.setProperty("pulse.stubs.dir", Files.createTempDirectory("pulse-example").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// ExampleTopic is contributed under the id "example.settings", which the window code later
		// looks up by that id, and ExampleTab as a tab at position 0; class names come from the
		// classes themselves.
		String contributions = "<plugin><extension point=\"com.privavik.pulse.client.contrib.ui.collaborationTopic\">" //$NON-NLS-1$
				+ "<topic class=\"" + ExampleTopic.class.getName() + "\" id=\"example.settings\" isManaged=\"false\" weight=\"1\"/>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "</extension><extension point=\"com.privavik.pulse.client.contrib.ui.blueprintTab\">" //$NON-NLS-1$
				+ "<tab class=\"" + ExampleTab.class.getName() + "\" name=\"Pending Changes\" position=\"0\" weight=\"1\"/>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "</extension></plugin>"; //$NON-NLS-1$
		// Sets the default registry before the Activator starts and before the topic and tab
		// services are used further down.
		createRegistry("example", contributions); //$NON-NLS-1$
		startActivator();
		Display display = Display.getDefault();

		// what the host holds: a catalog, an update site, the user's blueprints
		ClientCatalogSoftware editor = new ClientCatalogSoftware(1, "org.example.editor", "Example Editor"); //$NON-NLS-1$ //$NON-NLS-2$
		// The required capability in the IU namespace ties this catalog entry to the units that
		// feature() builds.
		editor.getRequiredCapabilities().add(new ClientCatalogSoftwareRequiredCapability(
				IInstallableUnit.NAMESPACE_IU_ID, FEATURE));
		editor.getUpdateSiteURIs().add(SITE);
		ClientCatalog catalog = new ClientCatalog(100);
		catalog.addSoftware(editor);
		// Registers catalog UID 100, the same UID that blueprint() sets on every blueprint.
		ClientCatalogServices.registerCatalog(catalog);
		// At this point the site serves only 1.0.0, so install() below installs that version.
		UpdateSiteServices.getInstance().register(SITE, Collections.singletonList(feature("1.0.0"))); //$NON-NLS-1$

		ClientBlueprint installed = blueprint("example-workbench", "Example Workbench"); //$NON-NLS-1$ //$NON-NLS-2$
		ClientBlueprintRequiredSoftware software = new ClientBlueprintRequiredSoftware();
		software.setCatalogSoftwareID(editor.getID());
		// Only the installed blueprint requires the editor; the sandbox blueprint has no software
		// requirement.
		installed.addRequirement(ClientBlueprintRequirementScope.BASE, software);
		ClientBlueprint sandbox = blueprint("example-sandbox", "Example Sandbox"); //$NON-NLS-1$ //$NON-NLS-2$
		MaynstallServer.signIn(USER);
		// Each blueprint goes both to the server under the signed-in user and to the local
		// blueprints.
		for (ClientBlueprint blueprint : Arrays.asList(installed, sandbox)) {
			MaynstallServer.putBlueprint(blueprint);
			ClientBlueprintServices.addLocalBlueprint(blueprint);
		}
		// Only the first blueprint is installed, so print later reports the sandbox as not
		// installed.
		install(installed);

		// the update site gets a newer version after the installation
		UpdateSiteServices.getInstance().register(SITE, Arrays.asList(feature("1.0.0"), feature("1.1.0"))); //$NON-NLS-1$ //$NON-NLS-2$
		UpdateSiteServices.getInstance().refreshRepository(SITE);

		// the plug-in: the user's blueprints, synced, at high fidelity
		LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser(USER);
		// A one-element array lets the anonymous listener set a flag that main reads; a local
		// boolean could not be assigned from inside it.
		final boolean[] synced = new boolean[1];
		monitor.addListener(new LazyBlueprintsAdapter() {
			@Override
			public void lazyBlueprintsSyncComplete() {
				synced[0] = true;
			}
		});
		// The listener is added before start, so the completion callback cannot fire before it is
		// in place.
		monitor.start();
		// If the sync does not complete within waitFor's 30 seconds, main goes on anyway with
		// whatever the monitor holds.
		waitFor(display, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return synced[0];
			}
		});
		monitor.stop();
		LazyBlueprint lazy = monitor.getBlueprintFor(installed);
		// Fidelity is raised before the pending changes are read; the wait below then polls until
		// each group reports processed, and an empty group list ends it at once.
		lazy.getTransientContext().setFidelity(BlueprintFidelity.HIGH);
		final PendingChanges pending = lazy.getTransientContext().getPendingChanges();
		waitFor(display, new BooleanSupplier() {
			public boolean getAsBoolean() {
				for (ClientBlueprintSelectableGroup group : pending.getGroups()) {
					if (!pending.isGroupProcessed(group.getGroupID())) {
						return false;
					}
				}
				return true;
			}
		});
		print(monitor, pending);

		// the window
		Shell shell = new Shell(display);
		shell.setText(lazy.getBranding().getTitle());
		shell.setLayout(new GridLayout());
		FormToolkit toolkit = new FormToolkit(display);
		ScrolledForm form = toolkit.createScrolledForm(shell);
		form.setLayoutData(new GridData(GridData.FILL_BOTH));
		form.getBody().setLayout(new GridLayout());
		ManagedForm managedForm = new ManagedForm(toolkit, form);
		// The topic contributed under "example.settings" creates its section in the form body.
		BlueprintAwareSectionPart section = CollaborationTopicContributorService
				.getCollaborationTopicContributor("example.settings").createSectionPart(form.getBody(), toolkit); //$NON-NLS-1$
		section.getSection().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		managedForm.addPart(section);
		CTabFolder folder = new CTabFolder(form.getBody(), 0);
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Each contributed tab gets a tab item, a page and a form part; the part is added to the
		// managed form so setInput reaches it, and selecting each item in turn leaves the last one
		// selected.
		for (AbstractClientBlueprintTab tab : ClientBlueprintTabsService.getTabsForScope()) {
			CTabItem item = new CTabItem(folder, 0);
			item.setText(tab.getName());
			Composite page = toolkit.createComposite(folder);
			item.setControl(page);
			ClientBlueprintTabFormPart part = tab.createFormPart();
			part.setTab(item);
			part.createContents(page);
			managedForm.addPart(part);
			folder.setSelection(item);
		}
		// ManagedForm.setInput passes the input to every part added so far, so it comes after all
		// parts are added.
		managedForm.setInput(lazy);
		section.refresh();
		shell.setSize(720, 640);
		shell.open();
		// Standard SWT event loop until the shell is closed; System.exit then ends the JVM with
		// any threads still running.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		System.exit(0);
	}

	/**
	 * What the Eclipse platform does for the plug-in: an extension registry
	 * with plugin.xml and the host's contributions, as the default registry.
	 */
	public static void createRegistry(String contributor, String contributions) throws Exception {
		// The same object is the registry's master token and the key passed to both
		// addContribution calls, which the registry checks against it.
		Object token = new Object();
		final IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		// plugin.xml is read from the classpath root and contributed under the plug-in's bundle
		// name, then the host's string under its own contributor name.
		try (InputStream pluginXml = ExampleHost.class.getResourceAsStream("/plugin.xml")) { //$NON-NLS-1$
			registry.addContribution(pluginXml, ContributorFactorySimple.createContributor(
					"com.privavik.pulse.client.contrib.ui"), false, "plugin.xml", null, token); //$NON-NLS-1$ //$NON-NLS-2$
		}
		registry.addContribution(new ByteArrayInputStream(contributions.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor(contributor), false, contributor, null, token);
		// The registry factory accepts a default provider only once per JVM and throws on a second
		// call, so createRegistry can run once.
		RegistryFactory.setDefaultRegistryProvider(new IRegistryProvider() {
			public IExtensionRegistry getRegistry() {
				return registry;
			}
		});
	}

	/**
	 * What OSGi does for the plug-in (Bundle-Activator in MANIFEST.MF): starts
	 * its Activator with a bundle context whose bundle answers the plug-in's own
	 * resources as its entries, so that Activator.getImage finds the icons.
	 */
	public static void startActivator() throws Exception {
		// Holds the Bundle proxy so the handler, created before it, can return it.
		final Object[] bundle = new Object[1];
		InvocationHandler handler = new InvocationHandler() {
			// One handler backs both proxies: getBundle returns the Bundle proxy, getEntry maps a
			// path to a classpath resource with a leading slash added, so "icons/a.gif" and
			// "/icons/a.gif" give the same URL, and every other method returns null.
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("getBundle")) { //$NON-NLS-1$
					return bundle[0];
				}
				if (method.getName().equals("getEntry")) { //$NON-NLS-1$
					String path = (String) args[0];
					return Activator.class.getResource(path.startsWith("/") ? path : "/" + path); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return null;
			}
		};
		ClassLoader loader = Activator.class.getClassLoader();
		// The bundle proxy exists before Activator.start, so getBundle during start already
		// returns it.
		bundle[0] = Proxy.newProxyInstance(loader, new Class<?>[] { Bundle.class }, handler);
		new Activator().start((BundleContext) Proxy.newProxyInstance(loader, new Class<?>[] { BundleContext.class },
				handler));
	}

	/**
	 * Builds a group unit with id FEATURE that provides its own id at the given version and whose
	 * update descriptor covers [0.0.0, version); for example, 1.1.0 declares that it updates
	 * 1.0.0.
	 */
	static IInstallableUnit feature(String version) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(FEATURE);
		description.setVersion(Version.create(version));
		description.setProperty(InstallableUnitDescription.PROP_TYPE_GROUP, "true"); //$NON-NLS-1$
		description.setProperty(IInstallableUnit.PROP_NAME, "Example Editor"); //$NON-NLS-1$
		description.setCapabilities(new IProvidedCapability[] { MetadataFactory
				.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, FEATURE, Version.create(version)) });
		description.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(FEATURE, new VersionRange(
				Version.emptyVersion, true, Version.create(version), false), 0, null));
		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * Each blueprint is owned by USER, branded with the given title and group "Examples", so both
	 * fall into one group, carries a shared touchpoint setting and points at catalog 100.
	 */
	static ClientBlueprint blueprint(String id, String title) throws Exception {
		ClientBlueprint blueprint = new ClientBlueprint(id, USER);
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle(title);
		branding.setGroupName("Examples"); //$NON-NLS-1$
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, branding);
		ClientBlueprintTouchpointData setting = new ClientBlueprintTouchpointData();
		setting.setKey("editor.font"); //$NON-NLS-1$
		setting.setValue("Monospace 11"); //$NON-NLS-1$
		blueprint.addRequirement(ClientBlueprintRequirementScope.SHARED, setting);
		blueprint.setCatalogUID(100);
		return blueprint;
	}

	/** The launcher's part: installs what the update site has now. */
	static void install(ClientBlueprint blueprint) throws Exception {
		// Starts a launcher flow with no properties and the blueprint's property scope, installs
		// into the profile named by its primary ID, and calls performFinish directly without
		// opening the wizard.
		InitialState initial = LauncherFlowFactory.initialize(new HashMap<String, String>(), blueprint.getPropertyScope());
		StartDirectInstallLaunchTransition transition = initial.viaStartDirectInstallLaunch();
		transition.setProfileID(blueprint.getPrimaryID());
		new LauncherFlowWizard(transition.transition(null)).performFinish();
	}

	/**
	 * Polls the condition, dispatching one SWT event per pass and sleeping 20 ms when none is
	 * queued; it returns on true, after 30 seconds or on interrupt, and the caller cannot tell
	 * which.
	 */
	static void waitFor(Display display, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	static void print(LazyBlueprintsMonitor monitor, PendingChanges pending) {
		for (LazyBlueprint blueprint : monitor.getBlueprints()) {
			System.out.println("blueprint " + blueprint.getPrimaryID() + ": " + blueprint.getBranding().getTitle() //$NON-NLS-1$ //$NON-NLS-2$
					+ (blueprint.isInstalled() ? ", installed in " + blueprint.getInstallFolder() : ", not installed")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (LazyBlueprintGroup group : monitor.getBlueprintGroups()) {
			System.out.println("group " + group.getName() + ": " + monitor.getBlueprints(group).size() + " blueprints"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		for (ClientBlueprintSelectableGroup group : pending.getGroups()) {
			System.out.println("pending changes, " + PendingChanges.getGroupTitle(group.getGroupID()) + " (" //$NON-NLS-1$ //$NON-NLS-2$
					+ group.getState() + "):"); //$NON-NLS-1$
			// The managed-changes group lists its dynamic content, other groups their own items; a
			// null list is printed as empty.
			Collection<?> items = group.getGroupID().equals(PendingChanges.MANAGED_CHANGES_ID)
					? pending.getDynamicContent(group) : group.getItems();
			if (items == null) {
				items = Collections.emptySet();
			}
			for (Object item : items) {
				// Items that are not selectable items print bare; an AvailableSoftwareUpdate as
				// data adds its latest version.
				Object data = item instanceof ClientBlueprintSelectableItem ? ((ClientBlueprintSelectableItem) item).getData() : null;
				System.out.println("  " + item + (data instanceof AvailableSoftwareUpdate //$NON-NLS-1$
						? ": software update to " + ((AvailableSoftwareUpdate) data).getLatestVersion() : "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
