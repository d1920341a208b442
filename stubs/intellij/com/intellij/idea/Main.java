// Stand-in for the IntelliJ Platform: the stand-in host's main class — `java -cp <classes and libraries> com.intellij.idea.Main <project folder>`.
package com.intellij.idea;

import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.time.Duration;

/**
 * Opens the project folder (default: the working directory) with the plug-ins whose META-INF/plugin.xml is on the classpath.
 * Options: {@code --headless} (or -Dstandin.headless=true): no window; {@code --exit-after-startup}
 * (or -Dstandin.exitAfterStartup=true): stop once the startup activities have run (a smoke test of the start).
 */
public final class Main {
  private Main() {
  }

  public static void main(String[] args) throws Exception {
    String folder = null;
    boolean exitAfterStartup = Boolean.getBoolean("standin.exitAfterStartup");
    for (String arg : args) {
      switch (arg) {
        case "--headless" -> System.setProperty(StandInHost.HEADLESS_PROPERTY, "true");
        case "--exit-after-startup" -> exitAfterStartup = true;
        default -> {
          if (arg.startsWith("--")) {
            System.err.println("Unknown option " + arg);
            System.err.println("Usage: java -cp <classpath> com.intellij.idea.Main [--headless] [--exit-after-startup] <project folder>");
            System.exit(2);
          }
          folder = arg;
        }
      }
    }
    Path path = Path.of(folder == null ? System.getProperty("user.dir") : folder);
    Project project = StandInHost.start(path);
    boolean started = StandInHost.awaitStartupActivities(project, Duration.ofMinutes(2));
    System.out.println((started ? "Started " : "Startup activities still running for ") + project.getName() + " (" + project.getBasePath() + ")");
    if (exitAfterStartup) {
      StandInHost.stop();
      System.exit(started ? 0 : 1);
    }
    if (StandInHost.isHeadless()) {
      Runtime.getRuntime().addShutdownHook(new Thread(StandInHost::stop, "Stand-in host shutdown"));
      Thread.currentThread().join(); // runs until the process is ended
    }
  }
}
