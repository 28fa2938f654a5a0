/*
 * An empty interface; objects of this type are passed to RemoteSession.addMarkerListener.
 */
package com.rentevio.remote;

public interface Marker {
}
