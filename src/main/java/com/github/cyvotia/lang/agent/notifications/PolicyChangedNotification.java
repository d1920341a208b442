/*
 * Gson-mapped payload of the policy/didChange notification. The dotted JSON keys map to flat
 * boolean fields, which stay false when a key is missing.
 */
package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

@Data
public class PolicyChangedNotification {
    @SerializedName("mcp.contributionPoint.enabled")
    boolean mcpContributionPointEnabled;
    @SerializedName("subagent.enabled")
    boolean subagentEnabled;

    public static final @NotNull String NAME = "policy/didChange";
}
