package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.input.agent.NoOpRemoteAgentPopupController
import com.github.cyvotia.chat.input.agent.RemoteAgentListItem
import com.github.cyvotia.chat.session.InputHistoryResult
import com.github.cyvotia.chat.session.SessionController
import com.github.cyvotia.template.PromptTemplatePopupController
import com.intellij.ui.components.JBTextArea
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.FocusManager
import javax.swing.KeyStroke
import javax.swing.text.DefaultEditorKit

/**
 * Controller for the input UI, handling key bindings, popup navigation, history navigation, submission and input state.
 */
class ChatInputController(
    private val textArea: JBTextArea,
    private val chatSessionController: SessionController,
    private val promptTemplatePopupController: PromptTemplatePopupController,
    private val remoteAgentPopupController: PopupController<RemoteAgentListItem> = NoOpRemoteAgentPopupController,
    private val ignoredSkillsProvider: () -> List<String>,
    val onSubmit: (input: String, ignoredSkills: List<String>) -> Unit,
) {

    /**
     * Seeded from the session so the restored text does not count as a change in updateInput.
     */
    private var lastInput: String? = chatSessionController.sessionInput

    private val upAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            // Open popups take priority over caret and history handling. The prompt template popup
            // is checked before the remote agent popup.
            if (promptTemplatePopupController.isPopupEnabled) {
                promptTemplatePopupController.highlightPrevious()
            } else if (remoteAgentPopupController.isPopupEnabled()) {
                remoteAgentPopupController.highlightPrevious()
            } else if (textArea.caretPosition == 0){
                val session = chatSessionController.session
                when (val result = session.history.older(textArea.text)) {
                    is InputHistoryResult.Success -> {
                        textArea.text = result.input
                        // When using Up to navigate history, the caret should be at the beginning of the text
                        textArea.caretPosition = 0
                    }
                    else -> {
                        // Fallback to default behavior if history navigation is not applicable
                        textArea.actionMap.get(DefaultEditorKit.upAction).actionPerformed(e)
                    }
                }
            } else {
                val previousCaretPosition = textArea.caretPosition
                // DefaultEditorKit.upAction is a different key from the "upAction" registered in
                // init, so this runs the stock caret-up action rather than this one.
                textArea.actionMap.get(DefaultEditorKit.upAction).actionPerformed(e)
                // If the caret could not move up (already on the first line), move it to the beginning
                if (previousCaretPosition == textArea.caretPosition) {
                    textArea.caretPosition = 0
                }
            }
        }
    }

    private val downAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            if (promptTemplatePopupController.isPopupEnabled) {
                promptTemplatePopupController.highlightNext()
            } else if (remoteAgentPopupController.isPopupEnabled()) {
                remoteAgentPopupController.highlightNext()
            } else if (textArea.caretPosition == textArea.text.length){
                val session = chatSessionController.session
                when (val result = session.history.newer(textArea.text)) {
                    is InputHistoryResult.Success -> {
                        textArea.text = result.input
                        // The caret should be at the end of the text when navigating history with Down
                        textArea.caretPosition = textArea.text.length
                    }
                    is InputHistoryResult.EndOfHistory -> {
                        // Moving past the newest entry leaves an empty field, ready for new input.
                        textArea.text = ""
                    }
                    is InputHistoryResult.NotAPreviousInput -> {
                        // Fallback to default behavior if history navigation is not applicable
                        textArea.actionMap.get(DefaultEditorKit.downAction).actionPerformed(e)
                    }
                }
            } else {
                val previousCaretPosition = textArea.caretPosition
                // DefaultEditorKit.downAction is a different key from the "downAction" registered
                // in init, so this does not call back into this action.
                textArea.actionMap.get(DefaultEditorKit.downAction).actionPerformed(e)
                // If the caret could not move down (already on the last line), move it to the end
                if (previousCaretPosition == textArea.caretPosition) {
                    textArea.caretPosition = textArea.text.length
                }
            }
        }
    }

    /**
     * Enter picks the highlighted popup entry when a popup is open and submits only otherwise.
     */
    private val enterAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            if (promptTemplatePopupController.isPopupEnabled) {
                promptTemplatePopupController.select()
            } else if (remoteAgentPopupController.isPopupEnabled()) {
                remoteAgentPopupController.select()
            } else {
                submit()
            }
        }
    }

    private val tabAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            if(promptTemplatePopupController.isPopupEnabled) {
                promptTemplatePopupController.select()
            } else if (remoteAgentPopupController.isPopupEnabled()) {
                remoteAgentPopupController.select()
            } else {
                // Tab moves focus instead of inserting a tab character.
                FocusManager.getCurrentManager().focusOwner.transferFocus()
            }
        }
    }

    private val shiftTabAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            // Unlike Tab, this ignores open popups and always moves focus backward.
            FocusManager.getCurrentManager().focusOwner.transferFocusBackward()
        }
    }

    private val newlineAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            // Shift+Enter does nothing while either popup is open.
            if (!promptTemplatePopupController.isPopupEnabled && !remoteAgentPopupController.isPopupEnabled()) {
                val previousPosition = textArea.caretPosition
                // Replacing the whole text moves the caret, so it is restored one past the
                // inserted newline. For example, "ab|c" with the caret at 2 becomes "ab\nc" with
                // the caret at 3.
                textArea.text = "${textArea.text.substring(0, textArea.caretPosition)}\n${textArea.text.substring(textArea.caretPosition)}"
                textArea.caretPosition = previousPosition + 1
            }
        }
    }

    init {
        // A null stored input leaves the field as it is.
        lastInput?.let {
            textArea.text = it
        }

        // Define  Up, Down, Enter, Tab, Shift+Tab, and Shift+Enter
        textArea.actionMap.put("upAction", upAction)
        textArea.actionMap.put("downAction", downAction)
        textArea.actionMap.put("enterAction", enterAction)
        textArea.actionMap.put("tabAction", tabAction)
        textArea.actionMap.put("shiftTabAction", shiftTabAction)
        textArea.actionMap.put("newlineAction", newlineAction)

        // These bindings replace the text area's stock handling for the same keystrokes.
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "upAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "downAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "shiftTabAction")
        // Plain Enter submits, so Shift+Enter is the only way to type a line break.
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "newlineAction")
    }

    /**
     * Stops the active responses of the chat session.
     */
    fun stop() {
        chatSessionController.stopActiveResponses(false)
    }

    /**
     * Submit the text area
     *
     * Also clears the text area and the stored input before passing the trimmed input to [onSubmit].
     */
    fun submit() {
        // Blank text is never submitted. On a locked session the text stays in place.
        if (textArea.text.isNotBlank() &&
            // Only submit when the session is unlocked
            chatSessionController.isUnlocked(chatSessionController.session)
        ) {
            val input = textArea.text.trim()
            // The field and stored input are cleared before onSubmit runs, so a reopened session
            // does not restore the sent text.
            textArea.text = ""
            updateInput(null)
            onSubmit(input, ignoredSkillsProvider())
        }
    }

    /**
     * Updates the input text and passes it to the session controller when it changed.
     *
     * @param input The new input text. This parameter can be null.
     *
     */
    fun updateInput(input: String?) {
        // Only real changes reach the session controller. Null and "" count as different values.
        if (input != lastInput) {
            lastInput = input
            chatSessionController.updateInput(input)
        }
    }

}
