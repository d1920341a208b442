package com.github.cyvotia.settings.chat

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.GetDefaultFileSafetyRulesCommand
import com.github.cyvotia.lang.agent.commands.GetDefaultFileSafetyRulesResult
import com.intellij.openapi.components.Service
import org.jetbrains.concurrency.CancellablePromise

/**
 * Service for fetching default file safety rules from the Copilot Language Server.
 */
@Service
class FileSafetyRulesService {
    /**
     * Fetches default file safety rules from the Copilot Language Server.
     *
     * @return CancellablePromise that resolves with the default safety rules
     */
    fun getDefaultRulesFromCLS(): CancellablePromise<GetDefaultFileSafetyRulesResult> {
        val agentService = CopilotAgentProcessService.getInstance()
        // The promise is returned without waiting, so callers handle the result and cancellation
        // asynchronously; nothing is cached here, so every call issues the command again.
        return agentService.executeCommand(GetDefaultFileSafetyRulesCommand())
    }
}
