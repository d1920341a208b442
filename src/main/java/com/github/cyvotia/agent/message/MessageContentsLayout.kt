/*
 * Contract for adding a MessageContent to a Graph, with or without an explicit string id.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.util.Graph

interface MessageContentsLayout {
    fun add(graph: Graph<MessageContent>, content: MessageContent)

    fun add(graph: Graph<MessageContent>, id: String, content: MessageContent)
}
