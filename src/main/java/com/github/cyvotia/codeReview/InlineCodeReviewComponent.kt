/*
 * Shows one code review comment inside an editor as a block inlay, and also acts as that inlay's
 * renderer. The inlay takes its width and height from this panel's current size, and paint moves
 * the panel onto the inlay's bounds. Rows are stacked top to bottom: a title with navigation
 * actions, a separator, the file name and kind, the rendered comment text with an optional
 * suggestion panel, and Apply/Discard buttons. The buttons and actions pass componentIndex to
 * InlineCodeReviewService, so updateComponent has to run before they are used. A UI settings
 * change triggers a pass that rescales fonts, action button sizes and borders. dispose releases
 * the inlay, the highlighter and the child components.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.edit.panels.ActionButtonsPanel
import com.github.cyvotia.chat.conversation.agent.rpc.command.ReviewComment
import com.github.cyvotia.chat.renderer.ChatMarkdownTransformer
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.icons.AllIcons
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UISettingsListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import com.intellij.ui.RoundedLineBorder
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Graphics2D
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.geom.Rectangle2D

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.plaf.FontUIResource
import javax.swing.text.html.HTMLDocument
import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.StyleSheet

/**
 * The init block registers this component under parentDisposable and ties its message bus
 * connection to it, so disposing the parent also runs dispose here.
 */
internal class InlineCodeReviewComponent internal constructor(
    parentDisposable: Disposable,
    val editor: Editor,
    val project: Project,
    val comment: ReviewComment,
    val log: Logger = GitHubLogger(InlineCodeReviewComponent::class.java)
) : JPanel(GridBagLayout()), EditorCustomElementRenderer, Disposable {

    /**
     * Set by createInlay. It is null before that and again after dispose clears it.
     */
    var inlay: Inlay<*>? = null
    /**
     * Assigned from outside this class. dispose removes it from editor.markupModel while it is
     * still valid, then clears it.
     */
    var rangeHighlighter: RangeHighlighter? = null
    /**
     * Zero-based position of this comment in the review. It stays -1 until updateComponent runs,
     * and that value disables both navigation actions.
     */
    var componentIndex: Int = -1
        private set
    /**
     * Set together with componentIndex by updateComponent. It drives the title wording, the "n of
     * total" label and the last-comment check.
     */
    private var totalComments: Int = 0

    /**
     * Read by NextReviewAction.update to decide whether a later comment exists.
     */
    private val currentTotalComments: Int
        get() = this.totalComments

    // Refresh the layout when the UI settings change
    private val uiSettingsListener = object : UISettingsListener {
        // The refresh is posted with invokeLater, so it runs later on the event dispatch thread
        // rather than inside the listener callback.
        override fun uiSettingsChanged(uiSettings: UISettings) {
            ApplicationManager.getApplication().invokeLater {
                refreshAllComponents()
            }
        }
    }

    /**
     * updateComponent fills in the text. refreshBordersAndMargins reapplies the same padding.
     */
    private val titleLabel = JBLabel().apply {
        border = BorderFactory.createEmptyBorder(6, 6, 6, 6)
    }
    /**
     * Has no left padding, so the "(n of total)" text sits right after the title, in the muted
     * label color.
     */
    private val indexLabel = JBLabel().apply {
        border = BorderFactory.createEmptyBorder(6, 0, 6, 6)
        foreground = Style.Colors.SuggestedChanges.labelDisabledText
    }
    /**
     * Starts with the single-comment label, and updateComponent switches it to "Apply and Go to
     * Next" unless this is the last comment. A click reads componentIndex at click time, not at
     * construction.
     */
    private val applyButton = JButton("Apply").apply {
        addActionListener {
            InlineCodeReviewService.applyAndGoToNext(componentIndex, project)
        }
    }
    /**
     * Follows the same labelling rule as applyButton. It stays visible even when there is no
     * suggestion.
     */
    private val discardButton = JButton("Discard").apply {
        addActionListener {
            InlineCodeReviewService.discardAndGoToNext(componentIndex, project)
        }
    }

    /**
     * These three are declared before titlePanel because its initializer passes them to
     * ActionButtonsPanel. Kotlin runs property initializers in declaration order, so declaring
     * them later would pass nulls.
     */
    private val previousAction = PreviousReviewAction()
    private val nextAction = NextReviewAction()
    private val closeAction = CloseReviewAction()

    /**
     * Lays out five columns: badge, title, index, filler, actions. The index label and the filler
     * both have weightx 1.0, so they split the spare width and the actions end up at the east
     * edge.
     */
    private val titlePanel = JPanel(GridBagLayout()).apply {
        isOpaque = true
        background = Style.Colors.InlineChat.background

        // Copilot icon label that preserves the icon's original size
        add(JLabel(CopilotIcons.CopilotUserBadge), GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.WEST
            weightx = 0.0
            gridwidth = 1
            gridx = 0
            gridy = 0
            // Widens the badge cell by 5 px, which leaves a gap before the title.
            ipadx = 5
        })

        // Add title label with proper alignment
        add(titleLabel, GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.WEST
            weightx = 0.0
            gridwidth = 1
            gridx = 1
            gridy = 0
            ipadx = 0
        })

        // Add index label with proper alignment
        add(indexLabel, GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.WEST
            weightx = 1.0
            gridwidth = 1
            gridx = 2
            gridy = 0
            ipadx = 0
        })

        // Add a space filler panel to push actions to the right
        add(JPanel().apply {
            isOpaque = true
            background = Style.Colors.InlineChat.background
        }, GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            weightx = 1.0
            gridwidth = 1
            gridx = 3
            gridy = 0
        })

        // Add action buttons in their own panel
        add(ActionButtonsPanel(listOf(previousAction, nextAction, closeAction)).apply {
            isOpaque = true
            background = Style.Colors.InlineChat.background

            // Set size for all action buttons to override default size
            components.filterIsInstance<ActionButton>().forEach { button ->
                val buttonSize = Dimension(JBUI.scale(16), JBUI.scale(16))
                // Fixed at 16 px scaled by JBUI.scale, for example 32 px at a scale of 2.0.
                // refreshActionButtonSizes repeats this after a UI settings change.
                button.preferredSize = buttonSize
                button.maximumSize = buttonSize
                button.minimumSize = buttonSize
            }
        }, GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.EAST
            weightx = 0.0
            gridwidth = 1
            gridx = 4
            gridy = 0
            ipadx = 0
        })
    }

    /**
     * Stays hidden until the second init fills it with the HTML pane and any suggestion panel.
     */
    private val centerPanel = JPanel(BorderLayout()).apply {
        isVisible = false
    }

    /**
     * Built once from comment.uri and comment.kind. The only later change is the border reset in
     * refreshBordersAndMargins.
     */
    private val filePanel = JPanel(GridBagLayout()).apply {
        isOpaque = true
        background = Style.Colors.InlineChat.background
        border = BorderFactory.createEmptyBorder(8, 8, 8, 8)

        // Extract filename from URI
        val fileName = comment.uri.substringAfterLast('/') ?: "Unknown File"
        
        // Get file icon based on file type
        val fileIcon = FileTypeManager.getInstance()
            .getFileTypeByFileName(fileName)
            .icon ?: AllIcons.FileTypes.Text
        
        // Add file icon and name
        val userPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            isOpaque = true
            background = Style.Colors.InlineChat.background
            add(JLabel(fileIcon))
            add(Box.createHorizontalStrut(8))
            
            // Create file name label with scalable font
            val fileNameLabel = JLabel(fileName).apply {
                // Rebuilt as a FontUIResource so that refreshFonts takes its UI-resource branch
                // and keeps the bold style when it rescales label fonts.
                font = FontUIResource(font.name, Font.BOLD, font.size)
            }
            
            // Keep the file name bold when the label is resized
            fileNameLabel.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    fileNameLabel.font = FontUIResource(
                        fileNameLabel.font.name,
                        Font.BOLD,
                        fileNameLabel.font.size
                    )
                }
            })
            
            add(fileNameLabel)
        }
        add(userPanel, GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.WEST
            // This cell and the filler to its right both take a share of the spare width, which
            // keeps kindPanel at the east edge.
            weightx = 1.0
            gridwidth = 1
            gridx = 0
            gridy = 0
            ipadx = 5
        })

        // Add a space filler panel to push the kind panel to the right
        add(JPanel().apply {
            isOpaque = true
            background = Style.Colors.InlineChat.background
        }, GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            weightx = 1.0
            gridwidth = 1
            gridx = 1
            gridy = 0
        })

        // Add Tag icon and comment kind text
        val kindPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            isOpaque = false
            border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            add(JLabel(CopilotIcons.Tag))
            add(Box.createHorizontalStrut(4))
            // Shows comment.kind exactly as given.
            add(JLabel(comment.kind).apply {
                font = JBUI.Fonts.label()
                foreground = Style.Colors.SuggestedChanges.labelDisabledText
            })
        }
        add(kindPanel, GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.EAST
            weightx = 0.0
            gridwidth = 1
            gridx = 2
            gridy = 0
            ipadx = 5
        })
    }

    /**
     * Read-only HTML view of the comment text. The following init swaps in a styled kit and
     * document, and setText fills the content.
     */
    private val htmlPane = JTextPane().apply {
        contentType = "text/html"
        isEditable = false
        border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        // Tells the pane to use the component font and colors set below, not only the HTML
        // defaults.
        putClientProperty("JEditorPane.honorDisplayProperties", true)
        
        font = JBUI.Fonts.label()
        background = Style.Colors.InlineChat.background
        // The caret is painted in the background color, so it does not show in this read-only
        // pane.
        caretColor = Style.Colors.InlineChat.background
    }
    
    /**
     * This block sits after htmlPane because init blocks and property initializers run in
     * declaration order. Placed any earlier, htmlPane would still be null here.
     */
    init {
        // Create a styled HTML document with custom CSS
        val kit = HTMLEditorKit()
        val sheet = StyleSheet().apply {
            // Add some basic styling for code blocks and general content
            addRule("body { font-family: ${JBUI.Fonts.label().family}; font-size: ${JBUI.Fonts.label().size}pt; }")
            addRule("pre, code { font-family: 'JetBrains Mono'; background-color: ${JBColor.PanelBackground}; }")
        }
        kit.styleSheet = sheet
        htmlPane.editorKit = kit
        // A fresh HTMLDocument built on the sheet ties these rules to the document the pane shows.
        // Without it, the earlier default document would stay in use.
        htmlPane.document = HTMLDocument(sheet)
    }

    /**
     * This is null when the comment has no suggestion. In that case the center panel holds only
     * the text and the Apply button is hidden.
     */
    private val suggestedChangesPanel = comment.suggestion?.let {
        SuggestedChangesPanel(comment).apply {
            isVisible = true
        }
    }

    /**
     * A weighted filler in column 0 pushes the button row in column 1 against the east edge.
     */
    private val bottomPanel = JPanel(GridBagLayout()).apply {
        isOpaque = true
        background = Style.Colors.InlineChat.background

        // Add a space filler panel to push buttons to the right
        add(JPanel().apply {
            isOpaque = true
            background = Style.Colors.InlineChat.background
        }, GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.WEST
            weightx = 1.0
            gridwidth = 1
            gridx = 0
            gridy = 0
        })

        // Add buttons panel
        add(JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
            isOpaque = true
            background = Style.Colors.InlineChat.background
            border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            
            // Hide Apply button initially if no suggestion is available
            val hasSuggestion = comment.suggestion != null
            applyButton.isVisible = hasSuggestion
            
            add(applyButton)
            add(discardButton)
        }, GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.EAST
            weightx = 0.0
            gridwidth = 1
            gridx = 1
            gridy = 0
        })
    }

    /**
     * Runs after every panel property above has been initialized, so it can add them. The rows go
     * into column 0 at gridy 0 through 4.
     */
    init {
        isOpaque = false

        cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)

        // Borders from outside in: 12 px empty padding, a 1 px rounded line with radius 8, a
        // rounded line in the background color, then an 11 px matte in the background color.
        // refreshBordersAndMargins rebuilds this same stack, so change both places together.
        val padding = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        val border = RoundedLineBorder(Style.Colors.InlineChat.border, 8, 1)
        background = Style.Colors.InlineChat.background
        this.border = BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(padding, border),
            BorderFactory.createCompoundBorder(
                RoundedLineBorder(Style.Colors.InlineChat.background, 8, 1),
                BorderFactory.createMatteBorder(11, 11, 11, 11, Style.Colors.InlineChat.background)
            )
        )

        // Add title panel at the top
        add(titlePanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
        })

        // Add separator between title and filePanel
        add(JPanel().apply {
            isOpaque = true
            background = Style.Colors.InlineChat.background
            // refreshBordersAndMargins finds this separator by its zero preferred width and
            // unbounded explicit maximum width, so change both together.
            preferredSize = Dimension(0, JBUI.scale(9))
            minimumSize = Dimension(0, JBUI.scale(9))
            maximumSize = Dimension(Int.MAX_VALUE, JBUI.scale(9))
            this.border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(8, 0, 8, 0),
                BorderFactory.createMatteBorder(1, 0, 0, 0, JBColor.LIGHT_GRAY))
        }, GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            weightx = 1.0
            weighty = 0.0
            fill = GridBagConstraints.HORIZONTAL
        })

        // Add file panel
        add(filePanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 2
            weightx = 1.0
            weighty = 0.0
            fill = GridBagConstraints.HORIZONTAL
        })

        // Add center panel
        centerPanel.apply {
            add(htmlPane, BorderLayout.NORTH)
            suggestedChangesPanel?.let {
                add(it, BorderLayout.CENTER)
            }
            isVisible = true  // Make center panel always visible
        }
        add(centerPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 3
            // Only this row has weighty, so any spare height goes to the comment body and
            // suggestion.
            weighty = 1.0
            fill = GridBagConstraints.BOTH
        })

        // Add bottom panel
        add(bottomPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 4
            weighty = 0.0
            fill = GridBagConstraints.HORIZONTAL
        })

        // Attaches a resize listener to each child that inAllChildren visits. A change in text or
        // suggestion height then schedules redraw, which resizes the inlay.
        inAllChildren(this) {
            it.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    redraw()
                }
            })
        }

        // Subscribe to UI settings changes
        ApplicationManager.getApplication().messageBus.connect(this).subscribe(UISettingsListener.TOPIC, uiSettingsListener)

        // From this point on, disposing parentDisposable also disposes this component.
        Disposer.register(parentDisposable, this)
        
        // Makes Tab cycle among this panel's own controls in layout order instead of moving on
        // into the editor.
        isFocusCycleRoot = true
        focusTraversalPolicy = LayoutFocusTraversalPolicy()
    }

    /**
     * Returns -1 when no inlay exists, either before createInlay or after dispose has cleared it.
     */
    fun getInlayOffset(): Int {
        return inlay?.offset ?: -1
    }

    /**
     * Disposes any earlier inlay first, so repeated calls leave only one block element. The new
     * one is placed below the line (showAbove is false), has priority 1, and uses this component
     * as its renderer.
     */
    fun createInlay(offset: Int) {
        inlay?.dispose()
        inlay = editor.inlayModel.addBlockElement(offset, false, false, 1, this)
    }

    /**
     * Conversion and assignment run later on the EDT via invokeLater, so the caller's thread does
     * not matter. The redraw that follows resizes the inlay to fit the new text.
     */
    fun setText(text: String) {
        ApplicationManager.getApplication().invokeLater {
            val html = ChatMarkdownTransformer.toHtml(text)
            htmlPane.text = html
            redraw()
        }
    }

    /**
     * Posts work to the EDT. When the current height differs from the layout's minimum height, it
     * sets the size to 800 wide by that height and then calls inlay.update, which re-reads
     * calcWidthInPixels and calcHeightInPixels. For example, a minimum height of 240 with a
     * current height of 0 gives 800 x 240. When the heights already match, a redraw does nothing.
     */
    internal fun redraw() {
        ApplicationManager.getApplication().invokeLater {
            if (size.height != minimumSize.height) {
                setSize(Dimension(800, minimumSize.height))
                inlay?.update()
                revalidate()
                repaint()
            }
        }
    }

    /**
     * Each step has its own try, so a failure in one step still lets the later ones run. Errors
     * are only logged, never rethrown.
     */
    override fun dispose() {
        try {
            // Dispose inlay safely
            try {
                // An inlay that is no longer valid is not disposed again, but the reference is
                // cleared either way.
                if (inlay?.isValid == true) {
                    inlay?.dispose()
                }
                inlay = null
            } catch (e: Exception) {
                log.warn("Error disposing inlay", e)
            }
            
            // Remove range highlighter safely
            try {
                rangeHighlighter?.let {
                    if (it.isValid) {
                        editor.markupModel.removeHighlighter(it)
                    }
                }
                rangeHighlighter = null
            } catch (e: Exception) {
                log.warn("Error removing range highlighter", e)
            }
            
            // Safely dispose all child components
            try {
                // Children are disposed before removeAll, so Disposable children are still found
                // while they are attached.
                disposeAllChildren(this)
            } catch (e: Exception) {
                log.warn("Error disposing child components", e)
            }
            
            // Remove all components
            try {
                removeAll()
            } catch (e: Exception) {
                log.warn("Error removing components", e)
            }
        } catch (e: Exception) {
            log.warn("Error during component disposal", e)
        }
    }

    /**
     * Works depth first. A child container's own children are handled, then the child is disposed
     * if Disposable and stripped of its component, mouse and key listeners, and finally this
     * container is emptied. An exception ends the loop for this container and is logged.
     */
    private fun disposeAllChildren(component: Container) {
        try {
            // Recursively dispose all child components
            for (child in component.components) {
                // If child is a container, dispose its children first
                if (child is Container) {
                    disposeAllChildren(child)
                }
                
                // If child is disposable, dispose it
                if (child is Disposable) {
                    child.dispose()
                }
                
                // Remove all listeners that might prevent garbage collection
                child.componentListeners?.forEach {
                    child.removeComponentListener(it)
                }
                
                // Clear mouse listeners
                child.mouseListeners?.forEach {
                    child.removeMouseListener(it)
                }
                
                // Clear key listeners
                child.keyListeners?.forEach {
                    child.removeKeyListener(it)
                }
            }
            
            // Finally, remove all components from this container
            component.removeAll()
        } catch (e: Exception) {
            log.warn("Error disposing child components", e)
        }
    }

    /**
     * Both dimensions are taken from the panel's current size. To change the inlay, redraw must
     * resize the panel before calling inlay.update.
     */
    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        return size.width
    }

    override fun calcHeightInPixels(inlay: Inlay<*>): Int {
        return size.height
    }

    /**
     * Draws nothing with g. It moves the panel onto the inlay's bounds and lays it out again,
     * returning early when there are no bounds or the panel is already in place, so repeated paint
     * calls do not trigger further relayouts.
     */
    override fun paint(inlay: Inlay<*>, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) {
        val inlayBounds = inlay.bounds ?: return

        if (this.bounds == inlayBounds) {
            return
        }

        bounds = inlayBounds
        revalidate()
        repaint()
    }

    /**
     * Acts on the whole review for the project, not only on this comment.
     */
    private inner class CloseReviewAction : AnAction("Discard All Comments", "Discard all comments", AllIcons.Actions.Close) {
        /**
         * The update check runs on the EDT, the same thread where Swing changes to componentIndex
         * happen.
         */
        override fun getActionUpdateThread(): ActionUpdateThread {
            return ActionUpdateThread.EDT
        }

        override fun actionPerformed(e: AnActionEvent) {
            InlineCodeReviewService.closeInlineReview(project)
        }
    }

    private inner class NextReviewAction : AnAction("Next Comment", "Go to the Next Comment", CopilotIcons.Down) {
        override fun getActionUpdateThread(): ActionUpdateThread {
            return ActionUpdateThread.EDT
        }

        override fun actionPerformed(e: AnActionEvent) {
            InlineCodeReviewService.showNextReview(componentIndex, project)
        }

        override fun update(e: AnActionEvent) {
            // Enabled only for a known index below the last one. With 3 comments, indices 0 and 1
            // enable it, while index 2 or -1 disables it.
            val isEnabled = componentIndex >= 0 && componentIndex < currentTotalComments - 1
            e.presentation.isEnabled = isEnabled
        }
    }

    private inner class PreviousReviewAction : AnAction("Previous Comment", "Go to the Previous Comment", CopilotIcons.Up) {
        override fun getActionUpdateThread(): ActionUpdateThread {
            return ActionUpdateThread.EDT
        }

        override fun actionPerformed(e: AnActionEvent) {
            InlineCodeReviewService.showPreviousReview(componentIndex, project)
        }

        override fun update(e: AnActionEvent) {
            // Enabled from the second comment onward. Both index 0 and the unset -1 disable it.
            e.presentation.isEnabled = componentIndex > 0
        }
    }

    /**
     * Must be called before the buttons and actions are used, since they read componentIndex and
     * totalComments. For example, index 1 of 3 shows "Code Review Comments (2 of 3)" with the "and
     * Go to Next" labels, while index 2 of 3 is the last and shows plain "Apply" and "Discard".
     */
    fun updateComponent(index: Int, total: Int) {
        componentIndex = index
        totalComments = total
        
        val title = if (totalComments > 1) {
            "Code Review Comments"
        } else {
            "Code Review Comment"
        }
        // The trailing space is the gap before indexLabel, which has no left padding.
        titleLabel.text = "$title "
        indexLabel.text = "(${index + 1} of $totalComments)"

        // Update button text based on whether this is the last comment
        val isLastComment = index + 1 == totalComments
        applyButton.text = if (isLastComment) "Apply" else "Apply and Go to Next"
        discardButton.text = if (isLastComment) "Discard" else "Discard and Go to Next"
    }

    /**
     * Fonts, button sizes and borders change first, then revalidate and repaint lay out with them,
     * and inlay.update runs last. An exception stops the remaining steps and is only logged.
     */
    private fun refreshAllComponents() {
        try {
            // Force refresh of all fonts
            refreshFonts(this)
            
            // Update component sizes based on new scale
            refreshActionButtonSizes()
            
            // Update borders and margins
            refreshBordersAndMargins()
            
            // Force layout refresh
            revalidate()
            repaint()
            
            // Update inlay if it exists
            inlay?.update()
        } catch (e: Exception) {
            log.warn("Error refreshing components after zoom change", e)
        }
    }

    /**
     * Matches each child by type in order. Labels, text panes and buttons get the current JBUI
     * label font and are not searched further, while any other Container is searched recursively.
     * A FontUIResource label keeps its style, so the bold file name stays bold, while other labels
     * get the plain label font.
     */
    private fun refreshFonts(container: Container) {
        for (component in container.components) {
            when (component) {
                is JLabel -> {
                    // Force font refresh from JBUI
                    if (component.font is FontUIResource) {
                        val style = component.font.style
                        component.font = FontUIResource(JBUI.Fonts.label().name, style, JBUI.Fonts.label().size)
                    } else {
                        component.font = JBUI.Fonts.label()
                    }
                }
                is JTextPane -> {
                    component.font = JBUI.Fonts.label()
                    if (component == htmlPane) {
                        // The text is read before the document is replaced and set back
                        // afterwards, because the new HTMLDocument starts empty.
                        val currentText = component.text
                        // Refresh HTML styling
                        val kit = HTMLEditorKit()
                        val sheet = StyleSheet().apply {
                            addRule("body { font-family: ${JBUI.Fonts.label().family}; font-size: ${JBUI.Fonts.label().size}pt; }")
                            addRule("pre, code { font-family: 'JetBrains Mono'; background-color: ${JBColor.PanelBackground}; }")
                        }
                        kit.styleSheet = sheet
                        component.editorKit = kit
                        component.document = HTMLDocument(sheet)
                        component.text = currentText
                    }
                }
                is JButton -> {
                    component.font = JBUI.Fonts.label()
                }
                is Container -> {
                    refreshFonts(component)
                }
            }
        }
    }

    /**
     * Applies the same 16 px size as titlePanel's initializer, recomputed with the scale now in
     * effect.
     */
    private fun refreshActionButtonSizes() {
        inAllChildren(this) { component ->
            if (component is ActionButton) {
                val buttonSize = Dimension(JBUI.scale(16), JBUI.scale(16))
                component.preferredSize = buttonSize
                component.maximumSize = buttonSize
                component.minimumSize = buttonSize
            }
        }
    }

    /**
     * Rebuilds the border stack from the second init with the same values, then resets the inner
     * paddings and separator heights to match the current scale.
     */
    private fun refreshBordersAndMargins() {
        // Update main panel borders
        val padding = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        val border = RoundedLineBorder(Style.Colors.InlineChat.border, 8, 1)
        background = Style.Colors.InlineChat.background
        super.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(padding, border),
            BorderFactory.createCompoundBorder(
                RoundedLineBorder(Style.Colors.InlineChat.background, 8, 1),
                BorderFactory.createMatteBorder(11, 11, 11, 11, Style.Colors.InlineChat.background)
            )
        ))

        // Update title panel borders
        titleLabel.border = BorderFactory.createEmptyBorder(6, 6, 6, 6)
        indexLabel.border = BorderFactory.createEmptyBorder(6, 0, 6, 6)
        
        // Update HTML pane border
        htmlPane.border = BorderFactory.createEmptyBorder(8, 0, 8, 0)
        
        // Update file panel border
        filePanel.border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        
        // Update separator panels - find them by their specific sizes and update
        inAllChildren(this) { component ->
            if (component is JPanel) {
                // Check if this is a separator panel by checking its preferred size
                val prefSize = component.preferredSize
                // Any JPanel with a zero preferred width and an explicit unbounded maximum width
                // is treated as a separator. This must match the separator sizes set in init.
                if (prefSize != null && prefSize.width == 0 && component.isMaximumSizeSet && component.maximumSize.width == Int.MAX_VALUE) {
                    // Update separator panels to use new JBUI.scale values
                    component.preferredSize = Dimension(0, JBUI.scale(9))
                    component.minimumSize = Dimension(0, JBUI.scale(9))
                    component.maximumSize = Dimension(Int.MAX_VALUE, JBUI.scale(9))
                }
            }
        }
    }
}
