/*
 * Turns a throwable and its chain of causes into a flat list of maps, with the outermost throwable
 * first. Each map holds the throwable's hashCode, its class name, whether it has stack frames, a
 * PII-redacted message and its mapped frames. Every entry after the first carries an outerId equal
 * to the hashCode of the throwable it was the cause of, which links the list back into a chain.
 */
package com.github.cyvotia.telemetry;

import com.github.cyvotia.util.AnonymizeUtils;
import com.github.cyvotia.util.Maps;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AzureStacktraceUtil {
  private AzureStacktraceUtil() {
  }

  static @NotNull List<Map<String, Object>> createExceptionStackTraceTree(@NotNull Throwable throwable) {
    final LinkedList<Map<String, Object>> target = new LinkedList<>();
    // The outermost throwable has no parent, so its entry gets no outerId.
    createExceptionStackTraceTree(target, throwable, null);

    return target;
  }

  private static void createExceptionStackTraceTree(
      @NotNull List<Map<String, Object>> target,
      @NotNull Throwable throwable,
      @Nullable Throwable parent) {
    target.add(createExceptionStackTrace(throwable, parent));

    // Recursion follows getCause until it returns null, adding one entry per level in order.
    final Throwable cause = throwable.getCause();
    if (cause != null) {
      createExceptionStackTraceTree(target, cause, throwable);
    }
  }

  private static @NotNull Map<String, Object> createExceptionStackTrace(
      @NotNull Throwable throwable,
      @Nullable Throwable parent) {
    final StackTraceElement[] trace = throwable.getStackTrace();
    final String redactedErrorMessage = AnonymizeUtils.redactPii(throwable.getMessage());

    // Map.of rejects null values, so the message falls back to the class name whenever the
    // redacted message is null or empty.
    Map<String, Object> properties = Map.of(
        "id", throwable.hashCode(),
        "typeName", throwable.getClass().getName(),
        "hasFullStack", trace != null && trace.length > 0,
        "message", StringUtil.defaultIfEmpty(redactedErrorMessage, throwable.getClass().getName()),
        "parsedStack", mapStackTraceFrames(throwable));

    if (parent != null) {
      // Adds outerId so a reader can tie this cause to its enclosing throwable.
      properties = Maps.merge(properties, Map.of("outerId", parent.hashCode()));
    }

    return properties;
  }

  @NotNull
  private static List<GitHubPanicStackFrame> mapStackTraceFrames(@NotNull Throwable throwable) {
    final StackTraceElement[] frames = throwable.getStackTrace();
    final ArrayList<GitHubPanicStackFrame> mapped = new ArrayList<>(frames.length);
    // The index i is the frame's level, with 0 being the top of the stack.
    for (int i = 0; i < frames.length; i++) {
      mapped.add(mapStackTraceFrame(i, frames[i]));
    }

    return mapped;
  }

  @NotNull
  private static GitHubPanicStackFrame mapStackTraceFrame(int i, StackTraceElement frame) {
    final String className = frame.getClassName();
    final String methodName = frame.getMethodName();
    // Builds names such as "java.lang.String.valueOf", or just the method name when the class name
    // is empty.
    final String method = StringUtil.isNotEmpty(className)
        ? className + '.' + methodName
        : methodName;

    // The file name may be null and the line number negative when the stack trace element does not
    // know them.
    return new GitHubPanicStackFrame(i, method, null, frame.getFileName(), frame.getLineNumber());
  }
}
