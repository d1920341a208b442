/*
 * Request for the "getPanelCompletions" command, carrying a required panel id and document plus an
 * optional options map; unlike the other completion requests it sends no context items, and its
 * reply is GetPanelCompletionsResult.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Value
public class GetPanelCompletionsCommand implements CompletionsCommand<GetPanelCompletionsResult> {
    @SerializedName("panelId")
    @NotNull String panelId;

    @SerializedName("doc")
    @NotNull Document doc;

    @SerializedName("options")
    @Nullable Map<Object, Object> options;

    @Override
    public @NotNull String getCommandName() {
        return "getPanelCompletions";
    }

    @Override
    public @NotNull Class<GetPanelCompletionsResult> getResponseType() {
        return GetPanelCompletionsResult.class;
    }
}
