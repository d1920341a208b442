/*
 * Immutable textDocument/didClose notification whose only payload is the identifier of the
 * document being closed, serialized under the key textDocument.
 */
package com.github.cyvotia.lang.agent.lsp.textDocument;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class DidCloseCommand implements JsonRpcNotification {

    @Override
    @NotNull
    public String getCommandName() {
        return "textDocument/didClose";
    }

    @SerializedName(value = "textDocument") @NotNull TextDocumentIdentifier textDocument;
}
