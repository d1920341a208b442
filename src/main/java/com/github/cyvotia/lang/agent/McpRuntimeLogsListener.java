/*
 * Application-level message bus topic that delivers each RuntimeLogsNotification to its
 * subscribers; having a single method lets a subscriber be a lambda.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.mcp.agent.listener.RuntimeLogsNotification;
import com.intellij.util.messages.Topic;

@FunctionalInterface
public interface McpRuntimeLogsListener {
  @Topic.AppLevel
  Topic<McpRuntimeLogsListener> TOPIC = Topic.create("mcp.runtimeLogs", McpRuntimeLogsListener.class);

  void onReceivedRuntimeLogs(RuntimeLogsNotification runtimeLogsNotification);
}
