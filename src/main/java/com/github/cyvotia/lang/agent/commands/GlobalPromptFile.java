/*
 * Immutable pair of a prompt file's name and content, with the same JSON keys as
 * GlobalInstructionFile.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

public record GlobalPromptFile (
        @SerializedName("fileName") @NotNull String fileName,
        @SerializedName("content") @NotNull String content
){
}
