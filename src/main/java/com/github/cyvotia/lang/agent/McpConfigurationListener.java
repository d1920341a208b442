/*
 * Application-level message bus topic whose subscribers are told, with no payload, that server
 * configuration changed.
 */
package com.github.cyvotia.lang.agent;

import com.intellij.util.messages.Topic;

@FunctionalInterface
public interface McpConfigurationListener {
  @Topic.AppLevel
  Topic<McpConfigurationListener> TOPIC = Topic.create("mcp.configuration.changes", McpConfigurationListener.class);

  void onServersConfigurationChanged();
}
