package com.remote.core;

import com.comm.net.DataListener;

/**
 * Replacement for the maker's com.remote.core library: what a session binder is to a transport,
 * the receiver of its frames.
 */
public interface SessionCallback extends DataListener {
}
