/*
 * Walks the document body depth-first, children before parents. It replaces each node that is not
 * allowed, or that fails its validator, with text for its opening tag (including attributes) and
 * its closing tag, keeping its children between them. Because children are handled first, nested
 * disallowed nodes are flattened from the inside out. Jsoup escapes text nodes on output, so the
 * markup shows as visible text.
 */
package com.github.cyvotia.chat.renderer.steps.html

import org.jsoup.nodes.Document
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class EscapeDisallowedTagsTransformerStep : HtmlDocumentTransformerStep() {
    /**
     * "#text" is Jsoup's name for text nodes; without it, every text node would be escaped.
     */
    private val allowedTags = listOf(
        "html",
        "body",
        "h1",
        "h2",
        "h3",
        "h4",
        "h5",
        "h6",
        "p",
        "pre",
        "b",
        "i",
        "a",
        "code",
        "ul",
        "ol",
        "li",
        "br",
        "em",
        "strong",
        "blockquote",
        "table",
        "th",
        "tr",
        "thead",
        "tbody",
        "td",
        "hr",
        "input",
        "#text"
    )

    /**
     * Tags listed here are checked only by their validator and never against allowedTags, so an
     * img stays only when ImgValidator accepts it.
     */
    private val conditionalNodeValidators = mapOf(
        "img" to ImgValidator
    )

    override fun transform(original: Document): Document {
        val document = original
        escapeNode(document.body())
        return document
    }

    // Children are processed first; nodes that are not allowed (or fail their validator) are escaped.
    private fun escapeNode(node: Node) {
        // Copied with toList because escaping a child changes this node's child list during
        // iteration.
        for(child in node.childNodes().toList()) {
            escapeNode(child)
        }

        if(conditionalNodeValidators.keys.contains(node.nodeName())) {
            val validator = conditionalNodeValidators[node.nodeName()]!!

            if(!validator.isValid(node)) {
                removeIntermediateNode(node)
            }
        }
        else if(!allowedTags.contains(node.nodeName())) {
            removeIntermediateNode(node)
        }
    }

    // Replaces the node by its opening and closing tags as plain text, keeping its children in between.
    private fun removeIntermediateNode(intermediateNode: Node) {
        // Body is allowed and is the root of the walk, so every node that reaches this point has a
        // parent.
        val parentNode = intermediateNode.parent()!!
        var index = parentNode.childNodes().indexOf(intermediateNode)

        // Example: for a parent [A, X, B] with X holding [c1, c2], index 1 now points at the "<x>"
        // text and X moves to 2.
        parentNode.childNode(index).before(TextNode("<" + intermediateNode.nodeName() + this.attributeString(intermediateNode) + ">"))

        for(child in intermediateNode.childNodes().toList()) {
            // after() moves each child out of X, directly behind the previously placed node,
            // giving [A, "<x>", c1, c2, X, B] with index at 3.
            parentNode.childNode(index).after(child)
            index++
        }

        // Yields [A, "<x>", c1, c2, "</x>", X, B]; removing X then leaves only the text and the
        // children.
        parentNode.childNode(index).after(TextNode("</" + intermediateNode.nodeName() + ">"))

        intermediateNode.remove()
    }

    private fun attributeString(node: Node): String {
        val attributes = node.attributes().asList()
        // For example, an href of x renders as ' href="x"', and each pair starts with its own
        // space.
        return attributes.joinToString("") { " ${it.key}=\"${it.value}\"" }
    }
}
