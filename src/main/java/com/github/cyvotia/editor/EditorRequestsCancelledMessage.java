package com.github.cyvotia.editor;

import com.intellij.util.messages.Topic;

import javax.annotation.concurrent.Immutable;

/**
 * A listener for application-level messages that editor requests have been cancelled.
 */
@Immutable
public interface EditorRequestsCancelledMessage
{
    /**
     * The topic for this message.
     */
    @Topic.AppLevel
    Topic<EditorRequestsCancelledMessage> TOPIC = Topic.create("copilot.requestsCancelled",
                                                               EditorRequestsCancelledMessage.class);

    /**
     * Called when editor requests have been cancelled.
     *
     * @param count The number of cancelled requests.
     */
    void requestsCancelled(final int count);
}
