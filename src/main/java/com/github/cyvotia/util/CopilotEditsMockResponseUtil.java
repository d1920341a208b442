/*
 * Reads a JVM system property to decide whether a mock edits-response command should be sent, and
 * builds that command with a true flag.
 */
package com.github.cyvotia.util;

import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.SetCopilotEditsResponseCommand;

public class CopilotEditsMockResponseUtil {

  public static SetCopilotEditsResponseCommand getMockCommand() {
    return new SetCopilotEditsResponseCommand(true);
  }

  public static boolean shouldSendCommand() {
    try {
      // Any exception while reading the property, such as a SecurityException, falls through to
      // false.
      final var useMockResponse = System.getProperty("github.copilot.features.edits.mock-response");
      // Only the exact lowercase "true" enables it; an unset property gives null and so false.
      return "true".equals(useMockResponse);
    } catch (Exception ignored) {
      // ignore
    }

    return false;
  }
}
