/*
 * Routes the agent's two log notifications, "window/logMessage" and "LogMessage", to their own
 * payload types, and each payload writes itself to the shared "#copilot" logger. Returning true
 * claims the message. Any other name returns false, so the message can be offered to another
 * listener.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.notifications.LogMessageNotification;
import com.github.cyvotia.lang.agent.notifications.WindowLogMessageNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRPC;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.google.gson.JsonElement;
import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NotNull;

class LogMessageNotificationListener implements JsonRpcNotificationListener {
  private static final Logger AGENT_LOG = Logger.getInstance("#copilot");

  @Override
  public boolean handleMessage(@NotNull String name, @NotNull JsonElement message) {
    switch (name) {
      case "window/logMessage":
        JsonRPC.parseResponse(message, WindowLogMessageNotification.class).outputMessage(AGENT_LOG);
        return true;
      case "LogMessage":
        JsonRPC.parseResponse(message, LogMessageNotification.class).outputMessage(AGENT_LOG);
        return true;
      default:
        return false;
    }
  }
}
