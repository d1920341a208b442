/*
 * Shows a chat message's Markdown as read-only HTML in a Swing pane and puts embedded
 * CodeBlockContainer components in place of code blocks. Text is rendered by Markdown.generateHtml
 * and ChatMarkdownTransformer, and the HTML view factory then asks createViewForCodeBlock about
 * each element. Marked PRE elements become CodeBlockView instances, cached by code block index so
 * that a re-render keeps the same container. The annotations list is shared state that decides a
 * block's banners, both when its container is built and whenever the document changes. A theme
 * subscription refreshes the custom style sheet and selection colours; it is dropped and reopened
 * as the pane leaves and rejoins the component hierarchy.
 */
package com.github.cyvotia.agent.message.markdown

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.message.codeblock.CodeBlockContainer
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.message.HtmlContentComponent
import com.github.cyvotia.chat.message.overlappingAnnotations
import com.github.cyvotia.chat.renderer.ChatMarkdownTransformer
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.util.application
import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.StyleSheetUtil
import com.intellij.util.messages.MessageBusConnection
import java.awt.ComponentOrientation
import java.awt.Rectangle
import javax.swing.BorderFactory
import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.HyperlinkEvent
import javax.swing.text.DefaultCaret
import javax.swing.text.ComponentView
import javax.swing.text.Element
import javax.swing.text.StyleConstants
import javax.swing.text.View
import javax.swing.text.html.HTML
import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.StyleSheet
import com.github.cyvotia.platform.utils.toHexString
import com.github.cyvotia.style.Style

class MarkdownPane(
    private val project: Project,
    private var markdown: String,
    annotations: List<ChatAnnotation>,
) : JEditorPane() {
    /**
     * Log entries are attributed to HtmlContentComponent, not to this class.
     */
    private val log: Logger = GitHubLogger(HtmlContentComponent::class.java)

    /**
     * The custom part of the kit's style sheet, kept so that a theme change can remove exactly
     * this part and leave the default base sheet in place.
     */
    private var currentStyleSheet: StyleSheet? = null
    /**
     * Non-null while subscribed to theme changes. removeNotify clears it, and that is how
     * addNotify knows it must subscribe again.
     */
    private var lafConnection: MessageBusConnection? = null
    /**
     * Views keyed by the code block index attribute, so the embedded component carries over when
     * the pane's text is set again.
     */
    private val cachedCodeBlockView = mutableMapOf<Int, CodeBlockView>()

    /**
     * Mutable because update replaces it. The document listener in CodeBlockView reads it at
     * refresh time, so banners follow the latest list.
     */
    internal var annotations = annotations

    /**
     * Swing view that embeds codeBlock in place of a PRE element and keeps it in step with the
     * document while the view has a parent.
     */
    private inner class CodeBlockView(
        elem: Element,
        val codeBlock: CodeBlockContainer,
    ) : ComponentView(elem) {
        /**
         * Each insertion or removal anywhere in the document refreshes this block's banners and
         * code on the EDT.
         */
        private val documentListener = object : DocumentListener {
            private fun refresh() {
                runInEdt {
                    // The offset attribute is a "start,end" pair, so "10,42" gives start 10 and
                    // end 42. A missing attribute falls back to 0 and 0.
                    val (annotationStartOffset, annotationEndOffset) = (
                        element.attributes.getAttribute(Markdown.ATTR_KEY_OFFSET) as? String
                        )?.split(",")?.map(String::toInt) ?: listOf(0, 0)
                    val overlappingAnnotations =
                        this@MarkdownPane.annotations.overlappingAnnotations(annotationStartOffset, annotationEndOffset)
                    // Banners are set only when some annotation overlaps. An empty result leaves
                    // the container's current banners as they are.
                    if (overlappingAnnotations.isNotEmpty())
                        codeBlock.setCodeBlockBanners(overlappingAnnotations)

                    // startOffset and endOffset here are the view's own range in the document, not
                    // the annotation offsets. Surrounding newlines are trimmed, as when the
                    // container was first built.
                    val code = document.getText(startOffset, endOffset - startOffset).trim('\n')
                    codeBlock.updateCode(code)
                }
            }

            override fun insertUpdate(e: DocumentEvent) {
                refresh()
            }

            override fun removeUpdate(e: DocumentEvent) {
                refresh()
            }

            // Attribute-only changes leave the text alone, so they trigger nothing.
            override fun changedUpdate(e: DocumentEvent?) {}
        }

        /**
         * The listener is attached when the view gets a parent and detached when the parent
         * becomes null, so a view taken out of the tree stops updating its container.
         */
        override fun setParent(p: View?) {
            if (p != null) {
                element.document.addDocumentListener(documentListener)
            } else {
                element.document.removeDocumentListener(documentListener)
            }
            super.setParent(p)
        }

        // creates actual JComponent
        override fun createComponent() = codeBlock
    }

    /**
     * The editor kit with the code block view extension is installed before text is set, so the
     * first render already produces embedded code blocks.
     */
    init {
        isOpaque = false
        // section for style
        isEditable = false
        contentType = "text/html"
        // editorKit with customized styleSheet
        this.editorKit = HTMLEditorKitBuilder()
            .withViewFactoryExtensions(
                { elem, _ -> createViewForCodeBlock(elem) },
                ExtendableHTMLViewFactory.Extensions.WORD_WRAP,
            )
            .withStyleSheet(getStyleSheet())
            .build()

        // use the label font
        font = UIManager.getFont("Label.font")
        text = toHtml(markdown)

        border = border

        // An empty adjustVisibility stops the caret from scrolling the enclosing viewport whenever
        // the caret moves, for example after the text is replaced.
        caret = object : DefaultCaret() {
            override fun adjustVisibility(nloc: Rectangle) {}
        }

        // Use the editor scheme's selection colors
        updateSelectionColors()

        // Layout direction follows the component's locale.
        componentOrientation = ComponentOrientation.getOrientation(locale)

        // Only ACTIVATED (clicked) links are acted on. The user must confirm a warning dialog
        // before the URL opens, and any exception is logged, not rethrown.
        addHyperlinkListener { e ->
            if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    val title = CopilotBundle.get("copilot.chat.open.url.warning.title")
                    val message = CopilotBundle.get("copilot.chat.open.url.warning.message", e.url)
                    val openBrowser = MessageDialogBuilder.yesNo(title, message)
                        .yesText("Continue")
                        .noText("Cancel")
                        .asWarning()
                    if (openBrowser.ask(this)) {
                        BrowserUtil.browse(e.url)
                    }
                } catch (ex: Exception) {
                    log.warn("Failed to open browser", ex)
                }
            }
        }

        // The connection is disposed with the project's CopilotPluginService, or when this pane
        // leaves the component hierarchy; it is opened again when the pane is added back.
        subscribeToLafChanges()
    }

    private fun subscribeToLafChanges() {
        // Each call opens a new connection and overwrites lafConnection. Callers make this call
        // only when no connection is held.
        val connection = application.messageBus.connect(CopilotPluginService.getInstance(project))
        connection.subscribe(
            LafManagerListener.TOPIC, LafManagerListener {
                // The handler runs on the EDT because it changes Swing state.
                runInEdt { applyLookAndFeel() }
            }
        )
        lafConnection = connection
    }

    private fun applyLookAndFeel() {
        // The style sheet and colours are refreshed first so that the forced re-render picks them
        // up.
        updateStyleSheet()
        updateSelectionColors()
        // Force HTML re-render to apply style changes
        this.text = this.text
        revalidate()
        repaint()
    }

    override fun addNotify() {
        super.addNotify()
        // On the first attachment, init has already subscribed, so this branch runs only after an
        // earlier removeNotify.
        if (lafConnection == null) {
            subscribeToLafChanges()
            // Theme changes made while detached were not received.
            applyLookAndFeel()
        }
    }

    override fun removeNotify() {
        // A detached pane gets no theme events until addNotify reconnects it.
        lafConnection?.disconnect()
        lafConnection = null
        super.removeNotify()
    }

    /**
     * Both fields are stored at once and the render runs later. If another update arrives first,
     * the older callback finds changed fields and skips, so only the latest content is rendered.
     * Markdown is compared by value and annotations by identity.
     */
    fun update(markdown: String, annotations: List<ChatAnnotation>) {
        this.markdown = markdown
        this.annotations = annotations

        application.invokeLater {
            if (this.markdown == markdown && this.annotations === annotations) {
                text = toHtml(markdown)
                revalidate()
                repaint()
            }
        }
    }

    /**
     * Builds the kit's sheet from the default sheet plus a custom sheet, and records the custom
     * one in currentStyleSheet so that updateStyleSheet can swap it out later.
     */
    private fun getStyleSheet(): StyleSheet {
        val styleSheet = StyleSheet()

        // base style sheet
        val defaultStyle = StyleSheetUtil.getDefaultStyleSheet()
        styleSheet.addStyleSheet(defaultStyle)

        // stylesheet with custom style
        val customStyle = getCustomStyleSheet()
        styleSheet.addStyleSheet(customStyle)

        currentStyleSheet = customStyle

        return styleSheet
    }

    /**
     * Swaps only the custom sheet inside the kit's existing sheet; the default base sheet stays.
     */
    private fun updateStyleSheet() {
        val kit = editorKit as HTMLEditorKit
        val styleSheet = kit.styleSheet

        // Remove old custom stylesheet
        currentStyleSheet?.let { styleSheet.removeStyleSheet(it) }

        // Add new custom stylesheet with updated colors
        val customStyle = getCustomStyleSheet()
        styleSheet.addStyleSheet(customStyle)
        currentStyleSheet = customStyle
    }

    private fun updateSelectionColors() {
        // Colours come from the global editor scheme, and applyLookAndFeel reads them again on
        // every theme change.
        val colorsScheme = EditorColorsManager.getInstance().globalScheme

        selectionColor = colorsScheme.getColor(EditorColors.SELECTION_BACKGROUND_COLOR)
        selectedTextColor = colorsScheme.getColor(EditorColors.SELECTION_FOREGROUND_COLOR)
    }

    private fun getCustomStyleSheet(): StyleSheet {
        val styleSheet = StyleSheet()
        styleSheet.addRule(markdownCss)
        return styleSheet
    }

    // add style and create HTML-document
    private fun toHtml(markdown: String): String {
        // render to HTML
        val html = Markdown.generateHtml(markdown)
        return ChatMarkdownTransformer.transformRawHtmlString(html)
    }

    /**
     * View factory extension. Returning null leaves the element to the default factory. An element
     * that passes both checks gets a CodeBlockView, which is cached when the element has an index
     * attribute and built anew each time when it has none.
     */
    private fun createViewForCodeBlock(element: Element): View? {
        // Only PRE elements (or untagged ones) marked as code blocks get a custom view
        val tag = element.attributes.getAttribute(StyleConstants.NameAttribute)
        if (tag is HTML.Tag && tag != HTML.Tag.PRE) {
            return null
        }

        if (element.attributes.getAttribute(Markdown.ATTR_KEY_TYPE) != Markdown.ATTR_VALUE_TYPE_CODE_BLOCK) {
            return null
        }

        // These are the annotation offsets passed on to the container, not the element's document
        // offsets.
        val (startOffset, endOffset) = (
            element.attributes.getAttribute(Markdown.ATTR_KEY_OFFSET) as? String
            )?.split(",")?.map(String::toInt) ?: listOf(0, 0)
        // A missing index becomes -1, which means the view is not cached.
        val index = (element.attributes.getAttribute(
            Markdown.ATTR_KEY_CODE_BLOCK_INDEX,
        ) as? String)?.toInt() ?: -1
        return when (index) {
            -1 -> createCodeBlockView(element, startOffset, endOffset)
            else -> {
                val view = cachedCodeBlockView[index]
                // A cached view is reused only while it belongs to the same element. After a
                // re-render the element is new, so a fresh view is built around the old container.
                // For example, index 0 gets a new container on the first render and keeps that
                // container on every later render.
                if (view?.element != element) {
                    cachedCodeBlockView[index] =
                        createCodeBlockView(element, startOffset, endOffset, cachedCodeBlockView[index]?.codeBlock)
                }
                cachedCodeBlockView[index]
            }
        }
    }

    private fun createCodeBlockView(
        element: Element,
        startOffset: Int,
        endOffset: Int,
        codeBlockContainer: CodeBlockContainer? = null,
    ): CodeBlockView {
        // A container passed in is reused as it is; its content and banners are not rebuilt here.
        val codeBlock = codeBlockContainer ?: createCodeBlockContainer(element, startOffset, endOffset)
        return CodeBlockView(element, codeBlock)
    }

    // Obtain necessary contents and create a code block component.
    private fun createCodeBlockContainer(
        element: Element,
        annotationStartOffset: Int,
        annotationEndOffset: Int,
    ): CodeBlockContainer {
        // Remove extra new lines.
        val codeBlockContent = element.document.getText(element.startOffset, (element.endOffset - element.startOffset)).trim('\n')
        val codeBlockLanguage = element.attributes.getAttribute(Markdown.ATTR_KEY_CODE_LANGUAGE)
        val codeBlockIndex = (element.attributes.getAttribute(
            Markdown.ATTR_KEY_CODE_BLOCK_INDEX,
        ) as? String)?.toInt()

        // The anonymous subclass runs the container's own addNotify through invokeLater, so that
        // work happens after the current event finishes rather than during Swing's call.
        val codeBlockContainer = object : CodeBlockContainer(project, codeBlockContent, codeBlockLanguage as? String, codeBlockIndex) {

            override fun addNotify() {
                application.invokeLater {
                    super.addNotify()
                }
            }
        }
        // Scaled vertical padding of 4 on the top and bottom only.
        codeBlockContainer.border =
            BorderFactory.createEmptyBorder(JBUI.scale(4), 0, JBUI.scale(4), 0)

        // Banners are set only when at least one annotation overlaps the block's start and end
        // range.
        val overlappingAnnotations = annotations.overlappingAnnotations(annotationStartOffset, annotationEndOffset)
        if (overlappingAnnotations.isNotEmpty())
            codeBlockContainer.setCodeBlockBanners(overlappingAnnotations)

        return codeBlockContainer
    }
}

/**
 * CSS for the custom sheet. It removes the top margin of paragraphs in ordered list items and
 * gives inline code the message inline-code colour.
 */
private val markdownCss: String = """
    ol li p {
        margin-top: 0;
    }
    code {
        color: #${Style.Colors.Message.inlineCode.toHexString()};
    }
""".trimIndent()
