package com.github.cyvotia.telemetry;

import org.jetbrains.annotations.NotNull;

/**
 * The telemetry channel a payload is sent to; its key is the payload's "iKey". Restricted carries
 * data that may only go to the restricted store (attachments, full agent output).
 */
public enum TelemetryChannel {
  Standard("copilot-intellij-standard"),
  Restricted("copilot-intellij-restricted");

  private final @NotNull String key;

  TelemetryChannel(@NotNull String key) {
    this.key = key;
  }

  @NotNull
  public String getKey() {
    return key;
  }
}
