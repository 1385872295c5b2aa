// Stand-in for the Pulse client platform: in-memory p2 profile registry (p2's own Profile class).
package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

class ProfileRegistry implements IProfileRegistry {
	private final Map<String, Profile> profiles = new LinkedHashMap<String, Profile>();

	public synchronized IProfile getProfile(String id) {
		return profiles.get(id);
	}

	public synchronized IProfile getProfile(String id, long timestamp) {
		Profile profile = profiles.get(id);
		return profile != null && profile.getTimestamp() == timestamp ? profile : null;
	}

	/**
	 * Keeps only each profile's current state, so this gives at most one timestamp, while p2's
	 * profile registry lists every stored state.
	 */
	public synchronized long[] listProfileTimestamps(String id) {
		Profile profile = profiles.get(id);
		return profile == null ? new long[0] : new long[] { profile.getTimestamp() };
	}

	public synchronized IProfile[] getProfiles() {
		return profiles.values().toArray(new IProfile[profiles.size()]);
	}

	public IProfile addProfile(String id) throws ProvisionException {
		return addProfile(id, new HashMap<String, String>());
	}

	public synchronized IProfile addProfile(String id, Map<String, String> properties) throws ProvisionException {
		if (profiles.containsKey(id)) {
			throw new ProvisionException("Profile " + id + " already exists");
		}
		Profile profile = new Profile(null, id, null, properties);
		profile.setTimestamp(System.currentTimeMillis());
		profiles.put(id, profile);
		return profile;
	}

	public synchronized boolean containsProfile(String id) {
		return profiles.containsKey(id);
	}

	public synchronized void removeProfile(String id, long timestamp) throws ProvisionException {
		if (getProfile(id, timestamp) != null) {
			profiles.remove(id);
		}
	}

	public synchronized void removeProfile(String id) {
		profiles.remove(id);
	}

	public synchronized boolean isCurrent(IProfile profile) {
		return profiles.get(profile.getProfileId()) == profile;
	}

	/**
	 * Profile state properties throw in this stub, while p2's registry stores them per profile
	 * state.
	 */
	public IStatus setProfileStateProperties(String id, long timestamp, Map<String, String> properties) {
		throw new UnsupportedOperationException();
	}

	public IStatus setProfileStateProperty(String id, long timestamp, String key, String value) {
		throw new UnsupportedOperationException();
	}

	public Map<String, String> getProfileStateProperties(String id, long timestamp) {
		throw new UnsupportedOperationException();
	}

	public Map<String, String> getProfileStateProperties(String id, String key) {
		throw new UnsupportedOperationException();
	}

	public IStatus removeProfileStateProperties(String id, long timestamp, Collection<String> keys) {
		throw new UnsupportedOperationException();
	}
}
