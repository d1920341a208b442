package com.github.cyvotia

import com.intellij.idea.StandInHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.test.fail

/**
 * Starts the program as a user would: the stand-in host reads plugin.xml, opens a project folder
 * and runs the startup activities; the plug-in then starts its language server (pom.xml points
 * `copilot.agent.path` at stubs/language-server).
 */
object TestHost {
    // Each test class (a JVM of its own) starts without the component states saved by the ones before.
    init { java.io.File(com.intellij.openapi.application.PathManager.getConfigPath(), "states").deleteRecursively() }

    fun start(files: Map<String, String> = mapOf("main.py" to "def hello():\n    print(\"hi\")\n")): Project {
        val folder: Path = Files.createTempDirectory("cyvotia-project")
        files.forEach { (name, text) -> Files.createDirectories(folder.resolve(name).parent); Files.writeString(folder.resolve(name), text) }
        val project = StandInHost.start(folder)
        StandInHost.awaitStartupActivities(project, Duration.ofSeconds(30))
        return project
    }

    fun stop() = StandInHost.stop()

    /** Stops the program as its process would end: only the states it saved in its config folder are there for the next start. */
    fun stopProcess() {
        stop()
        (ComponentManagerImpl::class.java.getDeclaredField("savedStates").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Waits for [condition], which runs on the EDT, to hold. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            var ok = false
            ApplicationManager.getApplication().invokeAndWait { ok = runCatching(condition).getOrDefault(false) }
            if (ok) return
            Thread.sleep(100)
        }
        fail("timed out waiting until $what")
    }
}
