/*
 * Extends the GitHub-flavoured Markdown descriptor so that indented code blocks and fenced code
 * blocks render through the custom providers.
 */
package com.github.cyvotia.agent.message.markdown

import java.net.URI

import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.GeneratingProvider
import org.intellij.markdown.parser.LinkMap

internal class MyGFMFlavourDescriptor : GFMFlavourDescriptor() {
    override fun createHtmlGeneratingProviders(linkMap: LinkMap, baseURI: URI?): Map<IElementType, GeneratingProvider> {
        // A single indexer per call is passed to both providers, so both kinds of block take their
        // code-block index from the same source.
        val indexer = newIndexer()

        // With map plus, the right-hand entries replace the inherited providers for these two
        // element types.
        return super.createHtmlGeneratingProviders(linkMap, baseURI) + mapOf(
            MarkdownElementTypes.CODE_BLOCK to MyCodeBlockGeneratingProvider(indexer),
            MarkdownElementTypes.CODE_FENCE to MyCodeFenceGeneratingProvider(indexer),
        )
    }
}
