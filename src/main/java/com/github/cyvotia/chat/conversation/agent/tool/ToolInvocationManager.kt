/*
 * Resolves which project owns a tool invocation by broadcasting the request on the application
 * message bus and waiting for a listener to acknowledge with a Project.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.util.AcknowledgeTokenProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application

@Service(Service.Level.APP)
class ToolInvocationManager {
    /**
     * Looked up from the service container on each access rather than held in a field.
     */
    private val acknowledgeTokenProvider: AcknowledgeTokenProvider
        get() = service<AcknowledgeTokenProvider>()

    // Asks listeners which project owns the invocation and waits for one of them to acknowledge with it
    suspend fun findProjectForInvocation(identifier: ToolInvocationIdentifier): Project? {
        val token = acknowledgeTokenProvider.createTokenWithPayload<Project>()
        val publisher = application
            .messageBus
            .syncPublisher(ToolInvocationListener.TOPIC)
        // The sync publisher calls each subscriber before returning; the token goes along so the
        // owning listener can acknowledge with its project.
        publisher.onToolInvocationRequest(identifier, token)
        // use closes the token once the wait returns or throws.
        return token.use { it.awaitAcknowledge(100) }
    }
}
