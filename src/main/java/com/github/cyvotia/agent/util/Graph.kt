/*
 * Stores values in an ordered, nestable linked list whose nodes hold either a value or a lazily
 * created child graph, and flattens that list for iteration and JSON. Nodes are chained from a
 * head sentinel through a fixed first node and a fixed last node. add inserts just before the last
 * node by tracking tail, so values given to addFirst and addLast land in those two nodes' child
 * graphs and come out before or after everything else. Iteration, removeIf and serialize descend
 * only into child graphs whose lazy holder has been initialized, and deserialize rebuilds a graph
 * from serialize's output.
 */
package com.github.cyvotia.agent.util

import com.github.cyvotia.util.Either
import com.github.cyvotia.util.Left
import com.github.cyvotia.util.Right
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.util.UUID

class Graph<T> : Iterable<T> {

    companion object {
        private val gson = GsonBuilder().create()
        /**
         * Builds a fresh graph from the JSON written by serialize; valueDeserializer may return
         * null to drop an entry.
         */
        fun <T> deserialize(json: String, valueDeserializer: (String) -> T?): Graph<T> {
            val graph = Graph<T>()
            deserialize(json, valueDeserializer, graph)
            return graph
        }

        private fun <T> deserialize(
            json: String,
            valueDeserializer: (String) -> T?,
            graph: Graph<T>
        ) {
            // The top level is an object keyed by node id, each entry holding a type and, except
            // for Null, a value string; Gson's JsonObject keeps key order, so entries are re-added
            // in the order they were written.
            val jsonObject = gson.fromJson(json, JsonObject::class.java)
            for ((id, properties) in jsonObject.entrySet()) {
                when (properties.asJsonObject.get("type").asString) {
                    "Value" -> {
                        val value = properties.asJsonObject.get("value").asString
                        // Values are re-added under a fresh random id, not the stored key.
                        valueDeserializer(value)?.let {
                            graph.add(it)
                        }
                    }

                    "Subgraph" -> {
                        val subGraphJson = properties.asJsonObject.get("value").asString
                        // Subgraph values are themselves serialized JSON strings; subGraph finds
                        // or creates the child with this id, so the __first__ and __last__ keys
                        // land in the existing fixed nodes.
                        deserialize(subGraphJson, valueDeserializer, graph.subGraph(id))
                    }

                    "Null" -> {

                    }
                }
            }
        }
    }

    /**
     * Head has no value and only anchors the chain; every traversal starts at head.next.
     */
    private val head: Node<Either<T, Lazy<Graph<T>>>> = Node("__head__", null)
    /**
     * first and last hold uninitialized lazy child graphs, which stay invisible to iteration,
     * removeIf and serialize until something reads them.
     */
    private val first: Node<Either<T, Lazy<Graph<T>>>> = Node("__first__", Right(lazy { Graph() }))
    private val last: Node<Either<T, Lazy<Graph<T>>>> = Node("__last__", Right(lazy { Graph() }))
    /**
     * tail marks the insertion point, and new nodes go right after it, which keeps them before
     * last. Example: from head, first, last with tail at first, add(a) then add(b) gives head,
     * first, a, b, last with tail at b.
     */
    private var tail = first

    init {
        head.next = first
        first.next = last
    }

    fun add(value: T) {
        add(randomId(), value)
    }

    private fun randomId() = UUID.randomUUID().toString()

    /**
     * The id is not checked for duplicates; a second node with the same id is simply appended.
     */
    fun add(id: String, value: T) {
        val newNode: Node<Either<T, Lazy<Graph<T>>>> = Node(id, Left(value))
        newNode.next = tail.next
        tail.next = newNode
        tail = newNode
    }

    fun addFirst(value: T) {
        addFirst(randomId(), value)
    }

    fun addFirst(id: String, value: T) {
        // Example: after add(a), addFirst(x) and addLast(y), iteration yields x, a, y, since first
        // precedes a and last follows it.
        firstSubGraph.add(id, value)
    }

    /**
     * Reading this forces the lazy child of the first node, which is what makes that child visible
     * to iteration and serialization.
     */
    val firstSubGraph by lazy { subGraph("__first__") }

    fun addLast(value: T) {
        addLast(randomId(), value)
    }

    fun addLast(id: String, value: T) {
        lastSubGraph.add(id, value)
    }

    val lastSubGraph by lazy { subGraph("__last__") }

    fun subGraph(id: String): Graph<T> {
        return subGraph(listOf(id))
    }

    /**
     * Walks the id path one level at a time. The first id is looked up among this graph's nodes; a
     * found child is forced and reused, a missing one is appended before last, and the rest of the
     * path recurses into the child. Example: ids p, q on an empty graph appends node p, then node
     * q inside p's graph, and returns q's graph.
     */
    fun subGraph(ids: List<String>): Graph<T> {
        require(ids.isNotEmpty()) { "ids cannot be empty" }
        val id = ids.first()
        var current = head.next
        while (current != null) {
            if (current.id == id) {
                when (val value = current.value) {
                    is Left -> {
                        // The lookup stops at the first node with this id, so a plain value there
                        // fails instead of creating a second node.
                        throw IllegalStateException("Node with id $id is not a Graph")
                    }

                    is Right -> {
                        // Reading value initializes a lazy child such as the one in first or last.
                        val graph = value.right.value
                        return if (ids.size == 1) graph else graph.subGraph(ids.drop(1))
                    }

                    null -> {
                        throw IllegalStateException("Node with id $id has no value")
                    }
                }
            }
            current = current.next
        }
        // not found, add a new one
        val newGraph = Graph<T>()
        // lazyOf wraps an already built graph, so a created child counts as initialized straight
        // away.
        val newNode: Node<Either<T, Lazy<Graph<T>>>> = Node(id, Right(lazyOf(newGraph)))
        newNode.next = tail.next
        tail.next = newNode
        tail = newNode

        return if (ids.size == 1) newGraph else newGraph.subGraph(ids.drop(1))
    }

    /**
     * Unlinks only the first node with this id among this graph's own nodes; nested graphs are not
     * searched, and an unknown id does nothing.
     */
    fun remove(id: String) {
        var previous = head
        var current = previous.next
        while (current != null) {
            if (current.id == id) {
                previous?.next = current.next
                // If the removed node was tail, tail moves back to its predecessor so later adds
                // still insert before last.
                if (current == tail) {
                    tail = previous ?: first
                }
                return
            }
            previous = current
            current = current.next
        }
    }

    /**
     * Removes matching values from this level and from initialized children, returning true if any
     * were removed at any depth.
     */
    fun removeIf(predicate: (T) -> Boolean): Boolean {
        var current = head.next
        var previous = head
        var removed = false

        while (current != null) {
            when (val value = current.value) {
                is Left -> {
                    if (predicate(value.left)) {
                        previous?.next = current.next
                        if (current == tail) {
                            tail = previous ?: first
                        }
                        // previous stays put after an unlink, so it still points at the node
                        // before the next one checked.
                        current = current.next
                        removed = true
                        continue
                    }
                }

                is Right -> {
                    if (value.right.isInitialized()) {
                        val subGraph = value.right.value
                        if (subGraph.removeIf(predicate)) {
                            removed = true
                        }
                    }
                }

                null -> {}
            }
            previous = current
            current = current.next
        }
        return removed
    }

    override fun iterator(): Iterator<T> {
        return GraphIterator()
    }

    /**
     * Yields values depth first in chain order, walking the top-level nodes with current and
     * draining each child's own iterator before moving on.
     */
    private inner class GraphIterator : Iterator<T> {
        private var current: Node<Either<T, Lazy<Graph<T>>>>? = head.next
        private var currentIterator: Iterator<T>? = null
        /**
         * Holds the element that next will return; advance runs eagerly in init and after each
         * next to fill it.
         */
        private var nextValue: T? = null

        init {
            advance()
        }

        override fun hasNext(): Boolean {
            return nextValue != null
        }

        override fun next(): T {
            val result = nextValue ?: throw NoSuchElementException("No more elements")
            nextValue = null
            advance()
            return result
        }

        /**
         * Loops until it finds a value or runs past the end, skipping uninitialized and empty
         * children.
         */
        private fun advance() {
            while (true) {
                // Try to get next from sub-iterator
                if (currentIterator?.hasNext() == true) {
                    nextValue = currentIterator!!.next()
                    return
                }
                currentIterator = null

                if (current == null) {
                    nextValue = null
                    return
                }

                val node = current!!
                when (val value = node.value) {
                    is Left -> {
                        nextValue = value.left
                    }

                    is Right -> {
                        if (value.right.isInitialized()) {
                            val subGraph = value.right.value
                            currentIterator = subGraph.iterator()
                            if (currentIterator!!.hasNext()) {
                                nextValue = currentIterator!!.next()
                            } else {
                                currentIterator = null
                            }
                        }
                    }

                    null -> {
                        nextValue = null
                    }
                }
                // current moves past node here, so the next call resumes with the child's iterator
                // and then the following node.
                current = node.next
                if (nextValue != null) return
            }
        }
    }

    /**
     * Writes each top-level node as its id mapped to a type and a value, nesting children as JSON
     * strings; mutableMapOf keeps chain order.
     */
    fun serialize(
        shouldSerialize: (T) -> Boolean = { true },
        valueSerializer: (T) -> String
    ): String {
        val map = mutableMapOf<String, Map<String, String>>()
        var current = head.next
        while (current != null) {
            serializeNode(current, map, shouldSerialize, valueSerializer)
            current = current.next
        }
        return gson.toJson(map)
    }

    private fun serializeNode(
        node: Node<Either<T, Lazy<Graph<T>>>>,
        map: MutableMap<String, Map<String, String>>,
        shouldSerialize: (T) -> Boolean = { true },
        valueSerializer: (T) -> String
    ) {
        when (val value = node.value) {
            is Left -> {
                // Values rejected by shouldSerialize get no entry at all.
                if (shouldSerialize(value.left))
                    map[node.id] = mapOf(
                        "type" to "Value",
                        "value" to valueSerializer(value.left)
                    )
            }

            is Right -> {
                // Uninitialized children, such as an untouched first or last, are omitted, and the
                // same filter is passed down to nested graphs.
                if (!value.right.isInitialized()) return

                map[node.id] = mapOf(
                    "type" to "Subgraph",
                    "value" to value.right.value.serialize(shouldSerialize, valueSerializer)
                )
            }

            null -> {
                map[node.id] = mapOf("type" to "Null")
            }
        }
    }
}
