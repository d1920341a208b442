/*
 * Callback contract receiving a user message's content together with its edit session and optional
 * model id.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.edit.session.EditSession
import com.github.cyvotia.chat.input.ModelId

interface MessageListener {
    fun onUserMessage(content: String, editSession: EditSession, model: ModelId?)
}
