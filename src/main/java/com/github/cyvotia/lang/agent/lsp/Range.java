/*
 * Immutable pair of LSP positions used for completion and edit ranges; because end is exclusive, a
 * range whose start equals its end covers no text, such as an insertion point.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * Text range with an exclusive end, as in LSP.
 */
@Value
public class Range {
    @SerializedName("start")
    @NotNull
    Position start;

    @SerializedName("end")
    @NotNull
    Position end;

    @NotNull
    public static Range of(@NotNull Position start, @NotNull Position end) {
        return new Range(start, end);
    }
}
