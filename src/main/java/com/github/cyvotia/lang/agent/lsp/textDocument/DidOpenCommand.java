/*
 * Immutable textDocument/didOpen notification carrying the full item of the opened document, sent
 * under the JSON key textDocument.
 */
package com.github.cyvotia.lang.agent.lsp.textDocument;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class DidOpenCommand implements JsonRpcNotification {
    @Override
    @NotNull
    public String getCommandName() {
        return "textDocument/didOpen";
    }

    @SerializedName(value = "textDocument") @NotNull TextDocumentItem textDocument;
}
