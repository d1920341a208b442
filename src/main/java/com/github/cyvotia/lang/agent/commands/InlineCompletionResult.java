/*
 * Reply to an inline completion request: Gson fills the completions list from the JSON "items"
 * key, and each item can report a uuid taken from its attached command.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.lsp.Range;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;
import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
public class InlineCompletionResult {
    @SerializedName("items")
    @NotNull
    List<InlineCompletion> completions;

    @Value
    public static class InlineCompletion {
        @SerializedName("insertText")
        @NotNull
        String insertText;

        @SerializedName("filterText")
        String filterText;

        @SerializedName("range")
        @NotNull
        Range range;

        @SerializedName("command")
        Command command;

        /**
         * Returns null when the item has no command or the command has no arguments; otherwise
         * returns the first argument's toString, so arguments ["abc", 5] give "abc".
         */
        @Nullable
        public String getUuid() {
            if (command == null) {
                return null;
            }
            if (command.arguments.isEmpty()) {
                return null;
            }
            return command.arguments.get(0).toString();
        }

    }

    @Data
    static class Command {
        @SerializedName("title")
        @NotNull
        String title;

        @SerializedName("command")
        @NotNull
        String command;

        /**
         * getUuid reads only index 0 of this list, so the order of the arguments matters.
         */
        @SerializedName("arguments")
        @NotNull
        List<Object> arguments;
    }
}
