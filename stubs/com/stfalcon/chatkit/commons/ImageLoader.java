/*
 * Replacement for ChatKit (com.github.stfalcon:chatkit is not served): loads a picture (an image
 * message, an avatar) into a view; the app supplies it.
 */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {

    void loadImage(ImageView imageView, String url);
}
