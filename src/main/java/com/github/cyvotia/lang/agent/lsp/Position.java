package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * Zero-based line and character offset within the line, as in LSP.
 */
@Value
public class Position {
    @SerializedName("line")
    int line;

    @SerializedName("character")
    int character;

    @NotNull
    public static Position of(int line, int character) {
        return new Position(line, character);
    }
}
