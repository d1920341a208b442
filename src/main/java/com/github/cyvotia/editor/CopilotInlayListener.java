package com.github.cyvotia.editor;

import com.github.cyvotia.request.EditorRequest;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.util.messages.Topic;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Subscribe to inlay change events.
 */
public interface CopilotInlayListener
{
    /** Subscribe to inlay change events. */
    @Topic.AppLevel
    Topic<CopilotInlayListener> TOPIC = Topic.create("copilot.inlaysUpdate", CopilotInlayListener.class);

    /**
     * Called after the specified inlays are inserted in to an editor.
     *
     * @param request the editor request the inlays came from
     * @param context the dispose context of the inlays
     * @param editor the editor the inlay is in
     * @param insertedInlays the inlays that were inserted
     */
    void inlaysUpdated(
            @NotNull EditorRequest request,
            @NotNull InlayDisposeContext context,
            @NotNull Editor editor,
            @NotNull List<Inlay<CopilotInlayRenderer>> insertedInlays);
}
