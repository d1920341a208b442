/*
 * Renders Markdown text as HTML: the trimmed input is parsed into a GitHub-flavoured syntax tree,
 * then HtmlGenerator renders it with MyGFMFlavourDescriptor. The data-copilot attribute names are
 * read back by MarkdownPane to find code blocks.
 */
package com.github.cyvotia.agent.message.markdown

import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser

object Markdown {
    const val ATTR_KEY_PREFIX = "data-copilot"
    const val ATTR_KEY_TYPE = "$ATTR_KEY_PREFIX-type"
    const val ATTR_KEY_CODE_LANGUAGE = "$ATTR_KEY_PREFIX-code-language"
    const val ATTR_KEY_OFFSET = "$ATTR_KEY_PREFIX-offset"
    const val ATTR_KEY_CODE_BLOCK_INDEX = "$ATTR_KEY_PREFIX-code-block-index"
    const val ATTR_VALUE_TYPE_CODE_BLOCK = "code-block"

    private fun getMarkdownAst(rawMarkdown: String): ASTNode {
        val markdown = rawMarkdown.trim()
        val flavour = GFMFlavourDescriptor()
        val parser = MarkdownParser(flavour)
        return parser.buildMarkdownTreeFromString(markdown)
    }

    fun generateHtml(markdown: String): String {
        val root = getMarkdownAst(markdown)
        val flavour = MyGFMFlavourDescriptor()
        // The generator gets the same trimmed text that was parsed, because the tree's node
        // offsets index into that trimmed string.
        val generator = HtmlGenerator(markdown.trim(), root, flavour)
        return generator.generateHtml()
    }
}
