/*
 * Base for Document steps; the default transform returns its input unchanged.
 */
package com.github.cyvotia.chat.renderer.steps.html

import com.github.cyvotia.chat.renderer.steps.TransformationStep
import org.jsoup.nodes.Document

abstract class HtmlDocumentTransformerStep : TransformationStep<Document> {
    override fun transform(original: Document): Document {
        return original
    }
}
