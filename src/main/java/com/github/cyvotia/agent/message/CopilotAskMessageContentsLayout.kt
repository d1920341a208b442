/*
 * Picks the graph target and add option for each message content in ask mode: Filter, Cancelled,
 * Error and References go to lastSubGraph with Add, LoadingIndicator goes to lastSubGraph with
 * AddLast, and any other content is added to the whole graph.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.util.Graph

object CopilotAskMessageContentsLayout : AbstractMessageContentsLayout() {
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

        content is MessageContent.References ->
            GraphOperation(graph.lastSubGraph, GraphOperationOption.Add)

        content is MessageContent.LoadingIndicator ->
            GraphOperation(graph.lastSubGraph, GraphOperationOption.AddLast)

        // Steps is the only case aimed at firstSubGraph rather than lastSubGraph.
        content is MessageContent.Steps ->
            GraphOperation(graph.firstSubGraph, GraphOperationOption.Add)

        else ->
            GraphOperation(graph, GraphOperationOption.Add)
    }
}
