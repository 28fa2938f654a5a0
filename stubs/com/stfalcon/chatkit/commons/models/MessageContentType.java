/*
 * Replacement for ChatKit (com.github.stfalcon:chatkit is not served): a message with content
 * beside its text; Image is one with a picture, shown by the image holders.
 */
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {

    interface Image extends IMessage {
        String getImageUrl();
    }
}
