/*
 * Handles the "policy/didChange" notification by parsing the payload and building a CopilotPolicy
 * from its two switches, then publishing that policy application-wide. The plug-in service is
 * fetched just before publishing so that its policy subscribers are already registered. Any other
 * notification name returns false and is left for other listeners.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotPluginService;
import com.github.cyvotia.lang.agent.notifications.PolicyChangedNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRPC;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.policy.CopilotPolicy;
import com.github.cyvotia.policy.CopilotPolicyService;
import com.google.gson.JsonElement;

import org.jetbrains.annotations.NotNull;

public class PolicyChangedNotificationListener implements JsonRpcNotificationListener {
  @Override
  public boolean handleMessage(@NotNull String name, @NotNull JsonElement message) {
    if (!"policy/didChange".equals(name)) {
      return false;
    }

    PolicyChangedNotification policyChangedNotification = JsonRPC.parseResponse(message, PolicyChangedNotification.class);
    CopilotPolicy copilotPolicy = new CopilotPolicy(
        policyChangedNotification.isMcpContributionPointEnabled(),
        policyChangedNotification.isSubagentEnabled()
    );
    // The application-level plug-in service subscribes the policy handlers, so it exists first.
    CopilotPluginService.Companion.getInstance();
    CopilotPolicyService.Companion.notifyApplication(copilotPolicy);
    return true;
  }
}
