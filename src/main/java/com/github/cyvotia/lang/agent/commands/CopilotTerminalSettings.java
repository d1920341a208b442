/*
 * Terminal auto-approve rules, kept as a map from a rule string to an approval flag and serialized
 * as a JSON object.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public record CopilotTerminalSettings(@SerializedName("autoApprove") @Nullable Map<String, Boolean> autoApprove) {
}
