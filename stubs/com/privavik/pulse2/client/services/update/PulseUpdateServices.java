// Stand-in for the Pulse client platform: update plans for one blueprint, from its installed profile and its update sites.
package com.privavik.pulse2.client.services.update;

import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.p2.IUUpdateValidator;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.ui.UpdateSiteServices;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

public class PulseUpdateServices {
	private static final String PLUGIN_ID = "com.privavik.pulse2.client.services";

	private final ClientBlueprint blueprint;
	private boolean syncWithServer = true;
	private boolean optimalPlanUsingInstalledMeta;
	private boolean refreshMetadata;
	private boolean calculateSoftwareUpdates = true;

	public PulseUpdateServices(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	/** Recorded only: the stand-in has no server copy of the update metadata. */
	public void setSyncWithServer(boolean syncWithServer) {
		this.syncWithServer = syncWithServer;
	}

	/** When set, the optimal plan applies to the installed snapshot's requirements (else the current ones). */
	public void setOptimalPlanUsingInstalledMeta(boolean optimalPlanUsingInstalledMeta) {
		this.optimalPlanUsingInstalledMeta = optimalPlanUsingInstalledMeta;
	}

	/** When set, {@link #getUpdateInformation(IProgressMonitor)} reloads the update sites first. */
	public void setRefreshMetadata(boolean refreshMetadata) {
		this.refreshMetadata = refreshMetadata;
	}

	/** Recorded only: the stand-in's plans always list the resolved software update entries. */
	public void setCalculateSoftwareUpdates(boolean calculateSoftwareUpdates) {
		this.calculateSoftwareUpdates = calculateSoftwareUpdates;
	}

	public PulseUpdateInformation getUpdateInformation(IProgressMonitor monitor) {
		return getUpdateInformation(refreshMetadata, monitor);
	}

	public PulseUpdateInformation getUpdateInformation(boolean refresh, IProgressMonitor monitor) {
		IClientBlueprintMeta meta = optimalPlanUsingInstalledMeta ? installedMeta() : blueprint;
		ClientCatalogServices.resolveSoftware(blueprint, meta);
		URI[] sites = sites(meta);
		if (refresh) {
			UpdateSitesCacheService.getInstance().refreshIfNeeded(sites, true, monitor);
		}
		IProfile profile = blueprint.getProfile();
		if (profile == null) {
			return new PulseUpdateInformation(blueprint, null);
		}
		Set<IInstallableUnit> installed = profile.query(QueryUtil.createIUAnyQuery(), monitor).toUnmodifiableSet();
		Set<IInstallableUnit> available = queryable(sites).query(QueryUtil.createIUAnyQuery(), monitor).toUnmodifiableSet();
		IUUpdateValidator validator = new IUUpdateValidator(installed.toArray(new IInstallableUnit[installed.size()]));
		List<Operand> operands = new ArrayList<Operand>();
		Set<SoftwareUpdateEntry> entries = new LinkedHashSet<SoftwareUpdateEntry>();
		for (IInstallableUnit iu : installed) {
			IInstallableUnit latest = validator.filterPlausible(iu, available);
			if (latest != null) {
				operands.add(new InstallableUnitOperand(iu, latest));
				entries.add(new SoftwareUpdateEntry(iu, latest));
			}
		}
		LauncherProvisioningPlan plan = new LauncherProvisioningPlan(blueprint, meta,
				operands.toArray(new Operand[operands.size()]), Status.OK_STATUS);
		return new PulseUpdateInformation(blueprint, new PulseUpdatePlan(plan, entries));
	}

	/**
	 * Without managed changes: the installed IUs with the requested updates made. With managed changes: the
	 * blueprint's current requirements resolved in its update sites, keeping retained IUs, taking requested
	 * updates, and the newest IUs otherwise.
	 */
	public PulseUpdatePlan calculatePlan(PulseUpdateRequest request, IProgressMonitor monitor) {
		IProfile profile = blueprint.getProfile();
		Set<IInstallableUnit> installed = profile == null ? new HashSet<IInstallableUnit>()
				: profile.query(QueryUtil.createIUAnyQuery(), monitor).toUnmodifiableSet();
		Set<IInstallableUnit> target = new LinkedHashSet<IInstallableUnit>();
		List<IRequirement> missing = new ArrayList<IRequirement>();
		IClientBlueprintMeta meta;
		if (request.includeManagedChanges) {
			meta = blueprint;
			ClientCatalog catalog = catalog();
			Set<IRequirement> requirements = new LinkedHashSet<IRequirement>();
			for (ClientBlueprintRequirement requirement : blueprint.getMergedRequirements(false)) {
				P2Bridge.getRequiredCapabilities(requirement, blueprint, requirements, catalog);
			}
			Set<IInstallableUnit> preferred = new LinkedHashSet<IInstallableUnit>(request.updatingIUs);
			for (IInstallableUnit iu : request.retainedIUs) {
				if (installed.contains(iu)) {
					preferred.add(iu);
				}
			}
			target.addAll(resolve(requirements, preferred, queryable(sites(blueprint)), missing));
		} else {
			meta = profile == null ? blueprint : installedMeta();
			target.addAll(installed);
			target.removeAll(request.updatedIUs);
			target.addAll(request.updatingIUs);
		}
		List<Operand> operands = new ArrayList<Operand>();
		Set<SoftwareUpdateEntry> entries = new LinkedHashSet<SoftwareUpdateEntry>();
		Map<String, IInstallableUnit> added = new HashMap<String, IInstallableUnit>();
		for (IInstallableUnit iu : target) {
			if (!installed.contains(iu)) {
				added.put(iu.getId(), iu);
			}
		}
		for (IInstallableUnit iu : installed) {
			if (target.contains(iu)) {
				continue;
			}
			IInstallableUnit replacement = added.remove(iu.getId());
			operands.add(new InstallableUnitOperand(iu, replacement));
			if (replacement != null) {
				entries.add(new SoftwareUpdateEntry(iu, replacement));
			}
		}
		for (IInstallableUnit iu : added.values()) {
			operands.add(new InstallableUnitOperand(null, iu));
		}
		IStatus status = Status.OK_STATUS;
		if (!missing.isEmpty()) {
			status = new Status(IStatus.ERROR, PLUGIN_ID, request.useExplanations
					? "Cannot find in the update sites: " + missing
					: "The software of " + blueprint.getPrimaryID() + " cannot be found in its update sites");
		}
		ClientCatalogServices.resolveSoftware(blueprint, meta);
		LauncherProvisioningPlan plan = new LauncherProvisioningPlan(blueprint, meta,
				operands.toArray(new Operand[operands.size()]), status);
		return new PulseUpdatePlan(plan, entries);
	}

	/**
	 * For each requirement whose filter matches this platform: an IU already chosen or preferred that satisfies it,
	 * else the newest one in the sites; the requirements of the chosen IUs follow. Unmet non-optional
	 * requirements go to {@code missing}.
	 */
	private static Set<IInstallableUnit> resolve(Collection<IRequirement> roots, Set<IInstallableUnit> preferred,
			IQueryable<IInstallableUnit> sites, List<IRequirement> missing) {
		Map<String, String> env = new HashMap<String, String>();
		env.put("osgi.os", Platform.getOS());
		env.put("osgi.ws", Platform.getWS());
		env.put("osgi.arch", Platform.getOSArch());
		IInstallableUnit context = InstallableUnit.contextIU(env);
		Set<IInstallableUnit> chosen = new LinkedHashSet<IInstallableUnit>();
		Set<IRequirement> seen = new HashSet<IRequirement>();
		Deque<IRequirement> todo = new ArrayDeque<IRequirement>(roots);
		next: while (!todo.isEmpty()) {
			IRequirement requirement = todo.poll();
			if (!seen.add(requirement) || !matches(requirement.getFilter(), context)) {
				continue;
			}
			for (IInstallableUnit iu : chosen) {
				if (requirement.isMatch(iu)) {
					continue next;
				}
			}
			IInstallableUnit pick = newest(requirement, preferred, context);
			if (pick == null) {
				pick = newest(requirement, sites.query(QueryUtil.createMatchQuery(requirement.getMatches()), null)
						.toUnmodifiableSet(), context);
			}
			if (pick == null) {
				if (requirement.getMin() > 0) {
					missing.add(requirement);
				}
				continue;
			}
			chosen.add(pick);
			todo.addAll(pick.getRequirements());
		}
		return chosen;
	}

	private static IInstallableUnit newest(IRequirement requirement, Collection<IInstallableUnit> candidates,
			IInstallableUnit context) {
		IInstallableUnit newest = null;
		for (IInstallableUnit iu : candidates) {
			if (requirement.isMatch(iu) && matches(iu.getFilter(), context)
					&& (newest == null || iu.getVersion().compareTo(newest.getVersion()) > 0)) {
				newest = iu;
			}
		}
		return newest;
	}

	private static boolean matches(IMatchExpression<IInstallableUnit> filter, IInstallableUnit context) {
		return filter == null || filter.isMatch(context);
	}

	private IClientBlueprintMeta installedMeta() {
		try {
			IClientBlueprintMeta meta = ClientBlueprintStorage.getInstalledProfileSnapshot(blueprint.getPrimaryID(), false);
			if (meta != null) {
				return meta;
			}
		} catch (Exception e) {
			// no installed snapshot
		}
		return blueprint;
	}

	private ClientCatalog catalog() {
		try {
			return ClientCatalogServices.getCatalogForBlueprint(blueprint);
		} catch (Exception e) {
			return null;
		}
	}

	private URI[] sites(IClientBlueprintMeta meta) {
		return P2Bridge.getMetadataRepositories(meta.getMergedRequirements(false), catalog());
	}

	private static IQueryable<IInstallableUnit> queryable(URI[] sites) {
		List<IQueryable<IInstallableUnit>> repositories = new ArrayList<IQueryable<IInstallableUnit>>();
		for (URI uri : sites) {
			try {
				repositories.add(UpdateSiteServices.getInstance().loadRepository(uri));
			} catch (ProvisionException e) {
				// an unknown site offers nothing
			}
		}
		return QueryUtil.compoundQueryable(repositories);
	}
}
