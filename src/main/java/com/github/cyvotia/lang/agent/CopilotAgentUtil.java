package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotPlugin;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.diagnostic.Logger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Locates the language server shipped with the plugin. The folder holding
 * {@code language-server.js} is, in order of precedence:
 * <ol>
 *   <li>the system property {@code copilot.agent.path},</li>
 *   <li>the environment variable {@code COPILOT_AGENT_PATH},</li>
 *   <li>{@code <plugin folder>/copilot-agent/dist}, then {@code <plugin folder>/language-server}.</li>
 * </ol>
 * Native binaries live in {@code bin/} next to that folder unless {@code copilot.agent.binPath} /
 * {@code COPILOT_AGENT_BIN_PATH} point elsewhere.
 */
public final class CopilotAgentUtil {
  private static final Logger LOG = Logger.getInstance(CopilotAgentUtil.class);

  public static final String AGENT_PATH_PROPERTY = "copilot.agent.path";
  public static final String AGENT_PATH_ENV = "COPILOT_AGENT_PATH";
  public static final String AGENT_BIN_PATH_PROPERTY = "copilot.agent.binPath";
  public static final String AGENT_BIN_PATH_ENV = "COPILOT_AGENT_BIN_PATH";

  private CopilotAgentUtil() {
  }

  /**
   * The folder that contains language-server.js, or null when none of the candidates exists.
   */
  @Nullable
  public static Path getAgentDirectoryPath() {
    Path configured = configuredPath(AGENT_PATH_PROPERTY, AGENT_PATH_ENV);
    if (configured != null) {
      return configured;
    }
    Path pluginPath = getPluginBasePath();
    if (pluginPath == null) {
      return null;
    }
    for (Path candidate : new Path[] {
        pluginPath.resolve("copilot-agent").resolve("dist"),
        pluginPath.resolve("language-server"),
        pluginPath }) {
      if (Files.isRegularFile(candidate.resolve("language-server.js"))) {
        return candidate;
      }
    }
    LOG.debug("language-server.js not found below " + pluginPath);
    return null;
  }

  /**
   * The folder whose {@code <os>-<arch>/copilot-language-server} sub-folders hold native binaries,
   * or null when there is none.
   */
  @Nullable
  public static Path getAgentBinaryDirectoryPath() {
    Path configured = configuredPath(AGENT_BIN_PATH_PROPERTY, AGENT_BIN_PATH_ENV);
    if (configured != null) {
      return configured;
    }
    Path agentDir = getAgentDirectoryPath();
    Path parent = agentDir != null ? agentDir.getParent() : getPluginBasePath();
    if (parent == null) {
      return null;
    }
    Path bin = parent.resolve("bin");
    return Files.isDirectory(bin) ? bin : null;
  }

  @Nullable
  private static Path configuredPath(@NotNull String property, @NotNull String env) {
    String value = System.getProperty(property);
    if (value == null || value.isBlank()) {
      value = System.getenv(env);
    }
    if (value == null || value.isBlank()) {
      return null;
    }
    Path path = Paths.get(value.trim()).toAbsolutePath().normalize();
    if (!Files.isDirectory(path)) {
      LOG.warn("Configured language server path is not a directory: " + path);
      return null;
    }
    return path;
  }

  @Nullable
  private static Path getPluginBasePath() {
    IdeaPluginDescriptor plugin = CopilotPlugin.getPluginDescriptor();
    return plugin != null ? plugin.getPluginPath() : null;
  }
}
