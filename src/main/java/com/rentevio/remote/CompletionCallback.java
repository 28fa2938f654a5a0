package com.rentevio.remote;

/**
 * Single callback registered through setCompletionCallback, with no arguments.
 */
public interface CompletionCallback {
    void onComplete();
}
