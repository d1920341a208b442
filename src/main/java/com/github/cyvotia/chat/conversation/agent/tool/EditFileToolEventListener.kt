/*
 * Declares the message-bus topic and callback that EditFileTool publishes to; subscribers get the
 * invocation identifier, the absolute path and the full replacement content.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.intellij.util.messages.Topic

interface EditFileToolEventListener {
    fun onDocumentEdit(identifier: ToolInvocationIdentifier, filePath: String, newContent: String)

    companion object {
        val TOPIC: Topic<EditFileToolEventListener> = Topic.create(
            "github.copilot.agent.edit.tool",
            EditFileToolEventListener::class.java
        )
    }
}
