/*
 * Turns pattern matches in a JTextPane's styled document into colored tokens and keeps each token
 * whole while the user edits. Every document event asks for one deferred refresh on the Swing
 * event thread. That refresh finds non-overlapping matches from the three supports, clears marker
 * attributes from runs that no longer parse, and marks new matches with a marker flag, a random id
 * and the matching support. A document filter, chained after any filter already on the document,
 * widens removals and replacements to cover whole tokens and moves insertions out of tokens.
 * Tokens removed by an edit are rechecked after the edit, and the callback is told when a file or
 * tool token's text no longer appears anywhere.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.tokens.ContextInputTokenSupport
import com.github.cyvotia.agent.tokens.InputToken
import com.github.cyvotia.agent.tokens.InputTokenSupport
import com.github.cyvotia.agent.tokens.PromptInputTokenSupport
import com.github.cyvotia.agent.tokens.RemoteAgentInputTokenSupport
import com.github.cyvotia.style.Style
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.AbstractDocument
import javax.swing.text.AttributeSet
import javax.swing.text.Document
import javax.swing.text.DocumentFilter
import javax.swing.text.Element
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyledDocument

/**
 * Manages input tokens in a JTextPane.
 */
class CopilotAgentInputTokenManager(
    private val textPane: JTextPane,
    private val onLastFileReferenceRemoved: ((String) -> Unit)? = null,
    private val isAnyPopupShown: (() -> Boolean)? = null
) {
    /**
     * Order matters: flatMap keeps this order and sortedBy is stable, so when two supports match
     * at the same start offset, the one listed first is kept.
     */
    private val tokenSupports = listOf(
        ContextInputTokenSupport,
        PromptInputTokenSupport,
        RemoteAgentInputTokenSupport
    )

    /**
     * True from the moment a refresh is scheduled until it has run; further requests during that
     * time are dropped.
     */
    private val refreshing = AtomicBoolean(false)

    /**
     * The protecting filter is installed only when the styled document is an AbstractDocument; the
     * listener is added in every case.
     */
    init {
        // Install doc filter to protect tokens
        (textPane.styledDocument as? AbstractDocument)?.let { doc ->
            doc.documentFilter = composeFilters(doc.documentFilter, TokenDocumentFilter())
        }

        // Listen for document changes
        textPane.styledDocument.addDocumentListener(object : DocumentListener {
            // Attribute-only changes also request a refresh, so restyling done by other code is
            // re-validated.
            override fun insertUpdate(e: DocumentEvent) = scheduleRefresh()
            override fun removeUpdate(e: DocumentEvent) = scheduleRefresh()
            override fun changedUpdate(e: DocumentEvent) = scheduleRefresh()
        })

        // Initial refresh
        scheduleRefresh()
    }

    /**
     * Coalesces requests into at most one pending refresh. The refresh reads the text when it
     * runs, so edits made while it is pending are still covered.
     */
    fun scheduleRefresh() {
        // The refresh's own setCharacterAttributes calls fire changedUpdate synchronously while
        // this flag is still true, so they are dropped here and the refresh does not trigger
        // itself again.
        if (!refreshing.compareAndSet(false, true)) return

        SwingUtilities.invokeLater {
            try {
                refreshInputTokensInternal()
            } finally {
                // Reset in finally so that an exception during a refresh does not block every
                // later refresh.
                refreshing.set(false)
            }
        }
    }

    private fun refreshInputTokensInternal() {
        val document = textPane.styledDocument
        val text = document.getText(0, document.length)

        if (text.isEmpty()) {
            return
        }

        // Find all token matches
        val matches = tokenSupports
            .flatMap { tokenSupport -> tokenSupport.tokenPattern.findAll(text).map { tokenSupport to it } }
            .sortedBy { it.second.range.first }
            .fold(mutableListOf<Pair<InputTokenSupport, MatchResult>>()) { list, currentMatch ->
                val lastMatchEnd = list.lastOrNull()?.second?.range?.last ?: -1
                // Ranges are inclusive, so a match is kept only if it starts after the last kept
                // match ends. For example, with 3..7 kept, 5..9 is dropped and 8..10 is kept.
                if (currentMatch.second.range.first > lastMatchEnd) {
                    list.add(currentMatch)
                }
                list
            }

        // With no matches at all, every marked run is cleared, and the pane's visibility and caret
        // are left untouched.
        if (matches.isEmpty()) {
            removeAllFileTokenAttributes(document)
            return
        }

        // Preserve UI state
        val wasTextPaneVisible = textPane.isVisible
        val caretPos = textPane.caretPosition

        // The pane stays hidden while attributes change. The finally block restores its prior
        // visibility, even if restyling throws.
        textPane.isVisible = false
        try {
            // 1. Identify and remove stale or invalid tokens
            // A token is considered invalid if its text no longer parses as a token
            removeStaleCopilotTokenAttributes(document)

            // 2. Apply styling for valid matches if not already done
            for ((tokenSupport, match) in matches) {
                val start = match.range.first
                // range.last is inclusive, so end is exclusive. A match at 4..9 gives start 4, end
                // 10 and length 6.
                val end = match.range.last + 1

                // Check if already styled as a token
                val alreadyStyled = isRangeFullyToken(document, start, end)
                // A run that is already marked keeps its existing id. Only new or reshaped matches
                // get a fresh UUID.
                if (!alreadyStyled) {
                    val id = UUID.randomUUID()
                    // Passing true replaces all of the range's previous attributes instead of
                    // merging with them.
                    document.setCharacterAttributes(start, end - start, buildAttr(id, tokenSupport), true)
                }
            }
        } finally {
            textPane.isVisible = wasTextPaneVisible
            textPane.requestFocusInWindow()
            // The old caret position is restored only if it still fits the document;
            // requestFocusInWindow is called in every case.
            if (caretPos <= textPane.document.length) {
                textPane.caretPosition = caretPos
            }
        }
    }

    private fun removeAllFileTokenAttributes(document: StyledDocument) {
        document.walkCopilotToken().forEach {
            clearTokenAttributes(document, it.startOffset, it.endOffset)
        }
    }

    private fun removeStaleCopilotTokenAttributes(document: StyledDocument) {
        document.walkCopilotToken()
            .forEach { element ->
                val text = element.text
                // A run with no support attribute gives null here and is cleared too, as is any
                // run whose edited text no longer parses.
                if (element.support?.parseToken(text) == null) {
                    clearTokenAttributes(document, element.startOffset, element.endOffset)
                }
            }
    }

    private fun clearTokenAttributes(document: StyledDocument, start: Int, end: Int) {
        val plainAttr = SimpleAttributeSet()
        // An empty set with replace=true strips the marker, the id, the support and the foreground
        // color in one call.
        document.setCharacterAttributes(start, end - start, plainAttr, true)
    }

    /**
     * True only when the marked span containing start begins exactly at start and ends exactly at
     * end (exclusive).
     */
    private fun isRangeFullyToken(document: StyledDocument, start: Int, end: Int): Boolean {
        if (start < 0 || end > document.length) return false

        // Simple check: start is inside token AND end is at end of same token
        if (!isInsideToken(document, start)) return false

        val tokenStart = findTokenStart(document, start)
        val tokenEnd = findTokenEnd(document, start)

        return tokenStart == start && tokenEnd == end
    }

    private fun buildAttr(id: UUID, inputTokenSupport: InputTokenSupport): AttributeSet {
        return SimpleAttributeSet().apply {
            addAttribute(COPILOT_TOKEN_MARKER_KEY, true)
            addAttribute(COPILOT_TOKEN_ID_KEY, id.toString())
            addAttribute(COPILOT_TOKEN_SUPPORT_KEY, inputTokenSupport)
            // The token color is the only visible styling; the other three attributes are hidden
            // keys read back by this class.
            StyleConstants.setForeground(this, Style.Colors.inputTokenColor)
        }
    }

    /**
     * Check if an offset is inside a token element
     */
    private fun isInsideToken(document: StyledDocument, offset: Int): Boolean {
        // offset == length counts as outside, so callers can probe one past the last character
        // safely.
        if (offset < 0 || offset >= document.length) return false
        val element = document.getCharacterElement(offset)
        return isCopilotToken(element)
    }

    /**
     * Find the start of the token at the given offset
     */
    private fun findTokenStart(document: StyledDocument, offset: Int): Int {
        var current = offset
        // Returns the first offset of the contiguous marked span that ends at or contains offset,
        // or offset itself if the character before it is unmarked. For example, with a token at
        // 5..9 and offset 7, it returns 5.
        while (current > 0 && isInsideToken(document, current - 1)) {
            current--
        }
        return current
    }

    /**
     * Find the end of the token at the given offset
     */
    private fun findTokenEnd(document: StyledDocument, offset: Int): Int {
        var current = offset
        // Returns the exclusive end of the marked span, or offset if offset is unmarked. Only the
        // marker is checked, so adjacent tokens with different ids are walked as one span.
        while (current < document.length && isInsideToken(document, current)) {
            current++
        }
        return current
    }

    private fun isCopilotToken(element: Element): Boolean {
        return isCopilotToken(element.attributes)
    }

    private fun isCopilotToken(attributes: AttributeSet?): Boolean {
        // Only a Boolean true counts; a missing key or any other value means the run is not a
        // token.
        return attributes?.getAttribute(COPILOT_TOKEN_MARKER_KEY) == true
    }

    /**
     * Lazily steps from one character element to the next, jumping to each element's end. It
     * yields only marked elements that lie fully within [offset, offset + length), so a length of
     * zero yields nothing.
     */
    private fun StyledDocument.walkCopilotToken(offset: Int = 0, length: Int = this.length): Sequence<CopilotTokenElement> = sequence {
        var position = offset
        while (position < offset + length) {
            val element = getCharacterElement(position)
            if (
                isCopilotToken(element)
                && element.startOffset >= offset
                && element.endOffset <= offset + length
            ) {
                yield(CopilotTokenElement(this@walkCopilotToken, element))
            }
            position = element.endOffset
        }
    }

    /**
     * Collect the parsed tokens whose elements lie fully within the given range
     */
    private fun collectRemovedTokens(
        document: StyledDocument,
        offset: Int,
        length: Int
    ): List<Pair<CopilotTokenElement, InputToken>> {
        // Must run before the text is removed, because the element text is read and parsed here.
        // Runs that no longer parse are left out.
        return document.walkCopilotToken(offset, length).mapNotNull { element ->
            element.support?.parseToken(element.text)?.let {
                element to it
            }
        }.toList()
    }

    /**
    * Schedule a check to see if any of the removed tokens are truly gone
    */
    private fun scheduleRemovedTokensCheck(removed: List<Pair<CopilotTokenElement, InputToken>>) {
        // Deferred so that the edit is committed first and currentText is the text after the
        // removal.
        if (removed.isEmpty()) return

        SwingUtilities.invokeLater {
            val document = textPane.styledDocument
            val currentText = try {
                document.getText(0, document.length)
            } catch (_: Exception) {
                return@invokeLater
            }

            removed.forEach { (element, token) ->
                val support = element.support ?: return@forEach
                when (token) {
                    is InputToken.File -> {
                        // The callback fires only when the support finds no remaining occurrence
                        // of the token, so deleting one of two identical references does nothing.
                        if (!support.containsToken(currentText, token)) {
                            onLastFileReferenceRemoved?.invoke(token.fileName)
                        }
                    }
                    is InputToken.Tool -> {
                        if (!support.containsToken(currentText, token)) {
                            // Tool tokens are reported as the tool name with a ".tool-type" suffix
                            // on the same callback. Any other token kind is ignored.
                            onLastFileReferenceRemoved?.invoke("${token.toolName}.tool-type")
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Compose two DocumentFilters
     */
    private fun composeFilters(original: DocumentFilter?, added: DocumentFilter): DocumentFilter {
        // With no existing filter, the token filter is used directly.
        if (original == null) return added

        // The original filter runs first. When it forwards an edit to its bypass, the token filter
        // receives that forwarded edit together with the real bypass. If the original filter
        // swallows an edit, the token filter never sees it.
        return object : DocumentFilter() {
            override fun remove(fb: FilterBypass, offset: Int, length: Int) {
                val delegateBypass = object : FilterBypassAdapter(fb) {
                    override fun remove(offset: Int, length: Int) {
                        added.remove(fb, offset, length)
                    }
                }
                original.remove(delegateBypass, offset, length)
            }

            override fun insertString(fb: FilterBypass, offset: Int, string: String?, attr: AttributeSet?) {
                val delegateBypass = object : FilterBypassAdapter(fb) {
                    override fun insertString(offset: Int, string: String?, attr: AttributeSet?) {
                        // The token filter declares a non-null String, so a null string is passed
                        // on as an empty one.
                        added.insertString(fb, offset, string ?: "", attr)
                    }
                }
                original.insertString(delegateBypass, offset, string, attr)
            }

            override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
                val delegateBypass = object : FilterBypassAdapter(fb) {
                    override fun replace(offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
                        added.replace(fb, offset, length, text, attrs)
                    }
                }
                original.replace(delegateBypass, offset, length, text, attrs)
            }
        }
    }

    /**
     * Forwards every operation to the wrapped bypass, so subclasses override just the one
     * operation they reroute.
     */
    open class FilterBypassAdapter(private val delegate: DocumentFilter.FilterBypass) : DocumentFilter.FilterBypass() {
        override fun getDocument(): Document = delegate.document
        override fun remove(offset: Int, length: Int) = delegate.remove(offset, length)
        override fun insertString(offset: Int, string: String?, attr: AttributeSet?) =
            delegate.insertString(offset, string, attr)
        override fun replace(offset: Int, length: Int, text: String?, attrs: AttributeSet?) =
            delegate.replace(offset, length, text, attrs)
    }

    /**
     * An Element wrapper that forwards every Element method and adds the token's id, its support
     * and its text. These are read live from the document, so they reflect the element's current
     * offsets.
     */
    class CopilotTokenElement(
        private val styledDocument: StyledDocument,
        private val element: Element
    ) : Element {

        val id: String?
            get() = element.attributes.getAttribute(COPILOT_TOKEN_ID_KEY) as? String

        val support: InputTokenSupport?
            get() = element.attributes.getAttribute(COPILOT_TOKEN_SUPPORT_KEY) as? InputTokenSupport

        val text: String
            get() = styledDocument.getText(element.startOffset, element.endOffset - element.startOffset)

        override fun getDocument(): Document {
            return element.document
        }

        override fun getParentElement(): Element? {
            return element.parentElement
        }

        override fun getName(): String? {
            return element.name
        }

        override fun getAttributes(): AttributeSet {
            return element.attributes
        }

        override fun getStartOffset(): Int {
            return element.startOffset
        }

        override fun getEndOffset(): Int {
            return element.endOffset
        }

        override fun getElementIndex(index: Int): Int {
            return element.getElementIndex(index)
        }

        override fun getElementCount(): Int {
            return element.elementCount
        }

        override fun getElement(index: Int): Element? {
            return element.getElement(index)
        }

        override fun isLeaf(): Boolean {
            return element.isLeaf
        }
    }

    /**
     * Document filter to protect token elements from editing
     */
    private inner class TokenDocumentFilter : DocumentFilter() {
        /**
         * Example: with a token at 10..13 (exclusive end), deleting one character at 12 is widened
         * to offset 10 with length 3, removing the whole token.
         */
        override fun remove(fb: FilterBypass, offset: Int, length: Int) {
            val doc = fb.document as StyledDocument
            val (start, len) = expand(doc, offset, length)

            val removedTokens = collectRemovedTokens(doc, start, len)
            scheduleRemovedTokensCheck(removedTokens)
            super.remove(fb, start, len)
        }

        override fun replace(
            fb: FilterBypass,
            offset: Int,
            length: Int,
            text: String?,
            attrs: AttributeSet?
        ) {
            val doc = fb.document as StyledDocument
            // A zero-length replace is a plain insertion. It is not widened, and the collect call
            // with length 0 finds nothing. Unlike insertString, it is not moved out of a token.
            val (start, len) = if (length > 0) expand(doc, offset, length) else offset to length
            val removedTokens = if (length > 0) {
                collectRemovedTokens(doc, start, len)
            } else {
                collectRemovedTokens(doc, offset, length)
            }
            scheduleRemovedTokensCheck(removedTokens)

            super.replace(fb, start, len, text, attrs)
        }

        override fun insertString(fb: FilterBypass, offset: Int, string: String, attr: AttributeSet?) {
            val doc = fb.document as StyledDocument

            // If inserting inside or next to a token, move to end of token
            if ((offset > 0 && isInsideToken(doc, offset - 1)) || (offset < doc.length && isInsideToken(doc, offset))) {
                val endOffset = findTokenEnd(doc, offset)
                super.insertString(fb, endOffset, string, attr)
            } else {
                super.insertString(fb, offset, string, attr)
            }
        }

        private fun expand(doc: StyledDocument, offset: Int, length: Int): Pair<Int, Int> {
            // If any popup is showing, skip token protection logic to allow normal editing
            if (isAnyPopupShown?.invoke() == true) {
                return offset to length
            }

            // findTokenStart walks back over marked characters before offset, and findTokenEnd
            // walks forward from offset. If neither side is marked, the length stays 0.
            if (length == 0) {
                if (offset < 0 || offset >= doc.length) return offset to 0
                val start = findTokenStart(doc, offset)
                val end = findTokenEnd(doc, offset)
                return start to end - start
            }

            val startOffset = offset
            val endOffset = offset + length
            var resizedStart = startOffset
            var resizedEnd = endOffset

            // 1. Scan the range for tokens and extend to include them entirely
            var current = startOffset
            while (current < endOffset && current < doc.length) {
                if (isInsideToken(doc, current)) {
                    val tStart = findTokenStart(doc, current)
                    val tEnd = findTokenEnd(doc, current)

                    if (tStart < resizedStart) resizedStart = tStart
                    if (tEnd > resizedEnd) resizedEnd = tEnd

                    // Jumps past the whole token, so each token is widened over only once.
                    current = tEnd
                } else {
                    current++
                }
            }

            // 2. Also extend over a token found at the end offset of the range,
            // which the scan above does not reach.
            if (endOffset < doc.length && endOffset >= 0) {
                if (isInsideToken(doc, endOffset)) {
                    val tStart = findTokenStart(doc, endOffset)
                    val tEnd = findTokenEnd(doc, endOffset)

                    if (tStart < resizedStart) resizedStart = tStart
                    if (tEnd > resizedEnd) resizedEnd = tEnd
                }
            }

            // Returns the widened start and length. The pair's second value is a length, not an
            // end offset.
            return resizedStart to resizedEnd - resizedStart
        }
    }

    companion object {
        /**
         * The marker must be stored as Boolean true. All three keys are plain strings, shared by
         * the filter, the refresh and the token wrapper.
         */
        private const val COPILOT_TOKEN_MARKER_KEY = "COPILOT_TOKEN"
        private const val COPILOT_TOKEN_ID_KEY = "COPILOT_TOKEN_ID"
        private const val COPILOT_TOKEN_SUPPORT_KEY = "COPILOT_TOKEN_SUPPORT"
    }
}
