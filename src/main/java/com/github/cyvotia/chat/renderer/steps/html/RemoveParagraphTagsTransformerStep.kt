package com.github.cyvotia.chat.renderer.steps.html

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger

/**
 * Removes the paragraph tags from the raw text before it is sent to the UI for rendering,
 * replacing them with line breaks so that no paragraph margin is added around the text.
 */
class RemoveParagraphTagsTransformerStep(private val log: Logger = GitHubLogger(RemoveParagraphTagsTransformerStep::class.java)) : HtmlStringTransformerStep() {

    override fun transform(original: String) = try {
        // we wish to add <br><br> to maintain linebreaks where paragraphs used to be
        var noParagraphRawText = original.replace("<p>", "").replace("</p>", "<br><br>")

        // also remove the last <br><br> if it exists
        val lastDoubleBreak = noParagraphRawText.lastIndexOf("<br><br>")
        // A result of -1 means no closing tag was found.
        if (lastDoubleBreak >= 0) {
            noParagraphRawText = noParagraphRawText.removeRange(lastDoubleBreak, lastDoubleBreak + "<br><br>".length)
        }

        noParagraphRawText
    } catch (e: Exception) {
        // if there is a problem we'll just return the original string
        log.warn("Failed to strip paragraph tags from HTML", e)
        // Any failure leaves the text exactly as received.
        original
    }

}
