/*
 * The Copilot section of the agent settings, with each component mapped to a JSON key.
 * EditorSettings.basedOn fills it: mcp and the two global instruction strings hold raw file
 * contents, and the two global lists carry name and content pairs. Both location fields are null
 * when no project with a base path is found.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public record CopilotSettings(@SerializedName("fetchStrategy") @Nullable FetchStrategy fetchStrategy,
                              @SerializedName("selectedCompletionModel") @Nullable String selectedCompletionModel,
                              @SerializedName("agent") @Nullable CopilotAgentSettings agent,
                              @SerializedName("mcp") @Nullable String mcp,
                              @SerializedName("globalCopilotInstructions") @Nullable String globalCopilotInstructions,
                              @SerializedName("globalGitCommitInstructions") @Nullable String globalGitCommitInstructions,
                              @SerializedName("globalInstructionFiles") @Nullable List<GlobalInstructionFile> globalInstructionFiles,
                              @SerializedName("globalPromptFiles") @Nullable List<GlobalPromptFile> globalPromptFiles,
                              @SerializedName("instructionFileLocations") @Nullable WorkspaceFileLocations instructionFileLocations,
                              @SerializedName("promptFileLocations") @Nullable WorkspaceFileLocations promptFileLocations) {
}
