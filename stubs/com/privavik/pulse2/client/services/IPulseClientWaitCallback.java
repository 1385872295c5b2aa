// Stand-in for the Pulse client platform: the callback through which the client reports waiting (nothing called on it).
package com.privavik.pulse2.client.services;

public interface IPulseClientWaitCallback {
}
