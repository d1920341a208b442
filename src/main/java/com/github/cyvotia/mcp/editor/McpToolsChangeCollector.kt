package com.github.cyvotia.mcp.editor

import com.github.cyvotia.mcp.McpServerWithTools
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that invalidates MCP JSON file code vision on tool changes
 */
internal class McpToolsChangeCollector(private val provider: BaseMcpServerActionCodeVisionProvider) : FlowCollector<List<McpServerWithTools>> {
    override suspend fun emit(value: List<McpServerWithTools>) {
        // The first value after subscribing is ignored. Later debounced values invalidate every
        // open mcp.json.
        val isFirst = provider.isFirstCollection.getAndSet(false)
        // Skip the initial value
        if (isFirst) return

        // Invalidate all mcp.json files when tools change
        provider.invalidateAllMcpJsonFiles()
    }
}
