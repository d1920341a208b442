/*
 * Routes each message content to a graph target for the agent layout: Filter, Cancelled and Error
 * go to lastSubGraph with Add, LoadingIndicator goes to lastSubGraph with AddLast, and any other
 * content is added to the whole graph.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.util.Graph

object CopilotAgentMessageContentsLayout : AbstractMessageContentsLayout() {
    override fun doAdd(
        graph: Graph<MessageContent>,
        content: MessageContent,
    ): GraphOperation<MessageContent> = when {
        content is MessageContent.Filter ->
            GraphOperation(graph.lastSubGraph, GraphOperationOption.Add)

        content is MessageContent.Cancelled ->
            GraphOperation(graph.lastSubGraph, GraphOperationOption.Add)

        content is MessageContent.Error ->
            GraphOperation(graph.lastSubGraph, GraphOperationOption.Add)

        content is MessageContent.LoadingIndicator ->
            GraphOperation(graph.lastSubGraph, GraphOperationOption.AddLast)

        else ->
            GraphOperation(graph, GraphOperationOption.Add)
    }
}
