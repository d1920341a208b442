/*
 * Helpers around the IntelliJ Application: flags read from the environment without throwing, and
 * wrappers for read actions, pooled threads and the event dispatch thread (EDT). runOnEdtAndWait
 * takes one of three paths. It runs inline when already on the EDT, uses a polled invokeLater with
 * a five-second timeout when the caller holds read access, and otherwise blocks on invokeAndWait.
 * Each EDT path logs exceptions and returns null, so a null result may mean a null value, a
 * failure or a timeout.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

fun isDebugModeEnabled(): Boolean {
    return try {
        // toBoolean is true only for "true" in any letter case, so an unset or other value gives
        // false.
        System.getenv("GITHUB_COPILOT_DEBUG")?.toBoolean() ?: false
    } catch (e: Throwable) {
        false
    }
}

fun getCopilotIntegrationId(): String {
    return try {
        // The environment variable wins if it is non-empty, then the system property if it is
        // non-empty, otherwise the result is an empty string; a throwable from either lookup falls
        // through to the next choice.
        System.getenv("GITHUB_COPILOT_TEST_INTEGRATION_ID")?.takeIf { it.isNotEmpty() } ?: try {
            System.getProperty("github.copilot.test.integration-id")?.takeIf { it.isNotEmpty() }
        } catch (e: Throwable) {
            null
        } ?: ""
    } catch (e: Throwable) {
        ""
    }
}

fun <T> runReadAction(block: () -> T): T {
    // The block runs inside a Computable, so the read lock is held for the whole time it runs.
    return ApplicationManager.getApplication().runReadAction(Computable<T> { block() })
}

fun runOnPooledThread(runnable: Runnable): Future<*> {
    return ApplicationManager.getApplication().executeOnPooledThread(runnable)
}

fun runOnEdt(block: () -> Unit) {
    // Only queues the block and returns at once, so callers get no result and no exception back.
    ApplicationManager.getApplication().invokeLater {
        block()
    }
}

fun <T> runOnEdtAndWait(block: () -> T): T? {
    val application = ApplicationManager.getApplication()

    // If we're already on EDT, we can execute directly to avoid deadlock
    if (application.isDispatchThread) {
        return try {
            block()
        } catch (e: Exception) {
            PlatformApplicationExtensions.log.warn("Exception occurred while executing block on EDT thread", e)
            null
        }
    }

    // If we're in a Read Action context, use an asynchronous approach to avoid deadlock
    if (application.isReadAccessAllowed) {
        // Created only so the log carries the caller's stack; it is never thrown.
        val stackTrace = RuntimeException("Stack trace for runOnEdtAndWait called within Read Action")
        PlatformApplicationExtensions.log.warn("runOnEdtAndWait called within Read Action - potential deadlock risk! Consider using runOnEdtAndWaitSafe() or restructuring code to avoid Read Action context.", stackTrace)
        
        // Use timeout-based approach when in Read Action context to prevent indefinite blocking
        // This is a fallback for cases where the Read Action cannot be moved outside
        return runOnEdtAndWaitTimeout(block, 5000) // 5 second timeout
    }

    // Otherwise, use invokeAndWait
    return try {
        var result: T? = null
        // The result is captured through the enclosing var because invokeAndWait returns nothing.
        application.invokeAndWait {
            result = block()
        }
        result
    } catch (e: Exception) {
        PlatformApplicationExtensions.log.warn("Exception occurred during invokeAndWait execution", e)
        null
    }
}

private fun <T> runOnEdtAndWaitTimeout(block: () -> T, timeoutMs: Long = 5000): T? {
    val application = ApplicationManager.getApplication()
    
    // If we're already on EDT, execute directly
    if (application.isDispatchThread) {
        return try {
            block()
        } catch (e: Exception) {
            PlatformApplicationExtensions.log.warn("Exception in runOnEdtAndWaitTimeout on EDT", e)
            null
        }
    }

    // Use a polling approach with timeout to prevent indefinite blocking
    val resultRef = AtomicReference<T?>()
    val completed = AtomicBoolean(false)
    val exceptionRef = AtomicReference<Exception?>()
    
    // completed is set in finally, so polling stops whether the block returns or throws.
    application.invokeLater {
        try {
            resultRef.set(block())
        } catch (e: Exception) {
            exceptionRef.set(e)
        } finally {
            completed.set(true)
        }
    }
    
    // Poll for completion with timeout
    val startTime = System.currentTimeMillis()
    // Checks every 10 ms, so a 5000 ms timeout allows about 500 checks. After a timeout the block
    // stays queued and may still run later, and its result is then discarded.
    while (!completed.get() && (System.currentTimeMillis() - startTime) < timeoutMs) {
        try {
            Thread.sleep(10) // Small delay to avoid busy waiting
        } catch (e: InterruptedException) {
            // Restores the interrupt flag cleared by the caught exception, so callers further up
            // can still see it.
            Thread.currentThread().interrupt()
            PlatformApplicationExtensions.log.warn("Thread interrupted while waiting for EDT execution")
            return null
        }
    }
    
    return if (completed.get()) {
        // When the block threw, resultRef was never set, so the exception is logged and null is
        // returned.
        exceptionRef.get()?.let { exception ->
            PlatformApplicationExtensions.log.warn("Exception occurred in runOnEdtAndWaitTimeout", exception)
        }
        resultRef.get()
    } else {
        PlatformApplicationExtensions.log.warn("runOnEdtAndWaitTimeout timed out after ${timeoutMs}ms")
        null
    }
}


fun application(): Application {
    return ApplicationManager.getApplication()
}

fun <T : Any> Application.subscribe(topic: Topic<T>, listener: T): MessageBusConnection {
    // The connection is not tied to any parent Disposable, so the caller gets it back and must
    // disconnect it to stop receiving events.
    return this.messageBus.connect().also {
        it.subscribe(topic, listener)
    }
}
