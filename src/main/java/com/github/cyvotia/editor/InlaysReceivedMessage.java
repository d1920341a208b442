package com.github.cyvotia.editor;

import com.github.cyvotia.completions.CopilotInlayList;
import com.github.cyvotia.request.EditorRequest;
import com.intellij.util.messages.Topic;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A listener for application-level messages that the inlays have been received.
 */
public interface InlaysReceivedMessage
{
    /**
     * The topic for this message.
     */
    @Topic.AppLevel Topic<InlaysReceivedMessage> TOPIC = Topic.create("copilot.inlaysReceived", InlaysReceivedMessage.class);

    /**
     * Called when inlays have been received.
     *
     * @param request The request that generated the inlays.
     * @param inlaysRes The list of inlays received.
     */
    void inlaysReceived(@NotNull EditorRequest request, @NotNull final List<CopilotInlayList> inlaysRes);
}
