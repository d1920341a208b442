/*
 * Shows a read-only code snippet in a Swing panel by wrapping an IDE editor text field built over
 * an in-memory file. Construction resolves the snippet's language and file type under a read
 * action. It then builds the field from three built-in editor customizations (viewer settings,
 * color syncing and drag forwarding) followed by any caller-supplied ones. The color customization
 * follows global color scheme changes until the editor is released. A custom focus policy makes
 * keyboard traversal step over the block as a single unit.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.chat.formatting.LanguageUtils
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.style.Style
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.actions.IncrementalFindAction
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextFieldProvider
import com.intellij.util.application

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.event.MouseInputAdapter

class CodeBlock(
    private val project: Project,
    val code: String,
    val language: String? = null,
    features: List<EditorCustomization> = emptyList(),
) : JPanel(BorderLayout()) {
    /**
     * Must be declared before editorTextField, because property initializers run in order and
     * initEditorTextField reads and mutates this file; its language and file type are replaced
     * there.
     */
    val file = LightVirtualFile("", PlainTextFileType.INSTANCE, code)
    val editorTextField = initEditorTextField(features)

    init {
        isFocusTraversalPolicyProvider = true
        focusTraversalPolicy = CodeBlockFocusTraversalPolicy()
    }

    /**
     * Returning false tells Swing that children may overlap, so it repaints all of them rather
     * than assuming a single child covers each area.
     */
    override fun isOptimizedDrawingEnabled(): Boolean = false

    private fun initEditorTextField(features: List<EditorCustomization>) =
        runReadAction {
            // The language hint may be null; LanguageUtils resolves the final language, and the
            // file type falls back to plain text when that language has no associated type.
            file.language = LanguageUtils.determineLanguage(project, file, language)
            file.fileType = file.language.associatedFileType ?: PlainTextFileType.INSTANCE

            EditorTextFieldProvider.getInstance()
                .getEditorField(file.language, project, listOf(
                    EditorCustomization { configureEditorBasicSettings(it) },
                    EditorCustomization { configureEditorColors(it) },
                    EditorCustomization { configureEditorDragListener(it) },
                ) + features)
                .apply {
                    // When a PSI view provider exists for the in-memory file, the field shows that
                    // provider's document; if there is none, the field keeps the document it was
                    // created with.
                    PsiManager.getInstance(project).findViewProvider(file)?.let {
                        setDocument(it.document)
                    }
                    // Only the text field is made unfocusable; focus movement around the block is
                    // handled by CodeBlockFocusTraversalPolicy.
                    isFocusable = false
                }
        }.also {
            // This runs during property initialization, before the init block, so the panel is
            // styled and has its child before the focus policy is installed.
            isOpaque = false
            border = Style.Borders.codeBlockOuterBorder
            add(it, BorderLayout.CENTER)
        }

    private fun configureEditorBasicSettings(editorEx: EditorEx) {
        editorEx.settings.apply {
            isLineNumbersShown = false
            isLineMarkerAreaShown = false
            isAutoCodeFoldingEnabled = false
            isUseSoftWraps = false
            isAnimatedScrolling = true
            isBlinkCaret = false
            isRightMarginShown = false
            isShowIntentionBulb = false
        }

        editorEx.apply {
            // Viewer mode together with the hidden, disabled caret makes the snippet display-only.
            isViewer = true
            isCaretVisible = false
            isCaretEnabled = false
            scrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
            // With soft wraps off, long lines scroll horizontally, but there is never a vertical
            // scrollbar; getMinimumSize keeps the full height instead.
            scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
            putUserData(IncrementalFindAction.SEARCH_DISABLED, true)
            // This marker is what isCodeBlock reads to tell these editors apart from ordinary
            // ones.
            putUserData(IS_CODE_BLOCK_KEY, true)
            isRendererMode = false
        }
    }

    private fun configureEditorColors(editorEx: EditorEx) {
        fun updateEditorColors() {
            // The global scheme is used, so every code block follows the IDE-wide colors and not
            // any per-project scheme.
            val scheme = EditorColorsManager.getInstance().globalScheme
            val readonlyBackgroundColor = scheme.getColor(EditorColors.READONLY_BACKGROUND_COLOR)

            // The 6-pixel border is painted in the background color, so it acts as padding; the
            // default background is used whenever the read-only color is null.
            editorEx.contentComponent.border = BorderFactory.createLineBorder(
                readonlyBackgroundColor ?: scheme.defaultBackground,
                6
            )
            editorEx.scrollPane.background = readonlyBackgroundColor ?: scheme.defaultBackground
            editorEx.backgroundColor = readonlyBackgroundColor ?: scheme.defaultBackground
            editorEx.colorsScheme = scheme
            editorEx.scrollPane.verticalScrollBar.background = editorEx.backgroundColor
            editorEx.scrollPane.horizontalScrollBar.background = editorEx.backgroundColor
            editorEx.scrollPane.getCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER).background = editorEx.backgroundColor
        }

        updateEditorColors()
        // A single disposable owns both the factory listener and the message bus connection, so
        // disposing it removes both subscriptions together.
        val disposable = Disposer.newDisposable("CodeBlockEditorColorsDisposable")
        EditorFactory.getInstance().addEditorFactoryListener(object : EditorFactoryListener {
            override fun editorReleased(event: EditorFactoryEvent) {
                // Releases of other editors are ignored; only this block's editor ends the color
                // subscription.
                if (editorEx == event.editor) {
                    Disposer.dispose(disposable)
                }
            }
        }, disposable)

        application.messageBus.connect(disposable)
            .subscribe(EditorColorsManager.TOPIC, EditorColorsListener {
                updateEditorColors()
            })
    }

    private fun configureEditorDragListener(editorEx: EditorEx) {
        fun mouseEvent(dragEventType: DragEventType, event: MouseEvent) {
            // Events are forwarded only while the content component is on screen.
            if (editorEx.contentComponent.isShowing) CodeBlockDragListener.onDragEvent(
                DragEvent(
                    dragEventType, editorEx.contentComponent, event
                )
            )
        }

        editorEx.contentComponent.addMouseListener(object : MouseInputAdapter() {
            override fun mousePressed(e: MouseEvent?) {
                // A press is reported as PRE_DRAG, a release as DRAG_END and a drag as DRAGGING,
                // each wrapped in a DragEvent carrying the content component.
                e?.let { mouseEvent(DragEventType.PRE_DRAG, it) }
            }

            override fun mouseReleased(e: MouseEvent?) {
                e?.let { mouseEvent(DragEventType.DRAG_END, it) }
            }

            override fun mouseDragged(e: MouseEvent?) {
                e?.let { mouseEvent(DragEventType.DRAGGING, it) }
            }
        })
    }

    companion object {
        private val IS_CODE_BLOCK_KEY = Key.create<Boolean>("copilot.code.block.is.code.block")
        /**
         * Editors never marked by configureEditorBasicSettings have no value for the key and
         * report false.
         */
        fun isCodeBlock(editor: Editor) = editor.getUserData(IS_CODE_BLOCK_KEY) ?: false
    }

    override fun getMinimumSize(): Dimension {
        val minimumSize = super.getMinimumSize()
        // Keeps the width from super but raises the minimum height to the preferred height. For
        // example, a minimum of 200x40 with a preferred height of 120 becomes 200x120, so layouts
        // cannot clip lines when there is no vertical scrollbar.
        return Dimension(minimumSize.width, super.getPreferredSize().height)
    }

    // Moves focus past the whole code block using the enclosing focus cycle's policy
    private inner class CodeBlockFocusTraversalPolicy : LayoutFocusTraversalPolicy() {
        override fun getComponentAfter(aContainer: Container?, aComponent: Component?): Component? {
            // If the current component sits inside this block, traversal is answered relative to
            // the block itself. It falls back to the default layout order when the ancestor has no
            // policy.
            if (SwingUtilities.isDescendingFrom(aComponent, this@CodeBlock)) {
                val policy = this@CodeBlock.focusCycleRootAncestor.focusTraversalPolicy
                if (policy != null) {
                    return policy.getComponentAfter(
                        this@CodeBlock.focusCycleRootAncestor,
                        this@CodeBlock
                    )
                }
            }
            return super.getComponentAfter(aContainer, aComponent)
        }

        override fun getComponentBefore(aContainer: Container?, aComponent: Component?): Component? {
            if (SwingUtilities.isDescendingFrom(aComponent, this@CodeBlock)) {
                val policy = this@CodeBlock.focusCycleRootAncestor.focusTraversalPolicy
                if (policy != null) {
                    return policy.getComponentBefore(
                        this@CodeBlock.focusCycleRootAncestor,
                        this@CodeBlock
                    )
                }
            }
            return super.getComponentBefore(aContainer, aComponent)
        }

        /**
         * Returning null here means no component inside the block is chosen as an entry point when
         * focus enters it.
         */
        override fun getFirstComponent(aContainer: Container?): Component? = null
        override fun getLastComponent(aContainer: Container?): Component? = null
        override fun getDefaultComponent(aContainer: Container?): Component? = null
    }
}
