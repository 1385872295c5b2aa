// Stand-in for the Pulse client platform: a requirement of a blueprint (base of the requirement kinds).
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.w3c.dom.Element;

/*
 * The plug-in makes cglib facades (subclasses) of the requirement kinds: every kind has a public no-arg
 * constructor, no method is final, and another requirement is read only through its public methods (the
 * fields of a facade are empty; its public calls go to the requirement it stands for).
 * Requirements are ordered by kind, then by identity (e.g. the catalog software id); a branding and a
 * properties requirement have no identity of their own (one per scope).
 */
public abstract class ClientBlueprintRequirement implements Comparable<ClientBlueprintRequirement>, Cloneable {

	public enum RequirementInstallState {
		INSTALLED, NEEDSUPDATE, NOTINSTALLED, UNKNOWN
	}

	static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning";

	private static final String IU_NAMESPACE = "org.eclipse.equinox.p2.iu";

	private ClientBlueprintRequirementScope scope;

	private RequirementInstallState installStateOverride;

	public ClientBlueprintRequirement() {
	}

	public void initialize(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

	public ClientBlueprintRequirementScope getScopeIfKnown() {
		return scope;
	}

	/** Dynamic requirements are computed by the client, not edited. */
	public boolean isModifiable() {
		return scope != ClientBlueprintRequirementScope.DYNAMIC;
	}

	public int compareTo(ClientBlueprintRequirement other) {
		int result = Integer.compare(kindOf(this), kindOf(other));
		if (result != 0) {
			return result;
		}
		return identityOf(this).compareTo(identityOf(other));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ClientBlueprintRequirement && compareTo((ClientBlueprintRequirement) obj) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * kindOf(this) + identityOf(this).hashCode();
	}

	@Override
	public ClientBlueprintRequirement clone() {
		try {
			return (ClientBlueprintRequirement) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** ERROR when the requirement is incomplete (e.g. it misses its identity). */
	public IStatus validate(Set<ClientBlueprintRequirement> requirements) {
		String problem = findProblem();
		if (problem != null) {
			return new Status(IStatus.ERROR, PLUGIN_ID, toPrettyString() + ": " + problem);
		}
		return Status.OK_STATUS;
	}

	/** @return what makes this requirement incomplete, or null */
	protected String findProblem() {
		return null;
	}

	/** Two requirements of the same kind and identity cannot stand in one scope. */
	public boolean conflictsWith(ClientBlueprintRequirement other) {
		return other != null && other != this && compareTo(other) == 0;
	}

	/**
	 * Merges this requirement (of a later scope) over one merged before: same kind and identity overrides it.
	 * 
	 * @return the merged requirement, or null when they do not merge
	 */
	public ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement alreadyMerged) {
		if (alreadyMerged != null && compareTo(alreadyMerged) == 0) {
			return this;
		}
		return null;
	}

	/** Writes the requirement into the given element; the attribute "class" names its kind. */
	public void toXML(Element element) {
		element.setAttribute("class", getClass().getName());
	}

	/** Reads the requirement from an element written by {@link #toXML(Element)}. */
	public void fromXML(Element element) {
	}

	public RequirementInstallState determineInstallState(IClientBlueprintMeta blueprint, IProfile profile) {
		if (installStateOverride != null) {
			return installStateOverride;
		}
		if (profile == null) {
			return RequirementInstallState.NOTINSTALLED;
		}
		return installStateIn(profile);
	}

	/** Requirements that do not name software are installed with the profile. */
	protected RequirementInstallState installStateIn(IProfile profile) {
		return RequirementInstallState.INSTALLED;
	}

	public void overrideInstallState(RequirementInstallState installState) {
		this.installStateOverride = installState;
	}

	/**
	 * INSTALLED when the profile holds an IU that provides the capability in the range, NEEDSUPDATE when it
	 * provides it in another version only, else NOTINSTALLED.
	 */
	protected static RequirementInstallState installStateOf(IProfile profile, String namespace, String name,
			VersionRange range) {
		String ns = namespace != null ? namespace : IU_NAMESPACE;
		IRequirement anyVersion = MetadataFactory.createRequirement(ns, name, VersionRange.emptyRange, null, false,
				false);
		IRequirement inRange = MetadataFactory.createRequirement(ns, name,
				range != null ? range : VersionRange.emptyRange, null, false, false);
		boolean found = false;
		for (IInstallableUnit iu : profile.query(QueryUtil.createIUAnyQuery(), null)) {
			if (inRange.isMatch(iu)) {
				return RequirementInstallState.INSTALLED;
			}
			found |= anyVersion.isMatch(iu);
		}
		return found ? RequirementInstallState.NEEDSUPDATE : RequirementInstallState.NOTINSTALLED;
	}

	public String toPrettyString() {
		String kind = getClass().getSimpleName().replace("ClientBlueprint", "");
		String identity = identityOf(this);
		return identity.isEmpty() ? kind : kind + " " + identity;
	}

	@Override
	public String toString() {
		return toPrettyString() + (scope != null ? " (" + scope + ")" : "");
	}

	static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	static void setAttribute(Element element, String name, Object value) {
		if (value != null) {
			element.setAttribute(name, value.toString());
		}
	}

	private static int kindOf(ClientBlueprintRequirement requirement) {
		if (requirement instanceof ClientBlueprintBranding) {
			return 0;
		} else if (requirement instanceof ClientBlueprintProperties) {
			return 1;
		} else if (requirement instanceof ClientBlueprintRequiredSoftware) {
			return 2;
		} else if (requirement instanceof ClientBlueprintRelatedSoftware) {
			return 3;
		} else if (requirement instanceof ClientBlueprintRequiredCapability) {
			return 4;
		} else if (requirement instanceof ClientBlueprintTouchpointData) {
			return 5;
		} else if (requirement instanceof ClientBlueprintSharedWithGroup) {
			return 6;
		} else if (requirement instanceof ClientBlueprintSharedWithMember) {
			return 7;
		}
		return 8;
	}

	/* read through public methods only: the requirement may be a facade */
	private static String identityOf(ClientBlueprintRequirement requirement) {
		if (requirement instanceof ClientBlueprintRequiredSoftware) {
			return number(((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID());
		} else if (requirement instanceof ClientBlueprintRelatedSoftware) {
			ClientBlueprintRelatedSoftware related = (ClientBlueprintRelatedSoftware) requirement;
			return number(related.getCatalogSoftwareID()) + "|" + text(related.getNamespace()) + "|"
					+ text(related.getName());
		} else if (requirement instanceof ClientBlueprintRequiredCapability) {
			ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) requirement;
			return text(capability.getNamespace()) + "|" + text(capability.getName());
		} else if (requirement instanceof ClientBlueprintTouchpointData) {
			return text(((ClientBlueprintTouchpointData) requirement).getKey());
		} else if (requirement instanceof ClientBlueprintSharedWithGroup) {
			return number(((ClientBlueprintSharedWithGroup) requirement).getGroupID());
		} else if (requirement instanceof ClientBlueprintSharedWithMember) {
			return number(((ClientBlueprintSharedWithMember) requirement).getMemberID());
		}
		return "";
	}

	private static String number(int value) {
		return Integer.toString(value);
	}

	private static String text(String value) {
		return value != null ? value : "";
	}
}
