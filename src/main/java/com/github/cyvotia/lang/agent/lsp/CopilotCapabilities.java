/*
 * Holds a set of boolean feature flags, each serialized by Gson under its annotated JSON key.
 * Lombok @Value makes the fields private and final and adds getters.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

@Value
public class CopilotCapabilities {
    /**
     * These are primitive booleans, so an unset flag is written as false rather than left out.
     */
    @SerializedName("fetch") boolean fetch;
    @SerializedName("watchedFiles") boolean watchedFiles;
    @SerializedName("didChangeFeatureFlags") boolean didChangeFeatureFlags;
    @SerializedName("mcpSampling") boolean mcpSampling;
    @SerializedName("mcpElicitation") boolean mcpElicitation;
    @SerializedName("stateDatabase") boolean stateDatabase;
    @SerializedName("subAgent") boolean subAgent;
    @SerializedName("mcpServerManagement") boolean mcpServerManagement;
    @SerializedName("mcpAllowlist") boolean mcpAllowlist;
    @SerializedName("cveRemediatorAgent") boolean cveRemediatorAgent;
}
