/*
 * Reply to a panel completions request, carrying the panel id and a target solution count; the
 * nested Solution and DoneStatus types, each a Lombok @Data holder, describe a single suggested
 * solution and a panel's completion status.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.lsp.Range;
import com.google.gson.annotations.SerializedName;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

@Data
public final class GetPanelCompletionsResult {
    @Data
    public static final class Solution {
        @SerializedName("panelId")
        @NotNull String panelId;

        @SerializedName("range")
        @NotNull Range range;

        @SerializedName("completionText")
        @NotNull String completionText;

        @SerializedName("displayText")
        @NotNull String displayText;

        @SerializedName("score")
        int score;

        @SerializedName("solutionId")
        @NotNull String solutionId;
    }

    @Data
    public static final class DoneStatus {
        @SerializedName("panelId")
        @NotNull String panelId;

        @SerializedName("status")
        @NotNull String status;

        /**
         * Read from the JSON key "message", not "errorMessage".
         */
        @SerializedName("message")
        @NotNull String errorMessage;

        /**
         * Exact, case-sensitive match; any other status, or null, makes both isError and isOk
         * return false.
         */
        public boolean isError() {
            return "Error".equals(status);
        }

        public boolean isOk() {
            return "OK".equals(status);
        }
    }

    @SerializedName("panelId")
    @NotNull public String panelId;

    @SerializedName("solutionCountTarget")
    public int solutionCountTarget;
}
