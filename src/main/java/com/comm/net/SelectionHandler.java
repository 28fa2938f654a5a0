/*
 * Callback stored on a SelectionKey, called with its selector when the key is ready.
 */
package com.comm.net;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Attached to a SelectionKey; called when the key is selected.
 */
public interface SelectionHandler {
    void handle(Selector selector, SelectionKey key);
}
