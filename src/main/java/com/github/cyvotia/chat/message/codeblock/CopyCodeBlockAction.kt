/*
 * Copies a chat code block, or the current selection in it, to the clipboard and reports the copy
 * to the conversation service. It queues the copied text in CopyPasteService before anything else,
 * so that a later paste of the same text can be matched and reported by the paste post processor.
 * Nothing at all happens without a conversation service. Blank text is still queued, but it is
 * neither copied nor reported.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopySource
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.utils.copyToClipBoard
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.keymap.KeymapManager
import java.awt.event.KeyEvent
import javax.swing.KeyStroke
import javax.swing.Timer

class CopyCodeBlockAction(
    private val codeBlockIndex: Int,
    private val chatMessage: ChatMessage,
    val codeBlock: CodeBlock,
    private val conversationService: ConversationService?,
    private val log: Logger = GitHubLogger(CopyCodeBlockAction::class.java)
) :
    AnAction(
        CopilotBundle.get("copilot.chat.message.code.block.copy.action.title"),
        CopilotBundle.get("copilot.chat.message.code.block.copy.action.description"),
        CopilotIcons.Copy
    ) {

    init {
        // The shortcut is fixed at construction: Cmd+C if the active keymap name contains "Mac"
        // in any letter case, otherwise Ctrl+C.
        val keyStroke =
            if (KeymapManager.getInstance().activeKeymap.name.contains("Mac", ignoreCase = true))
                KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK)
            else KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK)
        shortcutSet = CustomShortcutSet(keyStroke)
    }

    /**
     * Update checks for this action run on the event dispatch thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        if (this.conversationService == null) {
            log.debug("Conversation service is null")
            return
        }

        // A missing editor or selection model counts as no selection, so the whole block is
        // copied.
        val hasSelection =
            codeBlock.editorTextField.editor?.selectionModel?.hasSelection() == true
        val codeBlockContents =
            if (hasSelection) {
                (codeBlock.editorTextField.editor?.selectionModel?.selectedText
                    ?: codeBlock.editorTextField.text)
            } else {
                codeBlock.editorTextField.text
            }

        // Queued before the blank check, so whitespace-only text still replaces the previous copy
        // context. The total is the whole block's length, so selecting 5 of 50 characters queues
        // content of length 5 with a total of 50.
        CopyPasteService.queueCopyContext(
            TextBlockContext(
                codeBlockContents,
                this.conversationService,
                this.chatMessage,
                this.codeBlockIndex,
                codeBlock.editorTextField.text.length
            )
        )

        if (codeBlockContents.isNotBlank()) {
            // Copy to clipboard
            copyToClipBoard(codeBlockContents)

            // Show a notification unless invoked from an editor inlay
            if (e.place != "EditorInlay") {
                val notification =
                    CopilotNotifications.createFullContentNotification(
                        CopilotBundle.get("copilot.chat.message.code.block.copy.title"),
                        CopilotBundle.get("copilot.chat.message.code.block.copy.message"),
                        NotificationType.INFORMATION,
                        true
                    )
                notification.notify(e.project)

                // Auto-expire after 3 seconds
                Timer(3000) { notification.expire() }.apply {
                    isRepeats = false
                    start()
                }
            }

            try {
                // This return skips only the report, because the clipboard copy and the
                // notification have already happened by this point.
                if(chatMessage.turnId == null) { return }
                // Copied uses the copied length and total the whole block length, as the keyboard
                // path does.
                this.conversationService.copyCodeBlock(
                    CopyCodeBlockCommand(
                        conversationService.sessionController.session.source.rpcValue,
                        this.chatMessage.turnId!!,
                        codeBlockIndex,
                        CopySource.TOOLBAR.rpcValue,
                        codeBlockContents.length,
                        codeBlock.editorTextField.text.length,
                        codeBlockContents
                    )
                )
            } catch (e: Exception) {
                // A failed report is logged, and the clipboard copy still stands.
                log.warn("Failed to copy code block", e)
            }
        }
    }
}
