/*
 * Declares an application-level message bus topic whose subscribers are told the current status
 * and an optional detail string.
 */
package com.github.cyvotia.status;

import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listener for updates of Copilot's status.
 */
@FunctionalInterface
public interface CopilotStatusListener {
  @Topic.AppLevel
  Topic<CopilotStatusListener> TOPIC = Topic.create("copilot.status", CopilotStatusListener.class);

  /**
   * The detail may be null when there is nothing to add to the status.
   */
  void onCopilotStatus(@NotNull CopilotStatus status, @Nullable String detail);
}
