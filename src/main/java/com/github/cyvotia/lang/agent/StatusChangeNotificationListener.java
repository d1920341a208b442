/*
 * Turns the agent's didChangeStatus notifications into plugin status updates. handleMessage parses
 * the payload, maps its kind to a CopilotStatus and publishes it, together with the message,
 * through CopilotStatusService.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.notifications.StatusNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRPC;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.status.CopilotStatus;
import com.github.cyvotia.status.CopilotStatusService;
import com.google.gson.JsonElement;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

class StatusChangeNotificationListener implements JsonRpcNotificationListener {

  private static final Logger AGENT_LOG = Logger.getInstance("#copilot");

  @Override
  public boolean handleMessage(@NotNull String name, @NotNull JsonElement message) {
    // Any other notification name returns false, marking the message as not handled here.
    if (!"didChangeStatus".equals(name))
      return false;
    StatusNotification status = JsonRPC.parseResponse(message, StatusNotification.class);
    AGENT_LOG.debug("StatusChange " + status.getKind() + ": " + status.getMessage());
    CopilotStatus pluginStatus;
    switch (status.getKind()) {
      case Normal:
        pluginStatus = CopilotStatus.Ready;
        break;
      case NotAuthorized:
        pluginStatus = CopilotStatus.NotAuthorized;
        break;
      case Warning:
        pluginStatus = CopilotStatus.AgentWarning;
        break;
      case Inactive:
        pluginStatus = CopilotStatus.Inactive;
        break;
      case Error:
        pluginStatus = CopilotStatus.AgentError;
        break;
      // A kind with no case here throws, so no wrong status is published.
      default:
        throw new IllegalStateException("Unexpected status: " + status.getKind());
    }
    // Busy overrides the kind: a Normal status with busy set is published as CompletionInProgress.
    if (status.isBusy()) {
      pluginStatus = CopilotStatus.CompletionInProgress;
    }
    // nullize turns an empty message into null, so empty text is published as no message.
    CopilotStatusService.notifyApplication(pluginStatus, StringUtil.nullize(status.getMessage()));
    return true;
  }
}
