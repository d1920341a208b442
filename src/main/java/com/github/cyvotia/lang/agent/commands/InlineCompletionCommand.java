/*
 * Immutable inline-completion request whose fields Gson writes under their SerializedName keys,
 * while getCommandName and getResponseType give the RPC layer the method name
 * "textDocument/inlineCompletion" and InlineCompletionResult as the class for the reply.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.completion.context.provider.ProvidedContexts;
import com.github.cyvotia.lang.agent.lsp.Position;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Value
public class InlineCompletionCommand implements CompletionsCommand<InlineCompletionResult> {
    @SerializedName("textDocument")
    @NotNull
    InlineCompletionDocument textDocument;

    @SerializedName("position")
    @NotNull
    Position position;

    /**
     * The three fields from here on are marked Nullable, so a caller may pass null for them, while
     * the document and position are marked NotNull.
     */
    @SerializedName("formattingOptions")
    @Nullable
    FormattingOptions formattingOptions;

    @SerializedName("context")
    @Nullable
    InlineCompletionContext context;

    @SerializedName("contextItems")
    @Nullable
    ProvidedContexts contextItems;

    @Override
    public @NotNull String getCommandName() {
        return "textDocument/inlineCompletion";
    }

    @Override
    public @NotNull Class<InlineCompletionResult> getResponseType() {
        return InlineCompletionResult.class;
    }
}
