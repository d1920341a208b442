/*
 * Declares the message-bus topic and callback that CreateFileTool publishes to; subscribers
 * receive the invocation identifier, the absolute path and the file content.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.intellij.util.messages.Topic

interface CreateFileToolEventListener {

    fun onFileCreated(identifier: ToolInvocationIdentifier, filePath: String, content: String)

    companion object {
        val TOPIC: Topic<CreateFileToolEventListener> = Topic.create(
            "github.copilot.agent.create.file.tool",
            CreateFileToolEventListener::class.java
        )
    }
}
