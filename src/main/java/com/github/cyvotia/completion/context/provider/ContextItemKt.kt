package com.github.cyvotia.completion.context.provider

/**
 * Creates a list of context items from the provided [ContextItem]s.
 *
 * @param items The [ContextItem]s to include in the list.
 * @return A [List] of [ContextItem]s.
 */
fun ContextItems(vararg items: ContextItem): List<ContextItem> = listOf(*items)

/**
 * Builds a list of context items using the provided [init] function.
 *
 * Some examples of context items include:
 *
 * ```
 * addCodeSnippet("1", "public class HelloWorld")
 * addTrait("Languages", "Java")
 * ```
 *
 * @param init A function that initializes the [ContextItemsBuilder] with context items.
 * @return A [List] of [ContextItem]s.
 */
inline fun buildContextItems(init: ContextItemsBuilder.() -> Unit): List<ContextItem> {
    // Items are kept in call order, duplicates included. The returned list is this same mutable
    // buffer.
    val buffer = mutableListOf<ContextItem>()
    val builder = object : ContextItemsBuilder {
        override fun addTrait(name: String, value: String) {
            buffer.add(Trait(name, value))
        }

        // Snippets built here always have null additionalUris.
        override fun addCodeSnippet(uri: String, value: String) {
            buffer.add(CodeSnippet(uri, value))
        }
    }
    builder.init()
    return buffer
}
