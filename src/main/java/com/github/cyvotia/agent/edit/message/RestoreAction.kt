/*
 * Restores a message's checkpoint once the user confirms a dialog. Each FileEditReference in the
 * message's working set that carries original content has that content written back into its file.
 * The session controller is then rewound to this message component, and the message text is put
 * back into the input area. The action is shown and enabled only while the message reports
 * restorable files.
 */
package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.agent.edit.message.workingSet.FileEditReference
import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.platform.utils.FileUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFileManager

class RestoreAction(private val editMessage: EditMessage, private val messageComponent: EditMessageComponent) :
    AnAction("Restore to Checkpoint", "Restore files to checkpoint content", AllIcons.Actions.Undo) {
    
    override fun getActionUpdateThread() = ActionUpdateThread.EDT
    
    override fun actionPerformed(e: AnActionEvent) {
        val project = messageComponent.project
        
        // Show confirmation dialog
        val result = Messages.showDialog(
            project,
            "This will restore all files to their checkpoint state. Do you still want to proceed?",
            "Restore to Checkpoint?",
            arrayOf("Restore", "Cancel"),
            0,
            Messages.getQuestionIcon()
        )
        
        // Index 0 is the "Restore" button, so any other result leaves files and session untouched.
        if (result != 0) return // User cancelled
        
        // Restore file contents
        editMessage.workingSet.filterIsInstance<FileEditReference>().forEach { fileEdit ->
            fileEdit.originalContent?.let { originalContent ->
                val file = VirtualFileManager.getInstance().findFileByUrl(fileEdit.uri)
                if (file != null) {
                    FileUtil.updateDocumentContent(messageComponent.project, file, originalContent)
                }
            }
        }
        
        // Restore the session to this message
        val sessionController = messageComponent.conversationService.sessionController as? EditSessionController
        sessionController?.restoreToMessage(messageComponent)
        
        // Update text input with the restored message content
        val textArea = sessionController?.component?.editSessionComponent?.inputPanel?.textInputArea
        val inputController = textArea?.editInputController
        val messageContent = editMessage.content.toStringContent()
        
        // Both must be present; the input controller gets the content before the text area's own
        // text is set and focused.
        if (inputController != null && textArea != null) {
            inputController.updateInput(messageContent)
            
            textArea.apply {
                text = messageContent
                requestFocusInWindow()
            }
        }
    }
    
    override fun update(e: AnActionEvent) {
        // The action is hidden, not just disabled, when there is nothing to restore.
        e.presentation.isEnabledAndVisible = editMessage.hasRestorableFiles()
        super.update(e)
    }
}
