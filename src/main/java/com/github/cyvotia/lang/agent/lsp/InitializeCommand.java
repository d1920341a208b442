/*
 * Describes the JSON-RPC "initialize" request as an immutable Lombok @Value with an all-args
 * constructor and getters. Gson writes each field under its @SerializedName key, and
 * getResponseType tells the caller to read the reply as InitializeResult.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Value
public class InitializeCommand implements JsonRpcCommand<InitializeResult> {

    @SerializedName("capabilities")
    @NotNull
    ClientCapabilities capabilities;
    @SerializedName("clientInfo")
    @NotNull
    NameAndVersion clientInfo;
    @SerializedName("initializationOptions")
    @NotNull
    InitializationOptions initializationOptions;
    @SerializedName("processId")
    @NotNull
    long processId;
    @SerializedName("workspaceFolders")
    @Nullable
    List<WorkspaceFolder> workspaceFolders;

    /**
     * This is the fixed method name of this command. The JsonRpcCommand type argument and
     * getResponseType both name InitializeResult, so change them together.
     */
    @NotNull
    @Override
    public String getCommandName() {
        return "initialize";
    }

    @NotNull
    @Override
    public Class<InitializeResult> getResponseType() {
        return InitializeResult.class;
    }

    @Value
    public static class NameAndVersion {

        @SerializedName("name")
        @NotNull
        String name;
        @SerializedName("version")
        String version;
        @SerializedName("readableName")
        String readableName;

    }

    /**
     * These values are sent under "initializationOptions". The editor and plugin entries are
     * required, and the others carry no nullness annotation.
     */
    @Value
    public static class InitializationOptions {

        @SerializedName("editorInfo")
        @NotNull
        NameAndVersion editorInfo;
        @SerializedName("editorPluginInfo")
        @NotNull
        NameAndVersion editorPluginInfo;
        @SerializedName("copilotCapabilities")
        CopilotCapabilities copilotCapabilities;
        @SerializedName("githubAppId")
        String githubAppId;
        @SerializedName("copilotIntegrationId")
        String copilotIntegrationId;

    }

}
