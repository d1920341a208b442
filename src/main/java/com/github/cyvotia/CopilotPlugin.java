package com.github.cyvotia;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.extensions.PluginId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Facts about the plugin and the IDE it runs in, as reported to the language server and to
 * telemetry.
 */
public final class CopilotPlugin {
  /**
   * The plugin id in plugin.xml.
   */
  public static final String PLUGIN_ID = "com.github.cyvotia";
  /**
   * The plugin's name in editorPluginInfo and telemetry.
   */
  public static final String PLUGIN_NAME = "copilot-intellij";
  /**
   * Reported when the plugin runs without a descriptor, e.g. from sources; feature flags treat it
   * as a local development build.
   */
  static final String DEVELOPMENT_VERSION = "42.0.0.0";

  private CopilotPlugin() {
  }

  @Nullable
  public static IdeaPluginDescriptor getPluginDescriptor() {
    return PluginManagerCore.getPlugin(PluginId.getId(PLUGIN_ID));
  }

  public static boolean isCopilotPlugin(@NotNull IdeaPluginDescriptor descriptor) {
    return PLUGIN_ID.equals(descriptor.getPluginId().getIdString());
  }

  @NotNull
  public static String getVersion() {
    IdeaPluginDescriptor descriptor = getPluginDescriptor();
    String version = descriptor != null ? descriptor.getVersion() : null;
    return version == null || version.isEmpty() ? DEVELOPMENT_VERSION : version;
  }

  /**
   * The IDE's version, e.g. "2024.3.1".
   */
  @NotNull
  public static String getEditorVersion() {
    return ApplicationInfo.getInstance().getFullVersion();
  }

  /**
   * The IDE's product name, e.g. "IntelliJ IDEA".
   */
  @NotNull
  public static String getReadableEditorName() {
    return ApplicationInfo.getInstance().getVersionName();
  }

  /**
   * The editor name the server expects, "JetBrains-" plus the product code, e.g. "JetBrains-IC".
   */
  @NotNull
  public static String getEditorName() {
    return "JetBrains-" + ApplicationInfo.getInstance().getBuild().getProductCode();
  }

  /**
   * e.g. "copilot-intellij/1.5.0"
   */
  @NotNull
  public static String pluginVersionString() {
    return PLUGIN_NAME + "/" + getVersion();
  }

  /**
   * e.g. "JetBrains-IC/2024.3.1"
   */
  @NotNull
  public static String editorVersionString() {
    return getEditorName() + "/" + getEditorVersion();
  }
}
