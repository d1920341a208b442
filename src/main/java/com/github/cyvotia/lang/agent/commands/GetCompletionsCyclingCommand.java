/*
 * Request with the same fields, JSON keys and GetCompletionsResult reply as the plain completions
 * command; only the command name differs.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.completion.context.provider.ProvidedContexts;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Value
public class GetCompletionsCyclingCommand implements CompletionsCommand<GetCompletionsResult> {
    @SerializedName("doc")
    @NotNull Document doc;

    @SerializedName("options")
    @Nullable
    Map<Object, Object> options;

    @SerializedName("contextItems")
    @Nullable
    ProvidedContexts contextItems;

    @Override
    public @NotNull String getCommandName() {
        // This name is the only value that separates this request from "getCompletions".
        return "getCompletionsCycling";
    }

    @Override
    public @NotNull Class<GetCompletionsResult> getResponseType() {
        return GetCompletionsResult.class;
    }
}
