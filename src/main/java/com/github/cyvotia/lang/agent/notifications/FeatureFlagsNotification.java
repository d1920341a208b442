package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

/***
 * Feature flags sent by the language server to toggle per-user server-side features.
 */
@Data
public class FeatureFlagsNotification {
    /*********
     * Lookup table of active experiments.
     **********/
    @SerializedName(value = "activeExps") Map<String, Object> activeExps;

    @SerializedName(value = "envelope") Map<String, Object> envelope;
    /*********
     * Lookup table of token [key, value].
     **********/
    @SerializedName(value = "token") Map<String, String> token;

    /************
     * Whether the service enables the related feature.
     **********/
    @SerializedName(value = "byok") boolean byokEnabled;
    /**
     * Primitive booleans default to false, so a flag missing from the server payload reads as
     * disabled.
     */
    @SerializedName(value = "agent_as_default") boolean agentAsDefault;
    @SerializedName(value = "data_migration_completed") boolean dataMigrationCompleted;


    /**
     * Method name this payload arrives under; Gson skips static fields, so it is never part of the
     * JSON.
     */
    @NotNull public static final String NAME = "copilot/didChangeFeatureFlags";
}
