/*
 * Attaches Swing components to an editor as block inlays and keeps them sized and styled like the
 * editor text, with one manager per editor kept in the editor's user data. insert wraps each
 * component in a ComponentWrapper, adds it through EditorEmbeddedComponentManager and records the
 * returned disposable in managedInlays, which a disposal callback keeps in sync. A 300 ms Swing
 * timer polls the editor's plain font and pushes any change into every wrapper, while a viewport
 * listener recomputes the usable text width. Both paths end in refreshAllInlays. Disposing the
 * manager, which also happens when the editor is disposed, stops the timer, removes the listener
 * and disposes every inlay.
 */
package com.github.cyvotia.diff

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.EditorEmbeddedComponentManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants
import javax.swing.Timer
import kotlin.math.ceil

/**
 * Manages the display of custom component inlays within an editor.
 */
class EditorComponentInlaysManager(val editor: EditorImpl, private val onlyOneInlay: Boolean) : Disposable {

    companion object {
        private val INLAYS_KEY = Key.create<EditorComponentInlaysManager>("EditorComponentInlaysManager")

        /**
         * Locks on the editor so that concurrent callers get the same instance. onlyOneInlay only
         * takes effect for the call that creates the manager, and later calls for that editor
         * ignore it. A non-EditorImpl editor fails the cast with ClassCastException.
         */
        fun from(editor: Editor, onlyOneInlay: Boolean): EditorComponentInlaysManager {
            synchronized(editor) {
                return editor.getUserData(INLAYS_KEY) ?: EditorComponentInlaysManager(editor as EditorImpl, onlyOneInlay).also {
                    editor.putUserData(INLAYS_KEY, it)
                }
            }
        }
    }

    /**
     * Maps each wrapper to the disposable returned by addComponent. The callback registered in
     * insert removes the entry however the inlay is disposed.
     */
    private val managedInlays = mutableMapOf<ComponentWrapper, Disposable>()
    private val editorWidthWatcher = EditorTextWidthWatcher()
    /**
     * Set only by dispose. After that, insert returns null instead of adding anything.
     */
    private var isDisposed = false

    // Font listener support - track font changes
    private var lastEditorFont: Font? = null
    /**
     * A javax.swing.Timer runs its action on the event dispatch thread, so the font check may
     * touch Swing components and managedInlays directly.
     */
    private var fontCheckTimer: Timer? = null


    init {
        editor.scrollPane.viewport.addComponentListener(editorWidthWatcher)

        // Initialize font tracking
        lastEditorFont = editor.colorsScheme.getFont(EditorFontType.PLAIN)

        // Set up timer to check for font changes periodically
        fontCheckTimer = Timer(300) {
            // Fonts are compared by equality. For example, a size change from 13 to 14 is picked
            // up within about 300 ms.
            val currentFont = editor.colorsScheme.getFont(EditorFontType.PLAIN)
            if (lastEditorFont != currentFont) {
                lastEditorFont = currentFont
                // Update all managed components
                managedInlays.keys.forEach { wrapper ->
                    wrapper.updateComponentFont(currentFont)
                }
                refreshAllInlays()
            }
        }.apply { start() }

        // Runs when the manager is disposed. It undoes the listener added above and stops the
        // polling timer, which would otherwise keep firing.
        Disposer.register(this) {
            editor.scrollPane.viewport.removeComponentListener(editorWidthWatcher)
            fontCheckTimer?.stop()
        }

        // Ties the manager's lifetime to the editor, so closing the editor disposes the manager
        // and its inlays.
        EditorUtil.disposeWithEditor(editor, this)
    }

    /**
     * Inserts a component inlay at the specified line in the editor.
     */
    @RequiresEdt
    fun insert(lineIndex: Int, component: JComponent, showAbove: Boolean = false): Disposable? {
        if (isDisposed) return null

        // Existing inlays are disposed before the new one is added, so a single-inlay manager
        // replaces rather than stacks.
        if (onlyOneInlay) {
            managedInlays.values.forEach { disposable ->
                Disposer.dispose(disposable)
            }
        }

        val wrapper = ComponentWrapper(component)
        // lineIndex must be a valid line of the document. The inlay is anchored at the line's
        // start offset.
        val startOffset = editor.document.getLineStartOffset(lineIndex)

        // relatesToPrecedingText is true when a block element already exists at that offset. If
        // addComponent returns null, nothing is recorded and null is returned.
        return EditorEmbeddedComponentManager.getInstance().addComponent(
            editor,
            wrapper,
            EditorEmbeddedComponentManager.Properties(
                EditorEmbeddedComponentManager.ResizePolicy.none(),
                null, // renderer
                !editor.inlayModel.getBlockElementsInRange(startOffset, startOffset).isEmpty(), // relatesToPrecedingText
                showAbove, // showAbove
                0, // priority
                startOffset // offset
            )
        )?.also { disposable ->
            managedInlays[wrapper] = disposable
            Disposer.register(disposable) {
                managedInlays.remove(wrapper)
            }
        }
    }

    /**
     * The flag is set first, so an insert during teardown is rejected.
     */
    override fun dispose() {
        isDisposed = true
        // Copy first: disposing an inlay removes it from the map
        managedInlays.values.toList().forEach { disposable ->
            Disposer.dispose(disposable)
        }
    }

    /**
     * Refreshes all inlays when the editor state changes (e.g., font changes).
     * This forces revalidation and repainting of all managed components.
     */
    fun refreshAllInlays() {
        // Trigger revalidation on all managed components
        managedInlays.keys.forEach { wrapper ->
            wrapper.invalidate()
        }

        // Force editor refresh
        editor.component.repaint()
    }

    /**
     * A transparent, borderless scroll pane with no visible scrollbars. It lets the inlay report a
     * width independent of the wrapped component.
     */
    inner class ComponentWrapper(val component: JComponent) : JBScrollPane(component) {
        init {
            isOpaque = false
            viewport.isOpaque = false
            border = JBUI.Borders.empty()
            viewportBorder = JBUI.Borders.empty()
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            // A zero-sized vertical scrollbar hides it while leaving the vertical policy
            // unchanged.
            verticalScrollBar.preferredSize = Dimension(0, 0) // no scrollbars for component
            setViewportView(component)

            // Apply font settings immediately
            val editorFont = editor.colorsScheme.getFont(EditorFontType.PLAIN)
            // Applied at construction so a new inlay matches the editor font before any timer
            // tick.
            updateComponentFont(editorFont)

            // Press, release and click events are consumed, and focus goes back to the editor's
            // content component, so the inlay never holds keyboard focus.
            component.addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    e.consume()
                    editor.contentComponent.requestFocus() // transferring focus to editor
                }

                override fun mouseReleased(e: MouseEvent) {
                    e.consume()
                }

                override fun mouseClicked(e: MouseEvent) {
                    e.consume()
                    editor.contentComponent.requestFocus() // transferring focus to editor
                }
            })

            // Re-dispatches a resize event so that the embedded-component machinery notices the
            // inner size change.
            component.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    // trigger inlay component resize when a component inside us is being resized
                    dispatchEvent(ComponentEvent(component, ComponentEvent.COMPONENT_RESIZED))
                }
            })
        }

        /**
         * The width follows the editor content component, so the inlay spans the editor. The
         * height is the wrapped component's preferred height.
         */
        override fun getPreferredSize(): Dimension {
            return Dimension(editor.contentComponent.width, component.preferredSize.height)
        }

        override fun requestFocus() {
            editor.contentComponent.requestFocus() // transferring focus to editor
        }

        override fun requestFocusInWindow(): Boolean =
            editor.contentComponent.requestFocusInWindow() // transferring focus to editor

        /**
         * Reporting no point as inside makes Swing's mouse lookup pass over the wrapper itself.
         */
        override fun contains(x: Int, y: Int): Boolean = false

        /**
         * Updates the font of the managed component to match the editor's current font.
         */
        fun updateComponentFont(editorFont: Font) {
            updateComponentFont(component, editorFont)
        }

        /**
         * A JTextArea passes its text so that fallback fonts cover its characters. Other
         * components pass an empty string and just take the editor font. The method recurses
         * through all nested JComponents.
         */
        private fun updateComponentFont(comp: JComponent, editorFont: Font) {
            // Apply the appropriate font with fallback support
            val text = if (comp is JTextArea) comp.text else ""
            comp.font = UIUtil.getFontWithFallbackIfNeeded(editorFont, text)

            // Recursively update child components
            comp.components.forEach { child ->
                if (child is JComponent) {
                    updateComponentFont(child, editorFont)
                }
            }
        }
    }

    private inner class EditorTextWidthWatcher : ComponentAdapter() {
        var editorTextWidth = 0
        private val maximumEditorTextWidth: Int

        init {
            val fm = editor.getFontMetrics(Font.PLAIN)
            val spaceWidth = FontLayoutService.getInstance().charWidth2D(fm, ' '.code)
            // The right margin in columns times the width of a space, minus 4, rounded up. For
            // example, 120 columns × 7.2 px gives 864 − 4 = 860.
            maximumEditorTextWidth = ceil(editor.settings.getRightMargin(editor.project) * spaceWidth - 4).toInt()
        }

        /**
         * True when the vertical scrollbar is flipped to the other side, which changes both terms
         * of calcWidth.
         */
        private val verticalScrollbarFlipped: Boolean = editor.scrollPane.getClientProperty(JBScrollPane.Flip::class.java)
            .let { it == JBScrollPane.Flip.HORIZONTAL || it == JBScrollPane.Flip.BOTH }

        override fun componentResized(e: ComponentEvent) = updateWidthForAllInlays()

        override fun componentHidden(e: ComponentEvent) = updateWidthForAllInlays()

        override fun componentShown(e: ComponentEvent) = updateWidthForAllInlays()

        /**
         * Refreshes only when the computed width actually changes, so repeated resize events at
         * the same width cost nothing.
         */
        private fun updateWidthForAllInlays() {
            val width = calcWidth()
            if (editorTextWidth == width) return
            editorTextWidth = width

            // Refresh all inlays to adapt to width change
            refreshAllInlays()
        }

        /**
         * Clamped to the range 0 to maximumEditorTextWidth. For example, a 1000 px viewport with a
         * 10 px unflipped scrollbar gives 1000 − 20 − 0 = 980, which is capped at 860.
         */
        private fun calcWidth(): Int =
            (editor.scrollPane.viewport.width - getVerticalScrollbarWidth() - getGutterTextGap())
                .coerceAtLeast(0)
                .coerceAtMost(maximumEditorTextWidth)

        /**
         * Twice the scrollbar width when not flipped, and once when flipped.
         */
        private fun getVerticalScrollbarWidth(): Int =
            (editor.scrollPane.verticalScrollBar.width * (if (!verticalScrollbarFlipped) 2 else 1))

        /**
         * Only when flipped is the gutter width beyond its whitespace separator subtracted.
         * Otherwise the gap is 0.
         */
        private fun getGutterTextGap(): Int {
            return if (verticalScrollbarFlipped) {
                val gutter = editor.gutterComponentEx
                gutter.width - gutter.whitespaceSeparatorOffset
            } else 0
        }
    }
}
