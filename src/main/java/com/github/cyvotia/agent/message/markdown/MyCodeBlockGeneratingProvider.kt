/*
 * Renders an indented Markdown code block as a pre element wrapping a code element. The pre tag
 * carries data attributes: a type marker, the node's source offsets and an index taken from the
 * indexer. Only line and line-break children are written, each with up to four indent columns
 * trimmed.
 */
package com.github.cyvotia.agent.message.markdown

import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.html.GeneratingProvider
import org.intellij.markdown.html.HtmlGenerator

internal class MyCodeBlockGeneratingProvider(val indexer: () -> Int) : GeneratingProvider {
    override fun processNode(visitor: HtmlGenerator.HtmlGeneratingVisitor, text: String, node: ASTNode) {
        // The offset attribute joins the whole block's start and end offsets in the source text,
        // so a block spanning characters 10 to 42 gives data-copilot-offset="10,42".
        val attributes = mapOf(
            "data-copilot-type" to "code-block",
            "data-copilot-offset" to "${node.startOffset},${node.endOffset}",
            "data-copilot-code-block-index" to indexer.next().toString(),
        ).map { (key, value) -> "$key=\"$value\"" }.toTypedArray()
        visitor.consumeTagOpen(node, "pre", *attributes)
        visitor.consumeTagOpen(node, "code")

        node.children.filter {
            it.type == MarkdownTokenTypes.CODE_LINE || it.type == MarkdownTokenTypes.EOL
        }.forEach {
            visitor.consumeHtml(HtmlGenerator.trimIndents(HtmlGenerator.leafText(text, it, false), 4))
        }

        // Ends the content with a newline before the tags close.
        visitor.consumeHtml("\n")
        visitor.consumeTagClose("code")
        visitor.consumeTagClose("pre")
    }
}
