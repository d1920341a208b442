/*
 * Synchronously publishes received feature flags to every application-level subscriber of the
 * listener topic through the IDE message bus.
 */
package com.github.cyvotia.featureflags;

import com.intellij.openapi.application.ApplicationManager;

import org.jetbrains.annotations.NotNull;

public class CopilotFeatureFlagsService {
    public static void notifyApplication(@NotNull CopilotFeatureFlags featureFlags) {
        ApplicationManager.getApplication().getMessageBus()
                .syncPublisher(CopilotFeatureFlagsListener.TOPIC).onFeatureFlags(featureFlags);
    }
}
