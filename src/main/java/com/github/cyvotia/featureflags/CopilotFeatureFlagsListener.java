package com.github.cyvotia.featureflags;

import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface CopilotFeatureFlagsListener {
    /**
     * Application-level topic, so a single subscription receives every flag update.
     */
    @Topic.AppLevel
    Topic<CopilotFeatureFlagsListener> TOPIC = Topic.create("copilot.featureFlags", CopilotFeatureFlagsListener.class);
    
    /**
     * Notifies when feature flags have been received.
     *
     * @param featureFlags the received feature flags.
     */
    void onFeatureFlags(@NotNull CopilotFeatureFlags featureFlags);
}
