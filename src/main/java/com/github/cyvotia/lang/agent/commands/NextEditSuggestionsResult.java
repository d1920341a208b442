package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.lsp.Range;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answer to textDocument/copilotInlineEdit: the suggested edits, best first.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NextEditSuggestionsResult {
    /**
     * Read from the JSON key "edits".
     */
    @SerializedName("edits")
    @NotNull
    List<NextEditSuggestions> completions = List.of();

    /**
     * One edit: replace range (in the document version of the request) with text. uuid identifies
     * it in notifyShown/notifyAccepted/notifyRejected.
     */
    @Value
    public static class NextEditSuggestions {
        @SerializedName("range")
        @NotNull
        Range range;

        @SerializedName("text")
        @NotNull
        String text;

        @SerializedName("uuid")
        @Nullable
        String uuid;
    }
}
