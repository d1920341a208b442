// Stand-in for the IntelliJ Platform: Kotlin helpers of com.intellij.openapi.application (Dispatchers.EDT, readAction, runInEdt, invokeLater, runReadAction), written from the plug-in's call sites.
@file:JvmName("ActionsKt")
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import javax.swing.SwingUtilities

/** The Swing event dispatch thread as a coroutine dispatcher. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher
    get() = Dispatchers.Swing

/** Runs the action as a read action (in place) and returns its result. */
suspend fun <T> readAction(action: () -> T): T = runReadAction(action)

fun <T> runReadAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable { action() })

/** Runs at once when called on the EDT, otherwise later on the EDT. */
fun runInEdt(runnable: () -> Unit) {
    if (SwingUtilities.isEventDispatchThread()) runnable() else ApplicationManager.getApplication().invokeLater { runnable() }
}

fun invokeLater(runnable: () -> Unit) {
    ApplicationManager.getApplication().invokeLater { runnable() }
}
