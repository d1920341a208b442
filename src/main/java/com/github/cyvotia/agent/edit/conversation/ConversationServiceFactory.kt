/*
 * Lets callers build a ConversationService for a given SessionController without naming the
 * implementation.
 */
package com.github.cyvotia.agent.edit.conversation

import com.github.cyvotia.agent.edit.session.SessionController

interface ConversationServiceFactory {
    fun create(editSessionController: SessionController): ConversationService
}
