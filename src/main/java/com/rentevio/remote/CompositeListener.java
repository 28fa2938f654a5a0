/*
 * Joins five listener interfaces so that one object can take all of their callbacks.
 */
package com.rentevio.remote;

public interface CompositeListener extends SessionUpdateListener, StateChangeListener, SessionListener, PeerListener, ClientListener {
}
