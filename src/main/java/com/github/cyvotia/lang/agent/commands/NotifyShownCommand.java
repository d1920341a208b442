package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the server that the suggestion with this uuid is now visible to the user.
 */
@Value
public class NotifyShownCommand implements JsonRpcCommand<String> {
    @SerializedName("uuid")
    @NotNull
    String uuid;

    @Override
    public @NotNull String getCommandName() {
        return "notifyShown";
    }

    @Override
    public @NotNull Class<String> getResponseType() {
        return String.class;
    }
}
