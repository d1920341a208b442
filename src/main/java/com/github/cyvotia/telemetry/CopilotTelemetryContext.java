/*
 * Builds, once at class initialization, an unmodifiable map of telemetry properties describing the
 * installation, the session, the OS and the editor and plugin versions, which other telemetry code
 * merges into its payloads.
 */
package com.github.cyvotia.telemetry;

import com.github.cyvotia.CopilotPlugin;
import com.github.cyvotia.CopilotSessionId;
import com.github.cyvotia.platform.utils.ApplicationKt;
import com.intellij.openapi.application.PermanentInstallationID;
import com.intellij.openapi.util.SystemInfoRt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class CopilotTelemetryContext {
  static final Map<String, String> staticProperties;
  static {
    final HashMap<String, String> properties = new HashMap<>();
    // The installation ID and the session ID are each stored under two keys, a common_ key and a
    // client_ key, with the same value.
    properties.put("common_vscodemachineid", PermanentInstallationID.get());
    properties.put("client_machineid", PermanentInstallationID.get());
    properties.put("common_vscodesessionid", CopilotSessionId.SESSION_ID);
    properties.put("client_sessionid", CopilotSessionId.SESSION_ID);
    // Windows, Linux and macOS map to win32, linux and darwin; any other OS keeps its raw name.
    properties.put("common_os", vscodeOSName());
    properties.put("common_platformversion", SystemInfoRt.OS_VERSION);
    properties.put("common_uikind", "desktop");
    properties.put("editor_plugin_version", CopilotPlugin.pluginVersionString());
    properties.put("editor_version", CopilotPlugin.editorVersionString());
    properties.put("common_extname", "copilot-intellij");
    properties.put("common_extversion", CopilotPlugin.getVersion());
    // Because this is evaluated during static initialization, both build values reflect debug mode
    // at class load time only.
    properties.put("copilot_build", build());
    // Stored as the string "true" or "false".
    properties.put("copilot_buildType", String.valueOf(isDeveloperMode()));
    // Made unmodifiable because the one map is shared by every caller.
    staticProperties = Collections.unmodifiableMap(properties);
  }

  private CopilotTelemetryContext() {
  }

  private static @NotNull String vscodeOSName() {
    if (SystemInfoRt.isWindows)
      return "win32";
    if (SystemInfoRt.isLinux)
      return "linux";
    if (SystemInfoRt.isMac)
      return "darwin";
    return SystemInfoRt.OS_NAME;
  }

  static boolean isDeveloperMode() {
    return ApplicationKt.isDebugModeEnabled();
  }

  static String build() {
    if (isDeveloperMode()) {
      return "dev";
    }

    // Non-developer builds report an empty string rather than omitting the key.
    return "";
  }
}
