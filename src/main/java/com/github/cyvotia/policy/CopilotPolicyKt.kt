@file:JvmName("CopilotPolicyKt")

package com.github.cyvotia.policy

import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.mcp.extension.McpExtensionService
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.util.application

val logger by lazy { Logger.getInstance("#copilot") }

/**
 * Both bus connections close when parentDisposable is disposed. Each call adds its own
 * subscribers, so every event is handled once per call.
 */
fun subscribeToCopilotPolicyChanges(parentDisposable: Disposable) {
    logger.info("Start to subscribe to Copilot Policy change events")

    // Subscribe to policy changes to handle MCP Extension Service lifecycle
    application.messageBus.connect(parentDisposable)
        .subscribe(
            CopilotPolicyListener.TOPIC,
            object : CopilotPolicyListener {
                // Runs on the publishing thread, since notifyApplication uses syncPublisher. State
                // is updated before the service start is attempted.
                override fun onCopilotPolicyChanged(copilotPolicy: CopilotPolicy) {
                    // Update PolicyState
                    CopilotPolicyState.updatePolicy(copilotPolicy)
                    
                    logger.info("Policy updated - MCP: ${copilotPolicy.mcpContributionPointEnabled}, " +
                               "Subagent: ${copilotPolicy.subagentEnabled}")
                    
                    // Handle MCP Extension Service based on service policy
                    if (copilotPolicy.mcpContributionPointEnabled) {
                        // Service policy enabled - actually start the MCP service
                        enableMcpExtensionService()
                    } else {
                        // Service policy disabled - log but don't do anything else
                        logger.info("MCP Extension Point is disabled by policy")
                    }
                }
            },
        )
    
    // Special handling for non-Windows/macOS systems
    handleSpecialOsPolicy(parentDisposable)
}

private fun handleSpecialOsPolicy(parentDisposable: Disposable) {
    // On Windows and macOS the service starts only through the policy flag.
    if (SystemInfoRt.isWindows || SystemInfoRt.isMac) {
        return // Only handle special policy for non-Windows/macOS
    }
    
    logger.info("OS ${SystemInfoRt.OS_NAME} detected - will enable MCP Extension Service after received whatever feature flag")
    
    // Enable the MCP Extension Service on any feature flag event
    application.messageBus.connect(parentDisposable)
        .subscribe(
            CopilotFeatureFlagsListener.TOPIC,
            CopilotFeatureFlagsListener { _ ->
                enableMcpExtensionService()
            }
        )
}

/**
 * Exceptions are logged rather than thrown, so a failed start does not reach the event publisher.
 */
private fun enableMcpExtensionService() {
    try {
        val mcpExtensionService = McpExtensionService.getInstance()
        mcpExtensionService.enable()
        logger.info("MCP Extension Service started successfully")
    } catch (e: Exception) {
        logger.error("Failed to start MCP Extension Service", e)
    }
}
