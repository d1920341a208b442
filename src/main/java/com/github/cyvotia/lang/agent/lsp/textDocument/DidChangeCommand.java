/*
 * Immutable payload for the textDocument/didChange notification: the identifier of a versioned
 * document plus its list of content changes, each serialized by Gson under its annotated key.
 */
package com.github.cyvotia.lang.agent.lsp.textDocument;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
@AllArgsConstructor
public class DidChangeCommand implements JsonRpcNotification {
    @Override
    @NotNull
    public String getCommandName() {
        return "textDocument/didChange";
    }

    @SerializedName(value = "textDocument") @NotNull VersionedTextDocumentIdentifier textDocument;
    @SerializedName(value = "contentChanges") List<TextDocumentContentChangeEvent> contentChanges;

    /**
     * Wraps one change event with List.of, which throws on a null event and gives an unmodifiable
     * list.
     */
    public DidChangeCommand(@NotNull VersionedTextDocumentIdentifier textDocument, @NotNull TextDocumentContentChangeEvent event) {
        this(textDocument, List.of(event));
    }
}
