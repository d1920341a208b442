/*
 * Handles the agent's "copilot/didChangeFeatureFlags" notification by parsing its payload and
 * logging the fields at debug level. It then packs them into a CopilotFeatureFlags value, stores
 * that in FeatureFlagManager and publishes it to the application. Any other notification name is
 * declined with false, so another listener can take it.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.featureflags.CopilotFeatureFlags;
import com.github.cyvotia.featureflags.CopilotFeatureFlagsService;
import com.github.cyvotia.github.feature.FeatureFlagManager;
import com.github.cyvotia.lang.agent.notifications.FeatureFlagsNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRPC;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.intellij.openapi.diagnostic.Logger;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class FeatureFlagsChangeNotificationListener implements JsonRpcNotificationListener {
  private static final Logger AGENT_LOG = Logger.getInstance("#copilot");

  @Override
  public boolean handleMessage(@NotNull String name, @NotNull JsonElement message) {
    if (!"copilot/didChangeFeatureFlags".equals(name)) {
      return false;
    }
    FeatureFlagsNotification featureFlagsNotification = JsonRPC.parseResponse(message, FeatureFlagsNotification.class);
    // If the token map is absent, or the editor_preview_features key is missing from it, the log
    // shows the text "null" instead of failing on the lookup.
    String editorPreviewFeatures = Optional.ofNullable(featureFlagsNotification.getToken())
        .map(it -> it.get("editor_preview_features")).orElse("null");
    AGENT_LOG.debug(
        "FeatureFlags: byok=" + featureFlagsNotification.isByokEnabled()
        + ": activeExps=" + new Gson().toJson(featureFlagsNotification.getActiveExps())
        + ": envelope=" + new Gson().toJson(featureFlagsNotification.getEnvelope())
        + ": token.editor_preview_features="+editorPreviewFeatures);

    CopilotFeatureFlags flags = new CopilotFeatureFlags(
        featureFlagsNotification.getEnvelope(),
        featureFlagsNotification.getActiveExps(),
        featureFlagsNotification.getToken(),
        featureFlagsNotification.isByokEnabled(),
        featureFlagsNotification.isAgentAsDefault(),
        featureFlagsNotification.isDataMigrationCompleted()
    );

    // The flags are stored before the application is notified, so a subscriber that reads
    // FeatureFlagManager while handling the notification gets these flags rather than the previous
    // ones.
    FeatureFlagManager.INSTANCE.setFeatureFlags(flags);
    CopilotFeatureFlagsService.notifyApplication(flags);
    return true;
  }
}
