// Stand-in for the Pulse client platform: thrown when a profile lock cannot be obtained.
package com.privavik.pulse.compatibility;

public class LockFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public LockFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
