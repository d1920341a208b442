/*
 * Mutable payload of the didChangeStatus notification: a status kind, a busy flag and an optional
 * message.
 */
package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
public class StatusNotification {
    @NotNull
    @SerializedName(value = "kind") Status kind;
    @NotNull
    @SerializedName(value = "busy") boolean busy;
    @Nullable
    @SerializedName(value = "message") String message;

    /**
     * Each constant is serialized under its exact name, so incoming strings must match these
     * spellings; Gson maps an unknown value to null.
     */
    public enum Status {
        @SerializedName(value = "NotAuthorized") NotAuthorized,
        @SerializedName(value = "Normal") Normal,
        @SerializedName(value = "Error") Error,
        @SerializedName(value = "Warning") Warning,
        @SerializedName(value = "Inactive") Inactive;
    }

    public static final @NotNull String NAME = "didChangeStatus";
}
