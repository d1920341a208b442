package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.lsp.Position;
import com.github.cyvotia.lang.agent.lsp.Range;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answer to getCompletions and getCompletionsCycling.
 */
@Data
public class GetCompletionsResult {
    @SerializedName("completions")
    @NotNull
    List<Completion> completions = List.of();

    @Data
    public static class Completion {
        @SerializedName("uuid")
        @NotNull
        String uuid;

        /**
         * The full text of the lines covered by range after accepting.
         */
        @SerializedName("text")
        @NotNull
        String text;

        @SerializedName("range")
        @NotNull
        Range range;

        /**
         * The part of text that follows the cursor.
         */
        @SerializedName("displayText")
        @NotNull
        String displayText;

        @SerializedName("position")
        @Nullable
        Position position;

        @SerializedName("docVersion")
        int docVersion;
    }
}
