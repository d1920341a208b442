/*
 * Builds the process command line for the language server, choosing between a platform-specific
 * binary and node running language-server.js. The restart count drives the choice: later restarts
 * fall back to JavaScript and strip inherited node environment variables. findBinary and
 * getNodeExecutablePath only locate files and return null when absent. The two create methods
 * instead throw IllegalStateException, so callers should confirm availability first.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.telemetry.TelemetryService;
import com.github.cyvotia.util.DebugServer;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfoRt;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.system.CpuArch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CopilotAgentCommandLine {
  private static final Logger LOG = Logger.getInstance(CopilotAgentCommandLine.class);

  /**
   * Restart count at which the JavaScript server replaces the binary, provided node was found on
   * the PATH.
   */
  private static final int RESTARTS_UNTIL_FALLBACK = 3;

  static final int MAX_RESTART_ATTEMPTS = 10;

  @NotNull
  static GeneralCommandLine createAgentCommandLine(boolean enableDebugMode, int restartCount) {
    // With restartCount 3 and node present, useFallback is true and JavaScript is launched. With
    // restartCount 3 and no node, the binary is still used if shouldUseBinary allows it.
    boolean useFallback = restartCount >= RESTARTS_UNTIL_FALLBACK && getNodeExecutablePath() != null; // fall back to JS if node is available
    // When the binary is skipped, createJavaScriptCommandLine throws if node or the dist directory
    // cannot be found.
    GeneralCommandLine cmdline = shouldUseBinary() && !useFallback ? createBinaryCommandLine() : createJavaScriptCommandLine();
    cmdline.setCharset(StandardCharsets.UTF_8);

    if (enableDebugMode) {
      cmdline.withEnvironment("GITHUB_COPILOT_DEBUG", "true");
      cmdline.withEnvironment("COPILOT_AGENT_VERBOSE", "true");
      DebugServer.enableDebugServer(cmdline);
    }

    // clear NODE_OPTIONS from the first restart on
    if (restartCount >= 1) {
      cmdline.withEnvironment("NODE_OPTIONS", "");
    }

    // clear NODE_ICU_DATA from the second restart on
    if (restartCount >= 2) {
      cmdline.withEnvironment("NODE_ICU_DATA", "");
    }
    return cmdline;
  }

  private static boolean shouldUseBinary() {
    // allow COPILOT_BINARY=true or COPILOT_BINARY=false to override
    String env = System.getenv("COPILOT_BINARY");
    // Only the exact string "true" selects the binary; any other non-empty value, such as "TRUE"
    // or "1", forces JavaScript. Forcing "true" when no binary exists makes
    // createBinaryCommandLine throw.
    if (env != null && !env.isEmpty()) {
      return "true".equals(env);
    }

    // otherwise use binary if it exists
    return findBinary() != null;
  }

  @NotNull
  public static GeneralCommandLine createJavaScriptCommandLine() {
    Path nodePath = getNodeExecutablePath();
    Path distPath = CopilotAgentUtil.getAgentDirectoryPath();

    if (nodePath == null || distPath == null) {
      throw new IllegalStateException("Unable to locate node or dist dir");
    }

    Path jsFilePath = distPath.resolve("language-server.js");

    if (!Files.exists(jsFilePath)) {
      throw new IllegalStateException("Unable to locate language-server.js file");
    }

    // Enable the debug option to allow us to attach a debugger to the child Node process.
    if(enableDebugCls()) {
      // --inspect comes before the script path so node reads it as its own option rather than
      // passing it to the script.
      return new GeneralCommandLine(nodePath.toString(), "--inspect", jsFilePath.toString(), "--stdio");
    }
    return new GeneralCommandLine(nodePath.toString(), jsFilePath.toString(), "--stdio");
  }

  @NotNull
  public static GeneralCommandLine createBinaryCommandLine() {
    Path executablePath = findBinary();
    if (executablePath == null) {
      throw new IllegalStateException("Unable to locate language server binary");
    }
    // A failed chmod is only logged, so the launch may still fail later for lack of permission.
    if (SystemInfoRt.isUnix && !Files.isExecutable(executablePath)) {
      try {
        FileUtil.setExecutable(executablePath.toFile());
      } catch (IOException e) {
        LOG.warn("Failed to make binary executable", e);
      }
    }
    return new GeneralCommandLine(executablePath.toString(), "--stdio");
  }

  @Nullable
  public static Path findBinary() {
    // Returns null only when the OS is neither Linux nor macOS and the CPU is not 64-bit Intel,
    // for example Windows on ARM64. Windows x64 passes this check.
    if (!SystemInfoRt.isLinux && !SystemInfoRt.isMac && !CpuArch.isIntel64()) {
      String arch = System.getProperty("os.arch");
      LOG.warn("Language server binary is unsupported, os.arch: " + arch);
      TelemetryService.getInstance().track("editor.intellij.agentUnsupported", Map.of("os.arch", arch));
      return null;
    }

    Path binDir = CopilotAgentUtil.getAgentBinaryDirectoryPath();

    if (binDir == null) {
      return null;
    }

    Path executable = null;

    // On Linux and macOS, any CPU other than ARM64 resolves the x64 directory. Any other OS leaves
    // executable null.
    if (SystemInfoRt.isLinux) {
      if (CpuArch.isArm64()) {
          executable = binDir.resolve("linux-arm64/copilot-language-server");
      } else {
          executable = binDir.resolve("linux-x64/copilot-language-server");
      }
    } else if (SystemInfoRt.isWindows) {
      executable = binDir.resolve("win32-x64/copilot-language-server.exe");
    } else if (SystemInfoRt.isMac) {
      if (CpuArch.isArm64()) {
          executable = binDir.resolve("darwin-arm64/copilot-language-server");
      } else {
          executable = binDir.resolve("darwin-x64/copilot-language-server");
      }
    }

    // A path is returned only if the file exists on disk.
    return executable != null && Files.exists(executable) ? executable : null;
  }

  @Nullable
  public static Path getNodeExecutablePath() {
    File path = PathEnvironmentVariableUtil.findExecutableInPathOnAnyOS("node");

    if (path == null) {
      LOG.debug("node executable not found in $PATH");
      return null;
    }

    Path nioPath = path.toPath();
    // On Unix, a node without execute permission counts as absent, which also disables the
    // JavaScript fallback.
    if (SystemInfoRt.isUnix && !Files.isExecutable(nioPath)) {
      LOG.warn("node executable has no execute permissions: " + nioPath);
      return null;
    }

    LOG.debug("Found node executable at " + nioPath);
    return nioPath;
  }

  private static boolean enableDebugCls() {
    try {
      // The catch turns any failure to read the property, such as a SecurityException, into debug
      // mode being off.
      return "true".equals(System.getProperty("github.copilot.cls.js.debug-mode"));
    } catch (Exception ignored) {
      return false;
    }
  }
}
