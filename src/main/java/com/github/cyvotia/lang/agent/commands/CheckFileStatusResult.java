package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * status is "included", "blocked" (see status.FileStatus) or "not_included"; reason explains a
 * block.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckFileStatusResult {
    @SerializedName("status")
    @Nullable
    String status;

    @SerializedName("reason")
    @Nullable
    String reason;
}
