package com.github.cyvotia.nes.service

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.NotifyAcceptedCommand
import com.github.cyvotia.lang.agent.commands.NotifyRejectedCommand
import com.github.cyvotia.lang.agent.commands.NotifyShownCommand
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Service for sending telemetry (shown, accepted, rejected) for NES suggestions to the Copilot Agent.
 */
@Service(Service.Level.APP)
class NextEditSuggestionsTelemetryService {

    /**
     * SupervisorJob keeps one failed send from cancelling the scope and later sends. Each send
     * runs on the IO dispatcher, so the caller never waits on the agent.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        fun getInstance(): NextEditSuggestionsTelemetryService {
            return ApplicationManager.getApplication().getService(NextEditSuggestionsTelemetryService::class.java)
        }
    }

    /**
     * Sends a notification that a suggestion was shown to the user.
     *
     * @param uuid The unique identifier of the suggestion
     */
    fun sendShown(uuid: String) {
        // Each call launches its own coroutine, so shown, accepted and rejected notices may reach
        // the agent in any order. Failures are logged as warnings and never reach the caller.
        coroutineScope.launch {
            try {
                // The agent service is looked up on the background thread at send time rather than
                // when this service is created.
                val agentService = CopilotAgentProcessService.getInstance()
                agentService.executeCommand(NotifyShownCommand(uuid))
                Logger.getInstance(CoroutineScope::class.java)
                    .debug("Sent shown telemetry for NES suggestion: $uuid")
            } catch (e: Exception) {
                Logger.getInstance(CoroutineScope::class.java)
                    .warn("Failed to send shown telemetry for NES suggestion: $uuid", e)
            }
        }
    }

    /**
     * Sends a notification that a suggestion was accepted by the user.
     *
     * @param uuid The unique identifier of the accepted suggestion
     */
    fun sendAccepted(uuid: String) {
        coroutineScope.launch {
            try {
                val agentService = CopilotAgentProcessService.getInstance()
                agentService.executeCommand(NotifyAcceptedCommand(uuid, null))
                Logger.getInstance(CoroutineScope::class.java)
                    .debug("Sent accepted telemetry for NES suggestion: $uuid")
            } catch (e: Exception) {
                Logger.getInstance(CoroutineScope::class.java)
                    .warn("Failed to send accepted telemetry for NES suggestion: $uuid", e)
            }
        }
    }

    /**
     * Sends a notification that multiple suggestions were rejected by the user.
     *
     * @param uuids The unique identifiers of the rejected suggestions
     */
    fun sendRejected(uuids: List<String>) {
        // An empty list returns at once, so no coroutine is launched and no command is sent.
        if (uuids.isEmpty()) {
            return
        }
        coroutineScope.launch {
            try {
                val agentService = CopilotAgentProcessService.getInstance()
                agentService.executeCommand(NotifyRejectedCommand(uuids))
                Logger.getInstance(CoroutineScope::class.java)
                    .debug("Sent rejected telemetry for NES suggestions: $uuids")
            } catch (e: Exception) {
                Logger.getInstance(CoroutineScope::class.java)
                    .warn("Failed to send rejected telemetry for NES suggestions: $uuids", e)
            }
        }
    }

    /**
     * Sends a notification that a suggestion was rejected by the user.
     * This is a convenience method that delegates to sendRejected(List<String>).
     *
     * @param uuid The unique identifier of the rejected suggestion
     */
    fun sendRejected(uuid: String) {
        // The one-element list is never empty, so this overload always sends.
        sendRejected(listOf(uuid))
    }
}
