/*
 * Gives every code element in the document an inline colour style, built from
 * Style.Colors.Message.inlineCode through toHexString with a # prefix, and replaces any style it
 * already had.
 */
package com.github.cyvotia.chat.renderer.steps.html

import com.github.cyvotia.platform.utils.toHexString
import com.github.cyvotia.style.Style
import org.jsoup.nodes.Document
import org.jsoup.nodes.Node

class HtmlCodeFormatterTransformerStep : HtmlDocumentTransformerStep() {
    override fun transform(original: Document): Document {
        val document = original
        for(code in document.select("code")) {
            addStyleToCode(code)
        }
        return document
    }

    private fun addStyleToCode(node: Node) {
        if(node.nodeName() == "code") {
            if(node.hasAttr("style")) {
                node.removeAttr("style")
            }
            node.attr("style", "color: #${Style.Colors.Message.inlineCode.toHexString()}")
        }
    }
}
