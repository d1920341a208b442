package com.github.cyvotia.lang.agent.lsp

import com.github.cyvotia.lsp.LSPManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Service that debounces module addition/removal notifications.
 * Batches multiple module changes into single workspace folder notifications.
 */
@Service
class DebouncedModuleNotificationService : Disposable {
    
    /**
     * A single daemon thread runs at most one flush at a time and does not keep the JVM alive on
     * exit.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "DebouncedModuleNotificationService").apply { isDaemon = true }
    }
    
    /**
     * The maps serve as sets, so a module added several times within one window is reported once.
     * A removed module is kept with its folders, taken at removal, as it is disposed before the flush.
     */
    private val pendingAdditions = ConcurrentHashMap<Module, Unit>()
    private val pendingRemovals = ConcurrentHashMap<Module, List<WorkspaceFolder>>()
    private var scheduledTask: ScheduledFuture<*>? = null
    private val debounceDelayMilliSeconds = 500L
    
    /**
     * Adds a module to the pending additions with debouncing.
     */
    fun addModule(module: Module) {
        synchronized(this) {
            pendingAdditions[module] = Unit
            // A module is never pending in both maps. The latest call wins, so adding then
            // removing within 500 ms sends only the removal.
            pendingRemovals.remove(module) // Remove from removals if it was scheduled for removal
            scheduleFlush()
        }
    }
    
    /**
     * Adds a module to the pending removals with debouncing.
     */
    fun removeModule(module: Module) {
        synchronized(this) {
            pendingAdditions.remove(module) // Remove from additions if it was scheduled for addition
            pendingRemovals[module] = AgentWorkspaceFolders.asWorkspaceFolders(module)
            scheduleFlush()
        }
    }
    
    /**
     * Immediately flushes any pending changes and cancels the scheduled task.
     */
    fun flush() {
        scheduledTask?.cancel(false)
        flushPendingChanges()
    }
    
    private fun scheduleFlush() {
        // Every change restarts the timer, so one notification goes out 500 ms after the last
        // change. For example, changes at 0, 300 and 600 ms flush once at 1100 ms. Passing false
        // lets a flush that is already running finish.
        scheduledTask?.cancel(false)
        scheduledTask = scheduler.schedule({
            flushPendingChanges()
        }, debounceDelayMilliSeconds, TimeUnit.MILLISECONDS)
    }
    
    private fun flushPendingChanges() {
        val modulesToAdd: List<Module>
        val removedWorkspaceFolders: List<WorkspaceFolder>
        
        synchronized(this) {
            // Returns without notifying when nothing is pending, for example when flush() has
            // already drained the batch before the timer fires.
            if (pendingAdditions.isEmpty() && pendingRemovals.isEmpty()) {
                return
            }
            
            // The batch is copied and cleared under the lock, and the notification is sent outside
            // it. Changes arriving meanwhile go into the next batch.
            modulesToAdd = pendingAdditions.keys.toList()
            removedWorkspaceFolders = pendingRemovals.values.flatten()
            
            pendingAdditions.clear()
            pendingRemovals.clear()
        }
        
        if (modulesToAdd.isNotEmpty() || removedWorkspaceFolders.isNotEmpty()) {
            // Use ReadAction because the module is used from a different thread
            // that doesn't have read access to the module
            ApplicationManager.getApplication().runReadAction {
                notifyBatchedChanges(modulesToAdd, removedWorkspaceFolders)
            }
        }
    }
    
    private fun notifyBatchedChanges(modulesToAdd: List<Module>, removedWorkspaceFolders: List<WorkspaceFolder>) {
        val addedWorkspaceFolders = AgentWorkspaceFolders.asWorkspaceFolders(*modulesToAdd.toTypedArray())
        
        val changeWorkspaceFoldersParams = WorkspaceFoldersChangeEvent(
            addedWorkspaceFolders,
            removedWorkspaceFolders
        )
        val params = DidChangeWorkspaceFolders(changeWorkspaceFoldersParams)
        
        notify(params)
    }
    
    private fun notify(params: DidChangeWorkspaceFolders) {
        LSPManager.getInstance().notify(params)
    }
    
    override fun dispose() {
        synchronized(this) {
            // Changes still pending at dispose are dropped, not sent.
            scheduledTask?.cancel(true)
            pendingAdditions.clear()
            pendingRemovals.clear()
            scheduler.shutdown()
            try {
                // Waits up to one second for a running flush, then interrupts it.
                if (!scheduler.awaitTermination(1, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow()
                }
            } catch (e: InterruptedException) {
                scheduler.shutdownNow()
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt()
            }
        }
    }
}
