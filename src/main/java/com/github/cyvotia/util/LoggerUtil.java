/*
 * Provides logging helpers: a consumer that logs throwables at debug level, masking of quoted
 * Authorization header values in text, and an error path that writes to the IDE log and then
 * reports the same failure to the error report service with a small property map.
 */
package com.github.cyvotia.util;

import com.github.cyvotia.telemetry.ErrorReportService;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LoggerUtil {
  private LoggerUtil() {
  }

  /**
   * Fits any callback taking a Throwable; the logger is fetched on each call.
   */
  public static final Consumer<Throwable> LogAsDebug = (Throwable error) -> {
    final var logger = Logger.getInstance(LoggerUtil.class);
    logger.debug(error);
  };

  private static final Pattern AuthorizationHeaderPattern = Pattern.compile(
      "(\"Authorization\":\\s*\")([^\"]*)\"",
      Pattern.CASE_INSENSITIVE
  );

  public static String redactAuthorizationHeader(@NotNull String message) {
    // For example, {"authorization": "Bearer x"} becomes {"authorization": "[REDACTED]"}, since
    // matching ignores case and only the value is replaced.
    return AuthorizationHeaderPattern.matcher(message).replaceAll("$1[REDACTED]\"");
  }

  public static void errorAndSecureTelemetry(@NotNull Logger logger, @NotNull String message, @Nullable Throwable original, Attachment... attachments) {
    // Attachments go only to the log; telemetry gets just the message and throwable.
    logger.error(message, original, attachments);
    reportToSecureTelemetry(message, original);
  }

  private static void reportToSecureTelemetry(@NotNull String message, @Nullable Throwable original) {
    // We either report the original throwable or construct a meaningful exception
    final var reportedException = original != null ? original : new RuntimeException("Plugin error report: " + message);

    // Create properties
    final var properties = createProperties(message);

    // Report to telemetry service
    ErrorReportService.getInstance().reportException(reportedException, properties, 0);
  }

  /**
   * Each report carries a fixed errorType marker and the raw message, in a new mutable map built
   * per call.
   */
  @NotNull
  private static Map<String, String> createProperties(@NotNull String message) {
    final var properties = new HashMap<String, String>();
    properties.put("errorType", "errorAndSecureTelemetry");
    properties.put("message", message);
    return properties;
  }
}
