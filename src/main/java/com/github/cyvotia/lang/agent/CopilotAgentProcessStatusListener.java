package com.github.cyvotia.lang.agent;

import com.intellij.util.messages.Topic;

/**
 * Application-level topic published after the agent process was replaced by a new one (see
 * {@link RestartableCopilotAgentProcessService}). State kept per process, such as the set of
 * documents opened on the server, must be sent again.
 */
@FunctionalInterface
public interface CopilotAgentProcessStatusListener {
  @Topic.AppLevel
  Topic<CopilotAgentProcessStatusListener> TOPIC =
      Topic.create("copilot.agentProcessStatus", CopilotAgentProcessStatusListener.class);

  void onAgentProcessRestart();
}
