package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells the server that the suggestion with this uuid was accepted; acceptedLength is the number
 * of characters taken for a partial acceptance, or null for the whole suggestion.
 */
@Value
public class NotifyAcceptedCommand implements JsonRpcCommand<String> {
    @SerializedName("uuid")
    @NotNull
    String uuid;

    @SerializedName("acceptedLength")
    @Nullable
    Integer acceptedLength;

    @Override
    public @NotNull String getCommandName() {
        return "notifyAccepted";
    }

    @Override
    public @NotNull Class<String> getResponseType() {
        return String.class;
    }
}
