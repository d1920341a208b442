package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.formatting.LanguageUtils
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ScrollPaneDragScroller
import com.github.cyvotia.platform.utils.getBestProject
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.style.Style
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.actions.IncrementalFindAction
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextField
import com.intellij.ui.EditorTextFieldProvider
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities

/**
 * Builds a read-only code block UI component for a code block of a chat message.
 *
 * @property markdownPartial the partial markdown text from the assistant.
 * @property project the project instance which associated to the code block.
 * @property codeBlockIndex the index of the code block within the markdown text. It is stored on the editor so that
 *                          actions can identify the code block.
 */
class CodeBlock(
    private val codeBlockPanel: CodeBlockPanel,
    private val markdownPartial: Markdown.MarkdownPartial,
    private val project: Project = ProjectManager.getInstance().getBestProject(),
    private val codeBlockIndex: Int,
    private val controlPanelActionGroupId: String = "",
    private val chatMessage: ChatMessage,
    private val conversationService: ConversationService?
) : JPanel(BorderLayout()) {
  companion object {
    /**
     * Actions read these keys from the editor to find which block and message they act on.
     */
    val CODE_BLOCK_INDEX_KEY: Key<Int> = Key.create("copilot.chat.message.code.block.index")
    val CODE_BLOCK_CHAT_MESSAGE_KEY: Key<ChatMessage> = Key.create("copilot.chat.message.code.block.chat.message")
    /**
     * The stored value is null when no conversation service was given.
     */
    val CODE_BLOCK_CONVERSATION_SERVICE_KEY: Key<ConversationService> = Key.create("copilot.chat.message.code.block.conversation.service")
  }

  /**
   * The file has an empty name; its language and file type are set in initEditorTextField.
   */
  val file = LightVirtualFile("", PlainTextFileType.INSTANCE, markdownPartial.content)
  lateinit var editorTextField: EditorTextField

  init {
    initEditorTextField()
    // Without this flag Swing would not ask the policy below when focus moves among the children.
    isFocusTraversalPolicyProvider = true
    focusTraversalPolicy = CodeBlockFocusTraversalPolicy()
  }

  /**
   * Overriding the isOptimizedDrawingEnabled method to false, so Swing does not assume the children never overlap.
   */
  override fun isOptimizedDrawingEnabled(): Boolean {
    return false
  }

  private fun initEditorTextField() {

    // When the project is already disposed, nothing is built and editorTextField stays unassigned,
    // so any later read of it throws.
    if (project.isDisposed) {
      return
    }

    runReadAction {
      isOpaque = false

      // Determine the programming language for the snippet
      file.language = LanguageUtils.determineLanguage(project, file, markdownPartial)

      // Set the file type to the language of the snippet
      file.fileType = file.language.associatedFileType ?: PlainTextFileType.INSTANCE

      // Create a snippet editor text field with the determined language and content
      this.editorTextField = EditorTextFieldProvider.getInstance()
        .getEditorField(
          file.language,
          project,
          listOf(
            EditorCustomization { editorEx: EditorEx ->
              editorEx.settings.isLineNumbersShown = false
              editorEx.settings.isLineMarkerAreaShown = false // hides the line marker, folding, code analysis area to make the code snippet cleaner
              editorEx.settings.isAutoCodeFoldingEnabled = false
              editorEx.settings.isUseSoftWraps = false
              editorEx.settings.isAnimatedScrolling = true
              editorEx.settings.isBlinkCaret = false
              editorEx.settings.isRightMarginShown = false
              editorEx.settings.isShowIntentionBulb = false
              editorEx.isViewer = true
              editorEx.setCaretVisible(false)
              editorEx.setCaretEnabled(false)
              editorEx.scrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
              editorEx.scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER

              editorEx.putUserData(IncrementalFindAction.SEARCH_DISABLED, true)

              // Identifier key, marks this editor as a Copilot Chat code block snippet
              editorEx.putUserData(CopilotCodeBlockCopyPastePostProcessor.COPILOT_CODE_BLOCK_DATA_KEY, true)

              // Add the code block index to the editor, used to identify the code block for actions
              editorEx.putUserData(CODE_BLOCK_INDEX_KEY, codeBlockIndex)

              // Add editor user data object for CHAT_MESSAGE_KEY
              editorEx.putUserData(CODE_BLOCK_CHAT_MESSAGE_KEY, chatMessage)

              // Add editor user data object for CONVERSATION_SERVICE_KEY
              editorEx.putUserData(CODE_BLOCK_CONVERSATION_SERVICE_KEY, conversationService)

              editorEx.isRendererMode = false

              updateEditorColors(editorEx)

              // Subscribe to theme changes
              val disposable = Disposer.newDisposable()
              // Tying the disposable to the editor keeps the theme subscription alive only while
              // this editor exists.
              EditorUtil.disposeWithEditor(editorEx, disposable)
              ApplicationManager.getApplication().messageBus.connect(disposable)
                .subscribe(
                  EditorColorsManager.TOPIC,
                  EditorColorsListener { updateEditorColors(editorEx) })

              // Add mouse listener to dynamically show the control panel when the mouse enters the area
              val compositeMouseListener = object : ScrollPaneDragScroller(editorEx.contentComponent, conversationService?.sessionController) {
                override fun mouseExited(e: MouseEvent?) {
                  codeBlockPanel.controlPanel.isVisible = false
                  super.mouseExited(e)
                }

                // Showing the control panel on enter and hiding it on exit limits it to while the
                // pointer is over the code text.
                override fun mouseEntered(e: MouseEvent?) {
                  codeBlockPanel.controlPanel.isVisible = true
                  super.mouseEntered(e)
                }
              }


              // This drag scroller is a separate instance added only for motion events; the one
              // above handles button and enter/exit events.
              editorEx.contentComponent.addMouseMotionListener(ScrollPaneDragScroller(editorEx.contentComponent, conversationService?.sessionController))

              editorEx.contentComponent.addMouseListener(compositeMouseListener)

              // A blank group id leaves the editor's default context menu in place.
              if (controlPanelActionGroupId.isNotBlank()) {
                editorEx.contextMenuGroupId = controlPanelActionGroupId
              }
            }
          )
        )

      // The field's document is replaced by the one from the light file's view provider; if none
      // is found, the field keeps the document it was created with.
      val psiFile = PsiManager.getInstance(project).findViewProvider(file)
      if (psiFile != null) {
        editorTextField.document = psiFile.document
      }

      editorTextField.isViewer = true
      editorTextField.isFocusable = false

      add(editorTextField, BorderLayout.CENTER)

      // The minimum size is copied once from the panel's preferred size at build time; later
      // changes to the panel do not update it.
      minimumSize = codeBlockPanel.preferredSize

      border = Style.Borders.codeBlockOuterBorder
    }
  }

  private fun updateEditorColors(editorEx: EditorEx) {
    val colorsScheme = EditorColorsManager.getInstance().globalScheme

    // Read-only background is preferred; schemes that leave it undefined fall back to the default
    // background.
    var backgroundColor = colorsScheme.getColor(EditorColors.READONLY_BACKGROUND_COLOR)

    if (backgroundColor == null) {
      backgroundColor = colorsScheme.defaultBackground
    }

    // A line border in the background colour adds 6 px of padding on every side without a visible
    // edge.
    editorEx.contentComponent.border = BorderFactory.createLineBorder(backgroundColor, 6)
    editorEx.scrollPane.background = backgroundColor
    editorEx.backgroundColor = backgroundColor
    editorEx.colorsScheme = colorsScheme
    // The scroll bars and corner take the same colour so that no strip of another colour shows at
    // the edges of the block.
    editorEx.scrollPane.verticalScrollBar.background = editorEx.backgroundColor
    editorEx.scrollPane.horizontalScrollBar.background = editorEx.backgroundColor
    editorEx.scrollPane.getCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER).background = editorEx.backgroundColor
    // add other components that need background color changes as needed here
  }

  /**
   * Tab and Shift+Tab from any component inside the block jump to the neighbours of the whole
   * block in the ancestor focus cycle.
   */
  private inner class CodeBlockFocusTraversalPolicy : LayoutFocusTraversalPolicy() {
    override fun getComponentAfter(aContainer: Container?, aComponent: Component?): Component? {
      if (SwingUtilities.isDescendingFrom(aComponent, this@CodeBlock)) {
        val focusTraversalPolicy = focusCycleRootAncestor.focusTraversalPolicy
        if (focusTraversalPolicy != null) {
          return focusTraversalPolicy.getComponentAfter(focusCycleRootAncestor, this@CodeBlock)
        }
      }
      return super.getComponentAfter(aContainer, aComponent)
    }

    override fun getComponentBefore(aContainer: Container?, aComponent: Component?): Component? {
      if (SwingUtilities.isDescendingFrom(aComponent, this@CodeBlock)) {
        val focusTraversalPolicy = focusCycleRootAncestor.focusTraversalPolicy
        if (focusTraversalPolicy != null) {
          return focusTraversalPolicy.getComponentBefore(focusCycleRootAncestor, this@CodeBlock)
        }
      }
      return super.getComponentBefore(aContainer, aComponent)
    }

    /**
     * Returning null keeps traversal from selecting any child as the first, last or default
     * component of the block.
     */
    override fun getFirstComponent(aContainer: Container?): Component? = null

    override fun getLastComponent(aContainer: Container?): Component? = null

    override fun getDefaultComponent(aContainer: Container?): Component? = null
  }

  /**
   * The language of the code block.
   */
  fun getLanguage(): String? {
    return markdownPartial.language
  }

}
