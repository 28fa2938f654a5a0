package com.rentevio.remote;

/**
 * Single callback registered through addCompletionCallback, with no arguments.
 */
public interface CompletionCallback {
    void onComplete();
}
