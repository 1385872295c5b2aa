// Stand-in for the Pulse client platform: the Pulse server's state, in memory (server copies of blueprints with a revision per scope).
package org.eclipse.maynstall.client.core;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * Seeding: {@link #signIn(int)}, {@link #putBlueprint(ClientBlueprint)}, {@link #putRequirement},
 * {@link #removeBlueprint(String)}. {@link MaynstallActionRequest#execute()} answers the actions
 * {@code syncBlueprints}, {@code getBlueprint}, {@code putBlueprint} and {@code deleteBlueprint} from this state.
 * A server copy is found by its primary ID or by an ID it represents.
 */
public class MaynstallServer {

	private static final Map<String, ClientBlueprint> COPIES = new TreeMap<String, ClientBlueprint>();

	/* the requirements of each scope at each of its revisions ("id|scope|revision"), to tell what a client changed */
	private static final Map<String, String> HISTORY = new HashMap<String, String>();

	private static int signedInUserID = -1;

	/** Seeding: the user whose client talks to the server (whose blueprints {@code syncBlueprints} lists). */
	public static synchronized void signIn(int userID) {
		signedInUserID = userID;
	}

	/**
	 * Seeding: stores a copy of the blueprint as the server copy, in the server's format (compatibility 3.0.0);
	 * a scope without a server revision gets 0.
	 */
	public static synchronized void putBlueprint(ClientBlueprint blueprint) {
		ClientBlueprint copy = copyOf(blueprint);
		copy.setCompatibilityVersion(Version.createOSGi(3, 0, 0));
		for (ClientBlueprintRequirementScope scope : serverScopes()) {
			if (copy.getServerRevisionForScope(scope) < 0) {
				copy.setServerRevisionForScope(scope, 0);
			}
		}
		copy.setRequirements(ClientBlueprintRequirementScope.DYNAMIC, new ArrayList<ClientBlueprintRequirement>());
		copy.setQueuedChanges(false);
		COPIES.put(copy.getPrimaryID(), copy);
		for (ClientBlueprintRequirementScope scope : serverScopes()) {
			record(copy, scope);
		}
	}

	/**
	 * Seeding: a change made on the server: adds a copy of the requirement to the scope (replacing one of the
	 * same identity), and raises the scope's revision and the blueprint's.
	 */
	public static synchronized void putRequirement(String id, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		ClientBlueprint copy = find(id);
		if (copy == null) {
			throw new IllegalArgumentException("The server has no blueprint " + id);
		}
		copy.addRequirement(scope, requirement.clone());
		copy.setServerRevisionForScope(scope, copy.getServerRevisionForScope(scope) + 1);
		copy.setRevision(copy.getRevision() + 1);
		record(copy, scope);
	}

	/** Seeding: the server no longer has the blueprint. */
	public static synchronized void removeBlueprint(String id) {
		ClientBlueprint copy = find(id);
		if (copy != null) {
			COPIES.remove(copy.getPrimaryID());
			HISTORY.keySet().removeIf(key -> key.startsWith(copy.getPrimaryID() + "|"));
		}
	}

	static synchronized boolean answer(String action, Element request, Element response) {
		if ("syncBlueprints".equals(action)) {
			syncBlueprints(request, response);
		} else if ("getBlueprint".equals(action)) {
			for (Element asked : MaynstallElements.findChildren(request, "blueprint")) {
				ClientBlueprint copy = find(asked.getAttribute("id"));
				if (copy != null) {
					ClientBlueprint.writeSnapshot(copy, MaynstallElements.createElement(response, "blueprint"), false);
				}
			}
		} else if ("putBlueprint".equals(action)) {
			for (Element pushed : MaynstallElements.findChildren(request, "blueprint")) {
				receive(new ClientBlueprint(pushed, -1), MaynstallElements.createElement(response, "blueprint"));
			}
		} else if ("deleteBlueprint".equals(action)) {
			for (Element asked : MaynstallElements.findChildren(request, "blueprint")) {
				removeBlueprint(asked.getAttribute("id"));
			}
		} else {
			return false;
		}
		return true;
	}

	/*
	 * Each asked blueprint: "needssync" when a scope's server revision is newer than the one the client sent (or
	 * the server knows it under another primary ID, or the client never sent it), "orphaned" when the server no
	 * longer has it, else "uptodate". Then the signed-in user's server copies the client did not ask about, "new".
	 */
	private static void syncBlueprints(Element request, Element response) {
		Set<String> answered = new HashSet<String>();
		for (Element asked : MaynstallElements.findChildren(request, "blueprint")) {
			String id = asked.getAttribute("id");
			ClientBlueprint copy = find(id);
			boolean everSynced = false;
			String status = "uptodate";
			for (ClientBlueprintRequirementScope scope : serverScopes()) {
				String attribute = scope.name().toLowerCase();
				long clientRevision = asked.hasAttribute(attribute) ? Long.parseLong(asked.getAttribute(attribute)) : -1;
				everSynced |= clientRevision >= 0;
				if (copy != null && copy.getServerRevisionForScope(scope) > clientRevision) {
					status = "needssync";
				}
			}
			if (copy == null) {
				status = everSynced ? "orphaned" : "needssync";
			} else {
				answered.add(copy.getPrimaryID());
				if (!copy.getPrimaryID().equals(id)) {
					status = "needssync";
				}
			}
			Element answer = MaynstallElements.createElement(response, "blueprint");
			answer.setAttribute("id", id);
			answer.setAttribute("status", status);
		}
		for (ClientBlueprint copy : COPIES.values()) {
			if (copy.getUserID() == signedInUserID && !answered.contains(copy.getPrimaryID())) {
				Element answer = MaynstallElements.createElement(response, "blueprint");
				answer.setAttribute("id", copy.getPrimaryID());
				answer.setAttribute("status", "new");
			}
		}
	}

	/*
	 * Takes the client's changes: a blueprint never synced becomes a server copy. Otherwise a modifiable scope
	 * that the client changed (it differs from the server's scope at the revision the client took) replaces the
	 * server's and gets a new revision, unless the server changed that scope since the client took it (a
	 * concurrent modification: nothing is taken).
	 */
	private static void receive(ClientBlueprint pushed, Element answer) {
		answer.setAttribute("id", pushed.getPrimaryID());
		ClientBlueprint copy = find(pushed.getPrimaryID());
		if (copy == null) {
			if (pushed.isServerBased()) {
				answer.setAttribute("status", "orphaned");
				answer.setAttribute("message", "The server no longer has " + pushed.getPrimaryID());
			} else {
				pushed.setRevision(pushed.getRevision() + 1);
				putBlueprint(pushed);
				answer.setAttribute("status", "accepted");
			}
			return;
		}
		List<ClientBlueprintRequirementScope> changed = new ArrayList<ClientBlueprintRequirementScope>();
		for (ClientBlueprintRequirementScope scope : serverScopes()) {
			long takenRevision = pushed.getServerRevisionForScope(scope);
			String taken = HISTORY.get(copy.getPrimaryID() + "|" + scope + "|" + takenRevision);
			String now = requirementsText(pushed, scope);
			if (pushed.isScopeModifiable(scope) && !now.equals(taken != null ? taken : requirementsText(copy, scope))) {
				if (copy.getServerRevisionForScope(scope) > takenRevision) {
					answer.setAttribute("status", "conflict");
					answer.setAttribute("message", "CONMODEXC: the " + scope + " requirements of "
							+ copy.getPrimaryID() + " were changed on the server meanwhile");
					return;
				}
				changed.add(scope);
			}
		}
		for (ClientBlueprintRequirementScope scope : changed) {
			copy.setRequirements(scope, pushed.getRequirementsByScope(scope));
			copy.setServerRevisionForScope(scope, copy.getServerRevisionForScope(scope) + 1);
			record(copy, scope);
		}
		if (!changed.isEmpty()) {
			copy.setRevision(copy.getRevision() + 1);
		}
		answer.setAttribute("status", "accepted");
	}

	private static void record(ClientBlueprint copy, ClientBlueprintRequirementScope scope) {
		HISTORY.put(copy.getPrimaryID() + "|" + scope + "|" + copy.getServerRevisionForScope(scope),
				requirementsText(copy, scope));
	}

	/* the scope's requirements as their XML */
	private static String requirementsText(IClientBlueprintMeta meta, ClientBlueprintRequirementScope scope) {
		Element snapshot = ClientBlueprint.newSnapshotElement();
		ClientBlueprint.writeSnapshot(meta, snapshot, false);
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter text = new StringWriter();
			for (Element scopeElement : MaynstallElements.findChildren(snapshot, "scope")) {
				if (scope.name().equals(scopeElement.getAttribute("name"))) {
					for (Element requirement : MaynstallElements.findChildren(scopeElement, "requirement")) {
						transformer.transform(new DOMSource(requirement), new StreamResult(text));
					}
				}
			}
			return text.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ClientBlueprint find(String id) {
		ClientBlueprint copy = COPIES.get(id);
		if (copy == null) {
			for (ClientBlueprint candidate : COPIES.values()) {
				if (candidate.containsID(id)) {
					return candidate;
				}
			}
		}
		return copy;
	}

	private static ClientBlueprint copyOf(IClientBlueprintMeta meta) {
		Element snapshot = ClientBlueprint.newSnapshotElement();
		ClientBlueprint.writeSnapshot(meta, snapshot, false);
		return new ClientBlueprint(snapshot, -1);
	}

	/* DYNAMIC requirements are computed by each client, never kept on the server */
	private static List<ClientBlueprintRequirementScope> serverScopes() {
		List<ClientBlueprintRequirementScope> scopes = new ArrayList<ClientBlueprintRequirementScope>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			if (scope != ClientBlueprintRequirementScope.DYNAMIC) {
				scopes.add(scope);
			}
		}
		return scopes;
	}
}
