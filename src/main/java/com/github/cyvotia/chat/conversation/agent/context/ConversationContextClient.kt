/*
 * Contract for registering the handler that answers context requests.
 */
package com.github.cyvotia.chat.conversation.agent.context

interface ConversationContextClient {
    fun registerConversationContextListener(listener: (request: ConversationContextRequest) -> Array<*>)
}
