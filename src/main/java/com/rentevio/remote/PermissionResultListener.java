package com.rentevio.remote;

/**
 * Receives the slide thumbnails of the running presentation and the current, 1-based slide.
 */
public interface PermissionResultListener {
    void onSlidesChanged(String[] slidePaths, int currentSlide);
}
