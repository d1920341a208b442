/*
 * Turns chat markdown into HTML through a staged pipeline: the trimmed text is parsed with the
 * GitHub-flavoured descriptor into an AST, run through AST steps, rendered by HtmlGenerator and
 * reparsed by Jsoup, run through Document steps, serialized, and then run through String steps.
 * Within each stage, steps run in list order and each one receives the previous step's output.
 * transformRawHtmlString reuses the Document stage for HTML that did not come from markdown, with
 * a different step set and no String stage. The step lists belong to the singleton and are shared
 * by every call.
 */
package com.github.cyvotia.chat.renderer

import com.github.cyvotia.chat.renderer.steps.TransformationStep
import com.github.cyvotia.chat.renderer.steps.html.EscapeDisallowedTagsTransformerStep
import com.github.cyvotia.chat.renderer.steps.html.HtmlCodeFormatterTransformerStep
import com.github.cyvotia.chat.renderer.steps.html.RemoveFirstPMarginTopTransformerStep
import com.github.cyvotia.chat.renderer.steps.html.RemoveParagraphTagsTransformerStep
import com.github.cyvotia.chat.renderer.steps.html.StripHtmlAttributesTransformerStep
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

object ChatMarkdownTransformer : MarkdownTransformer {
    /**
     * Empty, so the AST stage currently hands the tree on unchanged.
     */
    private val markdownTransformerSteps: List<TransformationStep<ASTNode>> = mutableListOf()

    /**
     * Order matters: transformRawHtmlString removes the code formatter from this list by type and
     * appends its own step after the rest.
     */
    private val htmlDocumentTransformerSteps: List<TransformationStep<Document>> = mutableListOf(
        StripHtmlAttributesTransformerStep(),
        EscapeDisallowedTagsTransformerStep(),
        HtmlCodeFormatterTransformerStep(),
    )

    private val htmlStringTransformerSteps: List<TransformationStep<String>> = mutableListOf(
        RemoveParagraphTagsTransformerStep()
    )

    override fun toHtml(markdown: String): String {
        // The envelope is built from the trimmed text, not the original, because HtmlGenerator
        // reads node text through the AST's offsets into that same string.
        val markdown = markdown.trim();
        val flavour = GFMFlavourDescriptor()

        return toHtml(MarkdownASTEnvelope(markdown, MarkdownParser(flavour).buildMarkdownTreeFromString(markdown)))
    }

    override fun toHtml(astEnvelope: MarkdownASTEnvelope): String {
        // This replaces astRoot inside the given envelope, so an envelope passed in by a caller
        // holds the transformed tree afterwards.
        val transformedMarkdownAst = this.transformMarkdownAst(astEnvelope)
        val htmlDocument = this.fromMarkdownAstToHtmlDocument(transformedMarkdownAst)
        val transformedHtmlDocument = this.transformHtmlDocument(htmlDocument)
        // Document.toString gives the whole outer HTML, including the html and body wrappers that
        // Jsoup added while parsing.
        val htmlDocumentString = transformedHtmlDocument.toString()
        val finalDocument = this.transformHtmlString(htmlDocumentString)

        return finalDocument
    }

    fun transformRawHtmlString(htmlString: String): String {
        val document = Jsoup.parse(htmlString)
        // For example, the default list [strip, escape, format] becomes [strip, escape,
        // RemoveFirstPMarginTop]: there is no code colouring, and the margin step runs last.
        val steps = htmlDocumentTransformerSteps.filter { it !is HtmlCodeFormatterTransformerStep } +
                listOf(RemoveFirstPMarginTopTransformerStep())
        val transformedHtmlDocument = transformHtmlDocument(document, steps)
        val htmlDocumentString = transformedHtmlDocument.toString()
        // The String stage is skipped here, so RemoveParagraphTagsTransformerStep never runs on
        // raw HTML.
        return htmlDocumentString
    }

    private fun transformMarkdownAst(markdownASTEnvelope: MarkdownASTEnvelope): MarkdownASTEnvelope {
        for(step in markdownTransformerSteps) {
            markdownASTEnvelope.astRoot = step.transform(markdownASTEnvelope.astRoot)
        }
        return markdownASTEnvelope
    }

    private fun transformHtmlDocument(document: Document, steps: List<TransformationStep<Document>> = htmlDocumentTransformerSteps): Document {
        var transformedDocument = document
        for(step in steps) {
            transformedDocument = step.transform(transformedDocument)
        }
        return transformedDocument
    }

    private fun transformHtmlString(htmlString: String): String {
        var transformedHtmlString = htmlString
        for(step in htmlStringTransformerSteps) {
            transformedHtmlString = step.transform(transformedHtmlString)
        }
        return transformedHtmlString
    }

    private fun fromMarkdownAstToHtmlDocument(astEnvelope: MarkdownASTEnvelope): Document {
        val flavour = GFMFlavourDescriptor()
        // Parsing the generated HTML again into a Document lets the Document steps edit elements
        // rather than text.
        val document = Jsoup.parse(
            HtmlGenerator(
                astEnvelope.markdown,
                astEnvelope.astRoot,
                flavour
            ).generateHtml()
        )

        return document
    }
}
