/*
 * Forwards every track call to a delegate chosen once when the service is constructed. It uses a
 * no-op service under CI or in unit test mode, and GitHubPanicTelemetryService otherwise.
 */
package com.github.cyvotia.telemetry;

import com.intellij.openapi.application.ApplicationManager;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;

public class EnablingTelemetryService implements TelemetryService {
  /**
   * The field initializer runs createDelegate during construction, so the CI and test-mode checks
   * are made only once per instance.
   */
  private final TelemetryService defaultDelegate = createDelegate();

  @NotNull
  private TelemetryService createDelegate() {
    final boolean isCI = isRunningInCi();
    final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();

    return isCI || isUnitTestMode ? new NoopTelemetryService() : new GitHubPanicTelemetryService();
  }

  @Override
  public void track(@NotNull String name, @NotNull Map<String, String> properties) {
    defaultDelegate.track(name, properties);
  }

  @TestOnly
  TelemetryService getDefaultDelegate() {
    return defaultDelegate;
  }

  @TestOnly
  boolean isRunningInCi() {
    // Any CI environment variable counts, even one with an empty value.
    return System.getenv("CI") != null;
  }
}
