/*
 * Groups tool auto-approve settings, with terminal rules under terminal and file edit rules under
 * edit, both nullable.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public record CopilotToolsSettings(@SerializedName("terminal") @Nullable CopilotTerminalSettings terminal,
                                   @SerializedName("edit") @Nullable CopilotEditSettings edit) {
}
