// Stand-in for the Pulse client platform: remembers whether the client was online at the last check.
package com.privavik.pulse2.client.common;

public class OnlineStatusService {

	private static volatile boolean wasRecentlyOnline = false;

	public static boolean wasRecentlyOnline() {
		return wasRecentlyOnline;
	}

	public static void setWasRecentlyOnline(boolean online) {
		wasRecentlyOnline = online;
	}
}
