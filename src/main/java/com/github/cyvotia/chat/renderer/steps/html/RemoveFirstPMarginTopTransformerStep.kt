package com.github.cyvotia.chat.renderer.steps.html

import org.jsoup.nodes.Document

/**
 * In this step the original document is parsed to find the first <p> element,
 * whose style attribute then gets its margin-top replaced with "margin-top: 0px;"
 * to avoid unexpected spacing.
 */
class RemoveFirstPMarginTopTransformerStep : HtmlDocumentTransformerStep() {

    override fun transform(original: Document): Document {
        // Only the first <p> in document order is changed; with no <p> the document is returned as
        // is.
        val p = original.select("p").firstOrNull()

        p?.let {
            var style = it.attr("style")

            // remove existing margin-top
            style = style.remove("margin-top")

            // add margin-top: 0px
            style += "margin-top: 0px;"
            it.attr("style", style)
        }

        return original
    }

    private fun String.remove(key: String): String {
        // An empty style skips splitting, so the result is just "margin-top: 0px;".
        if (this.isEmpty()) {
            return this
        }

        // "color: red; margin-top: 4px" becomes "color: red;", then "color: red;margin-top: 0px;".
        return this.split(";")
            .filterNot { it.trim().startsWith("$key:") }
            .joinToString(
                separator = ";",
                postfix = ";",
            )
    }
}
