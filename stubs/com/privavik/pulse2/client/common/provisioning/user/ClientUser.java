// Stand-in for the Pulse client platform: the signed-in client user, handed on to the launcher flow.
package com.privavik.pulse2.client.common.provisioning.user;

public class ClientUser {
}
