/*
 * Converts a Throwable and its cause chain into Gson-serialized error records, each holding the
 * exception class name, a PII-redacted message and its stack frames. from collects one record per
 * throwable by walking getCause(), then reverses the list so the deepest cause comes first. The
 * frames inside each record are reversed too, putting the outermost call first.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.util.AnonymizeUtils;
import com.google.gson.annotations.SerializedName;
import com.intellij.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AgentErrorDetail {

  @SerializedName("stacktrace")
  private final AgentStackframe[] frames;

  @SerializedName("type")
  private final String type;

  @SerializedName("value")
  private final String message;

  private AgentErrorDetail(String type, String message, AgentStackframe[] frames) {
    this.type = type;
    this.frames = frames;
    this.message = message;
  }

  public AgentStackframe[] getFrames() {
    return frames;
  }

  public String getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }

  public static AgentErrorDetail[] from(Throwable original) {
    List<AgentErrorDetail> stacktraces = new ArrayList<>();
    // A null input gives an empty array. For A caused by B, the list is built as [A, B] and
    // returned as [B, A].
    while (original != null) {
      stacktraces.add(asAgentStacktrace(original));
      original = original.getCause();
    }
    Collections.reverse(stacktraces);
    return stacktraces.toArray(new AgentErrorDetail[0]);
  }

  private static AgentErrorDetail asAgentStacktrace(Throwable original) {
    AgentStackframe[] frames = Arrays.stream(original.getStackTrace())
        .map(AgentErrorDetail::convertStackTraceElementToAgentStacktrace)
        .toArray(AgentStackframe[]::new);

    // getStackTrace lists the throwing frame first; after reversing, the entry point comes first
    // and the throwing frame comes last.
    frames = ArrayUtil.reverseArray(frames);

    // Anonymizes error messages to prevent unintentional capturing of
    // project-specific PII. Note that this does not scan the stackframes.
    final String redactedErrorMessage = AnonymizeUtils.redactPii(original.getMessage());

    return new AgentErrorDetail(original.getClass().getName(), redactedErrorMessage, frames);
  }

  private static AgentStackframe convertStackTraceElementToAgentStacktrace(StackTraceElement element) {
    final AgentStackframe agentStacktrace = new AgentStackframe();

    agentStacktrace.filename = computeFileName(element);
    // For native methods, the line number is negative
    agentStacktrace.lineno = Math.max(element.getLineNumber(), 0);
    agentStacktrace.function = element.getMethodName();
    // A frame counts as in-app when its class name contains the plugin's package name.
    agentStacktrace.inApp = element.getClassName().contains("com.github.cyvotia");

    return agentStacktrace;
  }

  /**
   * Replaces the last segment of the class name with the source file name. Class a.b.Outer$Inner
   * declared in Outer.java gives a/b/Outer.java. When the file name is unknown it is null, and the
   * path ends in "null".
   */
  @NotNull
  private static String computeFileName(StackTraceElement element) {
    // Element file names do not contain the class package path, so it is inferred from the class name
    final String[] classNameParts = element.getClassName().split("\\.");
    classNameParts[classNameParts.length - 1] = element.getFileName();
    return String.join("/", classNameParts);
  }
}
