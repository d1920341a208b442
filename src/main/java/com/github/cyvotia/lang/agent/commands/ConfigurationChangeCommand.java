/*
 * Notification sent as workspace/didChangeConfiguration, whose params hold the single key settings
 * with the whole EditorSettings object; as a notification it expects no response from the server.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * LSP workspace/didChangeConfiguration carrying the complete editor settings.
 */
@Value
public class ConfigurationChangeCommand implements JsonRpcNotification {
    @SerializedName("settings")
    @NotNull
    EditorSettings settings;

    @Override
    public @NotNull String getCommandName() {
        return "workspace/didChangeConfiguration";
    }
}
