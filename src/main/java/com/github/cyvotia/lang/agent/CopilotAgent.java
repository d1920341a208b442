/*
 * Decides whether the language server can be launched at all, and caches that answer in a volatile
 * field.
 */
package com.github.cyvotia.lang.agent;

import org.jetbrains.annotations.Nullable;

final public class CopilotAgent {
  @Nullable private static volatile Boolean isSupportedCached = null;

  private CopilotAgent() {}

  public static boolean isAgentSupported() {
    // Later calls return the cached answer, so a binary or node installed afterwards is not
    // noticed.
    Boolean cached = isSupportedCached;
    if (cached != null) return cached;

    boolean isSupported = CopilotAgentCommandLine.findBinary() != null || CopilotAgentCommandLine.getNodeExecutablePath() != null;
    isSupportedCached = isSupported;
    return isSupported;
  }
}
