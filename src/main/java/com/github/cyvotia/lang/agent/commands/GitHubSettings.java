/*
 * Settings record whose single component may be null and is serialized under the JSON key
 * "copilot".
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public record GitHubSettings(
        @SerializedName("copilot")
        @Nullable
        CopilotSettings copilot
) {
}
