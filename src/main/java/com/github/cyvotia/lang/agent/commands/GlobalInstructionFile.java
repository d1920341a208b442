/*
 * Immutable pair of an instruction file's name and content, mapped to the JSON keys "fileName" and
 * "content".
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

public record GlobalInstructionFile(
        @SerializedName("fileName") @NotNull String fileName,
        @SerializedName("content") @NotNull String content
) {
}
