/*
 * Agent options, each stored under the JSON key given by its SerializedName annotation.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * Every component is a nullable boxed type, so an unset value stays null instead of defaulting to
 * false or zero, and tool approval rules nest under tools.
 */
public record CopilotAgentSettings(@SerializedName("toolConfirmAutoApprove") @Nullable Boolean toolConfirmAutoApprove,
                                   @SerializedName("trustToolAnnotations") @Nullable Boolean trustToolAnnotations,
                                   @SerializedName("maxToolCallingLoop") @Nullable Integer maxToolCallingLoop,
                                   @SerializedName("tools") @Nullable CopilotToolsSettings tools) {
}
