// Stand-in for the Pulse client platform: a state of the launcher flow.
package com.privavik.pulse2.client.common.launcher;

public class State {
}
