// Stand-in for the Pulse client platform: an installed bundle (id and version), ordered by id then version.
package com.privavik.pulse2.common.util;

public class BundleIdentifier implements Comparable<BundleIdentifier> {

	private final String id;

	private final String version;

	public BundleIdentifier(String id, String version) {
		this.id = id;
		this.version = version;
	}

	public String getID() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	public int compareTo(BundleIdentifier other) {
		int result = id.compareTo(other.id);
		return result != 0 ? result : version.compareTo(other.version);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BundleIdentifier && compareTo((BundleIdentifier) obj) == 0;
	}

	@Override
	public int hashCode() {
		return id.hashCode() * 31 + version.hashCode();
	}

	@Override
	public String toString() {
		return id + "_" + version;
	}
}
