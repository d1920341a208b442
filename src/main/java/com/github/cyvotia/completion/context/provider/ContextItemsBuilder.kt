package com.github.cyvotia.completion.context.provider

/**
 * In buildContextItems, each call appends exactly one item in call order, with no deduplication or
 * validation of names, URIs or values.
 */
interface ContextItemsBuilder {
    /**
     * Adds a new trait to the context items.
     *
     * A [Trait] represents a key-value pair associated with the completion context.
     *
     * @param name The name of the trait.
     * @param value The value of the trait.
     */
    fun addTrait(name: String, value: String)

    /**
     * Adds a new code snippet to the context.
     *
     * A [CodeSnippet] represents a piece of code associated with the completion context.
     *
     * @param uri The URI of the code snippet.
     * @param value The content of the code snippet.
     */
    fun addCodeSnippet(uri: String, value: String)
}
