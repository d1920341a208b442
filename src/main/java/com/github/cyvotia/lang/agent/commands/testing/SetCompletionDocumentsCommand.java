/*
 * Describes a testing/setCompletionDocuments request that carries a list of document strings and a
 * basename, with the reply read as a String.
 */
package com.github.cyvotia.lang.agent.commands.testing;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * Lombok adds getters for both fields and a constructor taking documents first, then basename.
 */
@Getter
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public final class SetCompletionDocumentsCommand implements JsonRpcCommand<String> {
    @SerializedName("documents")
    private final List<String> documents;
    @SerializedName("basename")
    private final String basename;

    /**
     * Constructor for callers that have only document contents. It sets basename to an empty
     * string rather than leaving it null, so Gson still writes the field.
     */
    public SetCompletionDocumentsCommand(List<String> fileContents) {
        this.documents = fileContents;
        this.basename = "";
    }

    @Override
    public @NotNull String getCommandName() {
        return "testing/setCompletionDocuments";
    }

    @Override
    public @NotNull Class<String> getResponseType() {
        return String.class;
    }
}
