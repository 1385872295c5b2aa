// Stand-in for the Pulse client platform: a launcher operation that may run in the background.
package com.privavik.pulse2.client.common.launcher;

public class BackgroundableOperation {
	private final String title;

	public BackgroundableOperation(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
