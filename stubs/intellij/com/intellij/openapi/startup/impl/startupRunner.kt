// Stand-in for the IntelliJ Platform: runs the startup activities registered under com.intellij.postStartupActivity / backgroundPostStartupActivity / startupActivity (for the stand-in host), written from the plug-in's call sites.
@file:JvmName("StartupRunner")
package com.intellij.openapi.startup.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LOG = Logger.getInstance("#com.intellij.openapi.startup.impl.StartupRunner")

val STARTUP_EXTENSION_POINTS = listOf(
    "com.intellij.startupActivity",
    "com.intellij.postStartupActivity",
    "com.intellij.backgroundPostStartupActivity",
)

/** Launches every registered activity for the project in its own coroutine; calls onDone when all have finished. */
fun runStartupActivities(project: ProjectImpl, onDone: Runnable) {
    val scope = project.coroutineScope
    val activities = STARTUP_EXTENSION_POINTS.flatMap { ExtensionPointName.create<Any>(it).extensionList }
    val jobs = activities.map { activity ->
        scope.launch(Dispatchers.Default) {
            try {
                when (activity) {
                    is ProjectActivity -> activity.execute(project)
                    is StartupActivity -> withContext(Dispatchers.IO) { activity.runActivity(project) }
                    else -> LOG.warn("Not a startup activity: ${activity.javaClass.name}")
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (t: Throwable) {
                LOG.error("Startup activity ${activity.javaClass.name} failed", t)
            }
        }
    }
    scope.launch {
        jobs.joinAll()
        onDone.run()
    }
}
