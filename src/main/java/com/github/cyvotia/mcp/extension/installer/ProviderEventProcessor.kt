package com.github.cyvotia.mcp.extension.installer

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.api.mcp.ExtInstalledMcpServerConfiguration
import com.github.cyvotia.api.mcp.McpServerProvider
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Handles queuing and processing of MCP provider events
 * to ensure sequential processing and prevent duplicate work
 */
class ProviderEventProcessor(
    private val onConfigurationReceived: (ExtInstalledMcpServerConfiguration, String) -> Unit
) {
    private val logger = Logger.getInstance(ProviderEventProcessor::class.java)
    private val eventQueue = ConcurrentLinkedQueue<ProviderEvent>()
    private val currentlyProcessing = AtomicReference<String?>(null)
    private val isProcessorRunning = AtomicBoolean(false)

    private data class ProviderEvent(
        val provider: McpServerProvider,
        val pluginId: String,
        val eventId: String = "${pluginId}_${System.identityHashCode(provider)}"
    )

    /**
     * Queue a provider event for processing
     */
    fun queueProviderEvent(provider: McpServerProvider, pluginId: String) {
        val event = ProviderEvent(provider, pluginId)

        if (currentlyProcessing.get() == event.eventId) {
            logger.debug("Skipping duplicate event (currently processing): ${event.eventId}")
            return
        }

        if (eventQueue.any { it.eventId == event.eventId }) {
            logger.debug("Skipping duplicate event (already queued): ${event.eventId}")
            return
        }

        logger.info("Queuing provider event: ${event.eventId}")
        eventQueue.offer(event)
        startProcessorIfNeeded()
    }

    private fun startProcessorIfNeeded() {
        if (!isProcessorRunning.compareAndSet(false, true)) return

        CopilotPluginService.coroutineScope.launch {
            try {
                processEventQueue()
            } finally {
                isProcessorRunning.set(false)
            }
        }
    }

    private suspend fun processEventQueue() {
        while (true) {
            val event = eventQueue.poll() ?: break
            currentlyProcessing.set(event.eventId)
            try {
                logger.info("Processing provider event: ${event.eventId}")
                val configuration = event.provider.getConfigs()
                configuration?.let { onConfigurationReceived(it, event.pluginId) }
                logger.debug("Successfully processed event: ${event.eventId}")
            } catch (e: Exception) {
                logger.error("Failed to process provider from plugin ${event.pluginId}", e)
            } finally {
                currentlyProcessing.set(null)
            }
        }
    }
}
