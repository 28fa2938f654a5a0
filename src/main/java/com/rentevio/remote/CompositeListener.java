package com.rentevio.remote;

/**
 * Lets one object handle session, state, peer and client events.
 */
public interface CompositeListener extends SessionEventListener, StateListener, SessionListener, PeerListener, ClientListener {
}
