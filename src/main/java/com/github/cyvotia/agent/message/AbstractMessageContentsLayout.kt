/*
 * Base for layouts that place a message content into a content graph. A subclass's doAdd chooses
 * the target graph and whether to add, add first or add last. Both add overloads then apply that
 * choice, with or without an id.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.util.Graph

abstract class AbstractMessageContentsLayout : MessageContentsLayout {

    enum class GraphOperationOption { Add, AddFirst, AddLast }

    data class GraphOperation<T>(val graph: Graph<T>, val option: GraphOperationOption)

    override fun add(graph: Graph<MessageContent>, content: MessageContent) {
        doAdd(graph, content).run {
            when (option) {
                GraphOperationOption.Add -> this.graph.add(content)
                GraphOperationOption.AddLast -> this.graph.addLast(content)
                GraphOperationOption.AddFirst -> this.graph.addFirst(content)
            }
        }
    }

    override fun add(graph: Graph<MessageContent>, id: String, content: MessageContent) {
        doAdd(graph, content).run {
            when (option) {
                GraphOperationOption.Add -> this.graph.add(id, content)
                GraphOperationOption.AddLast -> this.graph.addLast(id, content)
                GraphOperationOption.AddFirst -> this.graph.addFirst(id, content)
            }
        }
    }

    /**
     * The returned graph may differ from the argument, and the content goes into that one.
     */
    protected abstract fun doAdd(graph: Graph<MessageContent>, content: MessageContent): GraphOperation<MessageContent>
}
