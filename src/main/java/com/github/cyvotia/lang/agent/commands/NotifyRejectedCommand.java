package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the server that the suggestions with these uuids were shown and dismissed.
 */
@Value
public class NotifyRejectedCommand implements JsonRpcCommand<String> {
    @SerializedName("uuids")
    @NotNull
    List<String> uuids;

    @Override
    public @NotNull String getCommandName() {
        return "notifyRejected";
    }

    @Override
    public @NotNull Class<String> getResponseType() {
        return String.class;
    }
}
