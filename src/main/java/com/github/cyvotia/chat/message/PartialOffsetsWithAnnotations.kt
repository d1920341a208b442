/*
 * Collects markdown partials and chat annotations in two mutable lists that start empty and only
 * grow through the add methods.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.formatting.Markdown

data class PartialOffsetsWithAnnotations(
    val partials: MutableList<Markdown.MarkdownPartial> = mutableListOf(),
    val annotations: MutableList<ChatAnnotation> = mutableListOf()
) {
    fun addPartial(partial: Markdown.MarkdownPartial) {
        partials.add(partial)
    }

    /**
     * A null list is ignored. Otherwise every annotation is appended in order, and duplicates are
     * kept.
     */
    fun addAnnotations(annotations: List<ChatAnnotation>?) {
        annotations?.let { this.annotations.addAll(it) }
    }
}
