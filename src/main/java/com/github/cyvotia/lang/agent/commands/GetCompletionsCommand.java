/*
 * Request object for the "getCompletions" command: Lombok's @Value makes the three fields final
 * with getters and an all-argument constructor, Gson annotations fix their JSON keys, and the
 * response type ties the reply to GetCompletionsResult.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.completion.context.provider.ProvidedContexts;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Value
public class GetCompletionsCommand implements CompletionsCommand<GetCompletionsResult> {
    @SerializedName("doc")
    @NotNull Document doc;

    /**
     * Untyped key-value map that may be null.
     */
    @SerializedName("options")
    @Nullable
    Map<Object, Object> options;

    @SerializedName("contextItems")
    @Nullable
    ProvidedContexts contextItems;

    @Override
    public @NotNull String getCommandName() {
        return "getCompletions";
    }

    @Override
    public @NotNull Class<GetCompletionsResult> getResponseType() {
        return GetCompletionsResult.class;
    }
}
