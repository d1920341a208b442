package com.github.cyvotia.lang.agent;

import com.intellij.util.messages.Topic;

/**
 * Application-level topic fired when the copilot-instructions, git-commit-instructions, global
 * instruction or prompt files change.
 */
@FunctionalInterface
public interface CopilotInstructionsConfigurationListener {
  @Topic.AppLevel
  Topic<CopilotInstructionsConfigurationListener> TOPIC =
      Topic.create("copilot.instructions.configuration.changes", CopilotInstructionsConfigurationListener.class);

  void onInstructionsConfigurationChanged();
}
