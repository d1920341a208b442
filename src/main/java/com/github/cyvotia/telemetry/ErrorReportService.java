package com.github.cyvotia.telemetry;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Attachment;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Application-level service for reporting exceptions with string properties, either with a
 * priority or, through reportExceptionSecure, with attachments.
 */
public interface ErrorReportService {
  static @NotNull ErrorReportService getInstance() {
    // Looks the implementation up in the application's service container on every call.
    return ApplicationManager.getApplication().getService(ErrorReportService.class);
  }

  void reportException(@NotNull Throwable throwable, @NotNull Map<String, String> properties, int priority);

  void reportExceptionSecure(@NotNull Throwable throwable, @NotNull Map<String, String> properties, @NotNull List<Attachment> attachments);
}
