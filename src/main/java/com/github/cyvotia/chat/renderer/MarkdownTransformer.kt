/*
 * Contract for turning markdown, either as raw text or as an already parsed envelope, into an HTML
 * string.
 */
package com.github.cyvotia.chat.renderer

interface MarkdownTransformer {
    fun toHtml(markdown: String): String
    fun toHtml(astEnvelope: MarkdownASTEnvelope): String
}
