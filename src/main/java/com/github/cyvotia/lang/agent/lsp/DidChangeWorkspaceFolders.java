/*
 * Notification sent as workspace/didChangeWorkspaceFolders; its params hold the single key event,
 * a WorkspaceFoldersChangeEvent naming folders added and removed, and no response is expected.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * LSP workspace/didChangeWorkspaceFolders: folders added to and removed from the workspace.
 */
@Value
public class DidChangeWorkspaceFolders implements JsonRpcNotification {
    @SerializedName("event")
    @NotNull
    WorkspaceFoldersChangeEvent event;

    @Override
    public @NotNull String getCommandName() {
        return "workspace/didChangeWorkspaceFolders";
    }
}
