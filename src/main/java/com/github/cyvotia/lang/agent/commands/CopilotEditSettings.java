/*
 * Holds the edit auto-approve rules as a nullable list.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public record CopilotEditSettings(@SerializedName("autoApprove") @Nullable List<FileSafetyRule> autoApprove) {

    /**
     * Stores the list as given, without copying it; a null argument leaves autoApprove null.
     */
    public static CopilotEditSettings fromStructuredFormat(List<FileSafetyRule> rules) {
        return new CopilotEditSettings(rules);
    }
}
