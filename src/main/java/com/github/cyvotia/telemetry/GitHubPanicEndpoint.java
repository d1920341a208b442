/*
 * Builds JSON telemetry envelopes for exceptions and named events and posts them to the telemetry
 * endpoint. Each envelope comes from createPayload, which adds an envelope version, a timestamp, a
 * severity, a fixed event name, the channel's key and the nested data. Nested properties are
 * always the static context properties merged with the caller's properties. Exception payloads
 * have their properties redacted for PII and their stack chain built by AzureStacktraceUtil.
 * Serialization and posting are separate steps, so callers serialize first and then pass the
 * string to post.
 */
package com.github.cyvotia.telemetry;

import com.github.cyvotia.util.AnonymizeUtils;
import com.github.cyvotia.util.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.io.HttpRequests;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class GitHubPanicEndpoint {
  private static final Logger LOG = Logger.getInstance(GitHubPanicErrorReportService.class);
  /**
   * Gives millisecond precision plus a zone offset. SimpleDateFormat is not thread-safe, so
   * createPayload formats under a lock on this instance.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
  private static final Gson GSON = new GsonBuilder().create();
  /**
   * Read once at class load, and can be overridden with the copilot.telemetry.endpoint system
   * property.
   */
  private static final String PANIC_ENDPOINT =
      System.getProperty("copilot.telemetry.endpoint", "https://copilot-telemetry.githubusercontent.com/telemetry");

  static void post(@NotNull String payload) {
    // Sends on a pooled thread so the caller never waits on the network. An IOException is only
    // logged as a warning, and the report is dropped.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        HttpRequests
            .post(PANIC_ENDPOINT, "application/json")
            .write(payload);
      } catch (IOException e) {
        LOG.warn("error sending error report", e);
      }
    });
  }

  static String createSerializedExceptionPayload(
      @NotNull TelemetryChannel channel,
      @NotNull Throwable throwable,
      @NotNull Map<String, String> properties) {
    // Properties are redacted before they reach the payload, and exception messages are redacted
    // separately inside AzureStacktraceUtil.
    final var redactedProperties = AnonymizeUtils.redactPii(properties);
    return GSON.toJson(createExceptionPayload(channel, throwable, redactedProperties));
  }

  private static Map<String, Object> createExceptionPayload(
      @NotNull TelemetryChannel channel,
      @NotNull Throwable throwable,
      @NotNull Map<String, String> properties) {
    // Map.of rejects null values, so every argument that ends up in these maps must be non-null.
    return createPayload(
        channel,
        "Error",
        Map.of(
            "baseType", "ExceptionData",
            "baseData", Map.of(
                "ver", 2,
                "severityLevel", "Error",
                "exceptions", AzureStacktraceUtil.createExceptionStackTraceTree(throwable),
                "properties", createBaseProperties(properties))));
  }

  static String createSerializedEventPayload(
      @NotNull TelemetryChannel channel,
      @NotNull String name,
      @NotNull Map<String, String> properties,
      @NotNull Map<String, Double> metrics) {
    return GSON.toJson(createEventPayload(channel, name, properties, metrics));
  }

  private static Map<String, Object> createEventPayload(
      @NotNull TelemetryChannel channel,
      @NotNull String name,
      @NotNull Map<String, String> properties,
      @NotNull Map<String, Double> metrics) {
    // Event payloads use the "Information" severity and carry the metrics under "measurements".
    return createPayload(
        channel,
        "Information",
        Map.of(
            "baseType", "EventData",
            "baseData", Map.of(
                "ver", 2,
                "name", name,
                "properties", createBaseProperties(properties),
                "measurements", metrics)));
  }

  @NotNull
  private static Map<String, Object> createPayload(
      @NotNull TelemetryChannel channel,
      @NotNull String severityLevel,
      @NotNull Map<String, Object> dataProperties) {
    final String time;
    synchronized (dateFormat) {
      time = dateFormat.format(new Date());
    }
    // The outer envelope uses version 1, while the nested baseData maps use version 2.
    return Map.of(
        "ver", 1,
        "time", time,
        "severityLevel", severityLevel,
        "name", "Microsoft.ApplicationInsights.standard.Event",
        "iKey", channel.getKey(),
        "data", dataProperties);
  }

  @NotNull
  private static Map<String, Object> createBaseProperties(@NotNull Map<String, String> properties) {
    // Every payload carries the same static context, whichever channel or event it belongs to.
    return Maps.merge(CopilotTelemetryContext.staticProperties, properties);
  }
}
