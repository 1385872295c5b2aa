// Stand-in for the Pulse client platform: a launcher transition could not be made.
package com.privavik.pulse2.client.common.launcher;

public class TransitionFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public TransitionFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
