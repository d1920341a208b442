/*
 * Hosts an inline chat panel inside the editor as a block inlay. The component is its own inlay
 * renderer: it reports its Swing size as the inlay size and takes the inlay bounds as its own in
 * paint. A top panel and a center panel are stacked in a grid bag. setContent swaps the center
 * child on the UI thread, and any child resize schedules redraw, which sets the height to the
 * minimum and asks the inlay to update. Key strokes arrive through executeKeyStroke and are routed
 * to editor context actions, the input field, Escape or Tab handling, or the focused component's
 * action. Disposing the parent disposes this component, its inlay and its document listener.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.RoundedLineBorder
import java.awt.BorderLayout
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import javax.swing.BorderFactory
import javax.swing.FocusManager
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.border.EmptyBorder
import javax.swing.border.MatteBorder

class InlineChatComponent(
    parentDisposable: Disposable,
    val editor: Editor,
    val log: Logger = GitHubLogger(InlineChatComponent::class.java)
) : JPanel(GridBagLayout()), EditorCustomElementRenderer, KeyStrokeExecutor, Disposable {
    /**
     * The top panel is built from this input panel, so it must be initialized before topPanel.
     */
    val chatInputPanel = InlineChatInputPanel(this, editor)
    private val topPanel: InlineChatTopPanel = InlineChatTopPanel(chatInputPanel, editor)
    /**
     * Last content given to setContent; while null, showContent does nothing and the center panel
     * stays hidden.
     */
    private var centerContent: JComponent? = null
    private val centerPanel = JPanel(BorderLayout()).apply {
        background = Style.Colors.InlineChat.background
        isVisible = false
    }

    /**
     * Only the inlay is disposed here; the document listener, registered with this as its
     * disposable, is removed by the Disposer.
     */
    override fun dispose() {
        inlay?.dispose()
    }

    /**
     * Block inlay in the editor that hosts this component.
     */
    var inlay: Inlay<*>? = null
    var inlineContainer: Container? = null

    init {
        // Clicks on the center area move focus to the chat input field.
        centerPanel.addMouseListener(FocusInputOnClickMouseListener(this))
        isOpaque = false
        cursor = Cursor.getDefaultCursor()

        // From the outside in, the layers are 12px of transparent padding, a rounded outline in
        // the border color, a rounded outline in the background color, and an 11px background
        // margin.
        val padding = EmptyBorder(12, 12, 12, 12)
        val outline = RoundedLineBorder(Style.Colors.InlineChat.border, 8, 1)
        val backgroundOutline = RoundedLineBorder(Style.Colors.InlineChat.background, 8, 1)
        val bgMargin = MatteBorder(11, 11, 11, 11, Style.Colors.InlineChat.background)

        background = Style.Colors.InlineChat.background;
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(
                padding,
                outline
            ),
            BorderFactory.createCompoundBorder(
                backgroundOutline,
                bgMargin
            )
        )

        // There is a single column: the top panel spans the width in row 0 and the center panel
        // fills row 1 both ways. weightx 1.0 carries over because gbc is reused.
        val gbc = GridBagConstraints()
        gbc.gridx = 0
        gbc.gridy = 0
        gbc.weightx = 1.0
        gbc.fill = GridBagConstraints.HORIZONTAL
        add(topPanel, gbc)

        gbc.gridx = 0
        gbc.gridy = 1
        gbc.fill = GridBagConstraints.BOTH
        add(centerPanel, gbc)

        // Any resize in the tree walked by inAllChildren schedules redraw, so the inlay height
        // follows the content.
        inAllChildren(this) { component ->
            component.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    redraw()
                }
            })
        }
        // If an edit leaves the inlay offset past the document end (for example, the inlay at 200
        // and the text cut to 150 characters), the inlay is recreated at the primary caret.
        // Passing this as the disposable removes the listener on dispose.
        editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                inlay?.let {
                    if (it.offset > editor.document.textLength) {
                        it.dispose()
                        createInlay(editor.caretModel.primaryCaret.offset)
                    }
                }
            }
        }, this)
        // Ties this component's lifetime to the parent, so disposing the parent disposes the
        // inlay.
        Disposer.register(parentDisposable, this)
        // Tab traversal cycles inside this panel in layout order, which transferFocus in
        // handleKeyboardFocusChange relies on.
        isFocusCycleRoot = true
        focusTraversalPolicy = LayoutFocusTraversalPolicy()
    }

    /**
     * Returns -1 when no inlay exists.
     */
    val inlayOffset: Int
        get() = inlay?.offset ?: -1

    /**
     * The content is made opaque with the chat background so it matches the panel behind it.
     */
    fun setContent(content: JComponent) {
        content.isOpaque = true
        content.background = Style.Colors.InlineChat.background
        centerContent = content
        showContent()
    }

    /**
     * Runs later on the UI thread. The center panel is shown on first content, and its previous
     * child is replaced rather than stacked.
     */
    private fun showContent() {
        centerContent?.let { content ->
            ApplicationManager.getApplication().invokeLater {
                if (!centerPanel.isVisible) {
                    centerPanel.isVisible = true
                }
                centerPanel.removeAll()
                centerPanel.add(content, BorderLayout.CENTER)
            }
        }
    }

    /**
     * Adds a block element at offset, not tied to the preceding text, shown above the line, at
     * priority 1, with this component as its renderer.
     */
    fun createInlay(offset: Int) {
        inlay = editor.inlayModel
            .addBlockElement(offset, false, true, 1, this);
    }

    /**
     * Runs later on the UI thread. When the current height differs from the minimum, the size
     * becomes 800 wide by the minimum height, and inlay.update makes the editor query
     * calcWidthInPixels and calcHeightInPixels again. For example, a height of 120 with a minimum
     * of 180 becomes 800x180. Once the heights are equal, further calls do nothing.
     */
    internal fun redraw() {
        ApplicationManager.getApplication().invokeLater {
            if (size.height != minimumSize.height) {
                size = Dimension(800, minimumSize.height);
                inlay?.update()
                revalidate();
                repaint();
            }
        }
    }

    /**
     * The inlay size comes straight from the Swing size set in redraw.
     */
    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        return size.width
    }

    override fun calcHeightInPixels(inlay: Inlay<*>): Int {
        return size.height
    }

    /**
     * Nothing is drawn with g. The inlay bounds become this component's bounds, and layout and
     * repaint run only when those bounds changed, so repeated paint calls do not relayout each
     * time.
     */
    override fun paint(inlay: Inlay<*>, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) {
        val inlayBounds = inlay.bounds ?: return
        if (bounds == inlayBounds) return
        bounds = inlayBounds

        this@InlineChatComponent.revalidate()
        this@InlineChatComponent.repaint()
    }

    /**
     * Routing order: in a focused editor whose file is a LightVirtualFile, a context menu action
     * whose first or second shortcut key matches runs, or else the input action runs, and the
     * stroke is consumed even if neither exists. Otherwise the input action runs when the input
     * has focus, then Escape, then Tab or Shift+Tab, then the focused component's own action. A
     * false return means the stroke was not handled.
     */
    override fun executeKeyStroke(keyStroke: KeyStroke): Boolean {
        log.debug("executeKeyStroke: $keyStroke")

        // Determine if the key stroke should be passed to the input component
        val inputAction = chatInputPanel.inputComponent.getActionForKeyStroke(keyStroke)

        // Determine if the key stroke should be passed to the focused component
        val currentFocus = FocusManager.getCurrentManager().focusOwner
        val contextAction = (currentFocus as? JComponent)?.getActionForKeyStroke(keyStroke);

        val editorComponent = currentFocus as? EditorComponentImpl

        if (editorComponent != null) {
            val file = editorComponent.editor.file

            // Forward the key stroke to the matching action of the focused editor's context menu
            if (file is LightVirtualFile) {
                try {
                    val actionManager = ActionManager.getInstance()
                    // The !! and the cast throw if the editor has no context menu group or the
                    // group is not a DefaultActionGroup; the catch turns that into a logged false.
                    val actionGroupId = editorComponent.editor.contextMenuGroupId!!
                    val group = actionManager.getAction(actionGroupId) as DefaultActionGroup
                    val action = group.childActionsOrStubs.firstOrNull { action ->
                        action.shortcutSet.shortcuts.any {
                            it is KeyboardShortcut && (it.firstKeyStroke == keyStroke || it.secondKeyStroke == keyStroke)
                        }
                    }

                    if (action != null) {
                        val dataContext = DataManager.getInstance().getDataContext(editorComponent)
                        // The data context comes from the focused editor component so the action
                        // sees that editor; "EditorInlay" is the event place.
                        val event = AnActionEvent.createFromDataContext("EditorInlay", null, dataContext)
                        ActionUtil.performActionDumbAwareWithCallbacks(action, event);
                    } else if (inputAction != null) {
                        inputAction.actionPerformed(ActionEvent(chatInputPanel.inputComponent, 0, ""))
                    }
                    return true
                } catch (e: Exception) {
                    log.error("Failed to execute action for key stroke: $keyStroke", e)
                    return false
                }
            }
        }

        if (inputAction != null && chatInputPanel.inputComponent.isFocusOwner) {
            inputAction.actionPerformed(ActionEvent(chatInputPanel.inputComponent, 0, ""))
            return true
        } else if (handleEscapeKeyStroke(keyStroke)) {
            return true
        } else if (handleKeyboardFocusChange(keyStroke)) {
            return true
        } else if (contextAction != null) {
            contextAction.actionPerformed(ActionEvent(currentFocus, 0, ""))
            return true
        }
        return false
    }

    private fun handleKeyboardFocusChange(keyStroke: KeyStroke): Boolean {
        // Plain Tab moves focus forward within the cycle rooted at this panel. Shift+Tab matches
        // only when the modifiers equal the combined old and new shift bits, and moves focus
        // backward.
        if (keyStroke.keyCode == KeyEvent.VK_TAB && keyStroke.modifiers == 0) {
            val current = FocusManager.getCurrentManager().focusOwner
            current.transferFocus()
            return true
        } else if (keyStroke.keyCode == KeyEvent.VK_TAB && keyStroke.modifiers == (KeyEvent.SHIFT_DOWN_MASK or KeyEvent.SHIFT_MASK)) {
            val current = FocusManager.getCurrentManager().focusOwner
            current.transferFocusBackward()
            return true
        }
        return false
    }

    private fun handleEscapeKeyStroke(keyStroke: KeyStroke): Boolean {
        // Only an unmodified Escape closes the chat, through InlineChatService.
        if (keyStroke.keyCode == KeyEvent.VK_ESCAPE && keyStroke.modifiers == 0) {
            InlineChatService.closeInlineChat(this)
            return true
        }
        return false
    }

    private class FocusInputOnClickMouseListener(
        private val component: InlineChatComponent
    ) : MouseAdapter() {

        override fun mouseClicked(e: MouseEvent?) {
            if (e == null) return
            // Throws if the editor has no project; the true argument forces the focus request.
            IdeFocusManager.getInstance(component.editor.project!!).requestFocus(component.chatInputPanel.inputComponent, true);
        }
    }
}
