/*
 * Declares a single no-argument callback for create-or-delete notifications.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

interface FileListener {
    fun onCreateOrDelete()
}
