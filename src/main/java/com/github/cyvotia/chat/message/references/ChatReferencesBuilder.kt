/*
 * Collects chat references into per-type sets so equal references are stored once, then flattens
 * them into a single list. Callers chain addReference or addReferences and finish with build,
 * which trims file references before joining all groups.
 */
package com.github.cyvotia.chat.message.references

class ChatReferencesBuilder {

    /**
     * Being a set, adding an equal reference again (same uri and range for the data class) has no
     * effect.
     */
    private val fileReferences = mutableSetOf<FileChatReference>()

    private val webSearchReferences = mutableSetOf<WebSearchChatReference>()

    private val directoryReferences = mutableSetOf<DirectoryChatReference>()

    private val mcpToolReferences = mutableSetOf<McpToolChatReference>()

    /**
     * Only the four listed types are stored; a reference of any other type is dropped.
     */
    fun addReference(reference: ChatReference): ChatReferencesBuilder {
        when (reference) {
            is FileChatReference -> fileReferences.add(reference)
            is WebSearchChatReference -> webSearchReferences.add(reference)
            is DirectoryChatReference -> directoryReferences.add(reference)
            is McpToolChatReference -> mcpToolReferences.add(reference)
        }

        return this
    }

    fun addReferences(references: List<ChatReference>): ChatReferencesBuilder {
        references.forEach { addReference(it) }
        return this
    }

    fun build(): List<ChatReference> {
        // Per URI, keep only the references with a range if any exist
        val filteredFileReferences = fileReferences
            .groupBy { it.uri }
            .flatMap { (_, referencesWithUri) ->
                if (referencesWithUri.any { it.range != null }) {
                    referencesWithUri.filter { it.range != null }
                } else {
                    referencesWithUri
                }
            }

        // Output order is files, directories, web searches, then MCP tools, whatever order they
        // were added in.
        return (filteredFileReferences + directoryReferences + webSearchReferences + mcpToolReferences).toList()
    }
}
