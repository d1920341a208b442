package com.github.cyvotia.lang.agent.lsp.textDocument;

import com.github.cyvotia.lang.agent.lsp.Range;
import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One change of a didChange notification: without a range the text replaces the whole document,
 * with a range it replaces just that range.
 */
@Value
@AllArgsConstructor
public class TextDocumentContentChangeEvent {
    @SerializedName("text")
    @NotNull
    String text;

    @SerializedName("range")
    @Nullable
    Range range;

    public TextDocumentContentChangeEvent(@NotNull String text) {
        this(text, null);
    }
}
