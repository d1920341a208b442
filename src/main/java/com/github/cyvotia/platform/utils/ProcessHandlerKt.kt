/*
 * Adds lambda-based listener helpers to ProcessHandler. subscribe registers one anonymous
 * ProcessListener that forwards start, text and termination events to callbacks that do nothing by
 * default. Each single-event helper calls subscribe, so every call adds another listener and keeps
 * the earlier ones.
 */
package com.github.cyvotia.platform.utils

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key

fun ProcessHandler.subscribe(
    onStartNotified: (ProcessEvent) -> Unit = {},
    onTextAvailable: (ProcessEvent) -> Unit = {},
    onProcessTerminated: (ProcessEvent) -> Unit = {},
) {
    addProcessListener(object : ProcessListener {
        override fun startNotified(event: ProcessEvent) {
            onStartNotified(event)
        }

        override fun processTerminated(event: ProcessEvent) {
            onProcessTerminated(event)
        }

        // The outputType key is dropped, so stdout, stderr and system text all reach the same
        // callback.
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            onTextAvailable(event)
        }
    })
}

fun ProcessHandler.onStartNotified(handler: (ProcessEvent) -> Unit) {
    subscribe(onStartNotified = handler)
}

fun ProcessHandler.onTextAvailable(handler: (ProcessEvent) -> Unit) {
    subscribe(onTextAvailable = handler)
}

fun ProcessHandler.onProcessTerminated(handler: (ProcessEvent) -> Unit) {
    subscribe(onProcessTerminated = handler)
}
