// Stand-in for the Pulse client platform: the user's local blueprints (storage snapshots), their listeners, and their sync with the server.
package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.services.PulseServices;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * The local blueprints are the latest snapshots of {@link ClientBlueprintStorage}. The server is reached through
 * {@link MaynstallActionRequest}s ({@code getBlueprint}, {@code putBlueprint}, {@code deleteBlueprint}) answered by
 * the in-memory {@code MaynstallServer}.
 */
public class ClientBlueprintServices {

	private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning";

	private static final List<IClientBlueprintListener> LISTENERS = new CopyOnWriteArrayList<IClientBlueprintListener>();

	public static void addClientBlueprintListener(IClientBlueprintListener listener) {
		LISTENERS.add(listener);
	}

	public static void removeClientBlueprintListener(IClientBlueprintListener listener) {
		LISTENERS.remove(listener);
	}

	/**
	 * Seeding (and copies, user migration): stores the blueprint as the latest local snapshot; listeners hear
	 * it was added, or changed when it was there already.
	 * 
	 * @return the blueprint as read back from storage
	 */
	public static ClientBlueprint addLocalBlueprint(ClientBlueprint blueprint) throws IOException {
		boolean existed = ClientBlueprintStorage.getOnDiskLatestTimestamp(blueprint.getPrimaryID()) != -1;
		ClientBlueprintStorage.saveLatestSnapshot(blueprint);
		ClientBlueprint stored = ClientBlueprintStorage.readLatestSnapshot(blueprint.getPrimaryID());
		for (IClientBlueprintListener listener : LISTENERS) {
			if (existed) {
				listener.clientBlueprintChanged(stored);
			} else {
				listener.clientBlueprintAdded(stored);
			}
		}
		return stored;
	}

	public static Set<ClientBlueprint> getClientBlueprints(int userID, IProgressMonitor monitor) {
		Set<ClientBlueprint> blueprints = new HashSet<ClientBlueprint>();
		for (String id : ClientBlueprintStorage.getLatestSnapshotIDs()) {
			try {
				ClientBlueprint blueprint = ClientBlueprintStorage.readLatestSnapshot(id);
				if (blueprint != null && blueprint.getUserID() == userID) {
					blueprints.add(blueprint);
				}
			} catch (IOException e) {
				Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.WARNING,
						"Unable to read local blueprint " + id, e);
			}
		}
		return blueprints;
	}

	/** The latest local snapshot of the blueprint. */
	public static ClientBlueprint getLocalBlueprint(String id, IProgressMonitor monitor) throws CoreException {
		ClientBlueprint local = readLocal(id);
		if (local == null) {
			throw error("There is no local blueprint " + id, null);
		}
		return local;
	}

	/**
	 * The blueprint as fresh as asked. With a server freshness, queued local changes go to the server first
	 * (unless reverting); a scope changed on the server since it was last taken makes the sync fail with a
	 * concurrent modification (the local blueprint is answered, with {@code hadSyncFailure}). The server copy is
	 * then stored locally; listeners hear it was added, re-identified or changed.
	 */
	public static ClientBlueprint getBlueprint(String id, ClientBlueprintFreshness freshness, IProgressMonitor monitor)
			throws CoreException {
		ClientBlueprint local = readLocal(id);
		boolean online = PulseServices.getInstance().isOnline();
		if (freshness == ClientBlueprintFreshness.LOCALONLY
				|| (freshness == ClientBlueprintFreshness.SERVERPREFERRED && !online)) {
			if (local == null) {
				throw error("There is no local blueprint " + id, null);
			}
			return local;
		}
		if (local != null && local.hasQueuedChanges() && freshness != ClientBlueprintFreshness.REVERTTOSERVER) {
			String failure = pushToServer(local);
			if (failure != null) {
				local.setSyncFailure(failure);
				return local;
			}
		}
		ClientBlueprint serverCopy = pullFromServer(id);
		if (serverCopy == null) {
			if (local != null && freshness == ClientBlueprintFreshness.SERVERPREFERRED) {
				return local;
			}
			throw error("The server has no blueprint " + id, null);
		}
		serverCopy.setQueuedChanges(false);
		if (local != null) {
			// what only the client keeps: its target environment and its DYNAMIC requirements
			serverCopy.setTargetEnvironment(local.getTargetEnvironment());
			serverCopy.setRequirements(ClientBlueprintRequirementScope.DYNAMIC,
					local.getRequirementsByScope(ClientBlueprintRequirementScope.DYNAMIC));
		}
		try {
			ClientBlueprintStorage.saveLatestSnapshot(serverCopy);
			if (local != null && !local.getPrimaryID().equals(serverCopy.getPrimaryID())) {
				ClientBlueprintStorage.deleteLatestSnapshot(local.getPrimaryID());
			}
		} catch (IOException e) {
			throw error("Unable to store blueprint " + id, e);
		}
		ClientBlueprint stored = readLocal(serverCopy.getPrimaryID());
		for (IClientBlueprintListener listener : LISTENERS) {
			if (local == null) {
				listener.clientBlueprintAdded(stored);
			} else if (!local.getPrimaryID().equals(stored.getPrimaryID())) {
				listener.clientBlueprintIDUpdated(stored, local.getPrimaryID());
			} else {
				listener.clientBlueprintChanged(stored);
			}
		}
		return stored;
	}

	/** Deletes the local blueprint (and the server's copy, when online); listeners hear it was removed. */
	public static void delete(ClientBlueprint blueprint) {
		String id = blueprint.getPrimaryID();
		if (PulseServices.getInstance().isOnline()) {
			MaynstallActionRequest request = new MaynstallActionRequest();
			request.setAction("deleteBlueprint");
			MaynstallElements.createElement(request.getRequestData(), "blueprint").setAttribute("id", id);
			try {
				request.execute();
			} catch (CoreException e) {
				Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.WARNING,
						"Unable to delete " + id + " on the server", e);
			}
		}
		ClientBlueprintStorage.deleteLatestSnapshot(id);
		ClientBlueprintStorage.deleteInstalledSnapshot(id);
		blueprint.logToAudit("Deleted locally", new Object[0]);
		for (IClientBlueprintListener listener : LISTENERS) {
			listener.clientBlueprintRemoved(blueprint);
		}
	}

	/** The branding of the BASE, SHARED and PERSONAL scopes merged in order, without customizations. */
	public static ClientBlueprintBranding getUncustomizedBlueprintBranding(IClientBlueprintMeta meta) {
		ClientBlueprintBranding merged = null;
		for (ClientBlueprintRequirementScope scope : new ClientBlueprintRequirementScope[] {
				ClientBlueprintRequirementScope.BASE, ClientBlueprintRequirementScope.SHARED,
				ClientBlueprintRequirementScope.PERSONAL }) {
			for (ClientBlueprintRequirement requirement : meta.getRequirementsByScope(scope)) {
				if (requirement instanceof ClientBlueprintBranding) {
					ClientBlueprintRequirement result = merged != null ? requirement.mergeWith(merged) : null;
					merged = (ClientBlueprintBranding) (result != null ? result : requirement);
				}
			}
		}
		return merged;
	}

	private static ClientBlueprint readLocal(String id) throws CoreException {
		try {
			return ClientBlueprintStorage.readLatestSnapshot(id);
		} catch (IOException e) {
			throw error("Unable to read local blueprint " + id, e);
		}
	}

	/** @return null when the server took the changes, else why not */
	private static String pushToServer(ClientBlueprint local) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("putBlueprint");
		ClientBlueprint.writeSnapshot(local,
				MaynstallElements.createElement(request.getRequestData(), "blueprint"), false);
		Element result = MaynstallElements.findChildren(request.execute().getResponseData(), "blueprint").get(0);
		String status = result.getAttribute("status");
		local.logToAudit("Sent queued changes to the server: {0}", new Object[] { status });
		return "accepted".equals(status) || "orphaned".equals(status) ? null : result.getAttribute("message");
	}

	/** @return the server copy, or null when the server has none */
	private static ClientBlueprint pullFromServer(String id) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("getBlueprint");
		MaynstallElements.createElement(request.getRequestData(), "blueprint").setAttribute("id", id);
		List<Element> copies = MaynstallElements.findChildren(request.execute().getResponseData(), "blueprint");
		return copies.isEmpty() ? null : new ClientBlueprint(copies.get(0), -1);
	}

	private static CoreException error(String message, Exception cause) {
		return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, message, cause));
	}
}
