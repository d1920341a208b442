/*
 * Starts a new edit conversation. If any working-set file has pending changes, it asks whether to
 * accept all, discard all or cancel, then applies that choice file by file through the view model.
 * It then deletes the current session and publishes a create request on the application message
 * bus.
 */
package com.github.cyvotia.agent.edit.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.agent.edit.session.listener.EditSessionCreateRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

import javax.swing.JLabel

/**
 * With a null controller, every change query below reports nothing and only the create request is
 * published.
 */
class NewEditConversationAction(
    private val editSessionController: EditSessionController?,
    private val alwaysEnable: Boolean = false
) : AnAction(
    CopilotBundle.get("copilot.edit.session.action.new.conversation"),
    CopilotBundle.get("copilot.edit.session.action.new.conversation.description"),
    CopilotIcons.NewThread
), DumbAware {

    private val vm get() = editSessionController?.workingSetViewModel
    /**
     * Falls back to an empty set, so counting and iterating need no null checks.
     */
    private val currentWorkingSet get() = editSessionController?.currentWorkingSet ?: emptySet()

    /**
     * The update reads Swing components, so it runs on the EDT.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        if (!hasPendingChanges()) {
            createNewSession(e)
            return
        }

        // Only changed files are counted. For example, 3 files in the set with 2 changed puts 2 in
        // the dialog message.
        val pendingFilesCount = currentWorkingSet.count { file ->
            vm?.hasChanges(file) == true
        }

        // Any other result, such as Cancel or closing the dialog, leaves both the changes and the
        // session untouched.
        when (showConfirmationDialog(e.project, pendingFilesCount)) {
            Messages.YES -> {
                acceptAllChanges()
                createNewSession(e)
            }
            Messages.NO -> {
                discardAllChanges()
                createNewSession(e)
            }
        }
    }

    /**
     * The action is shown when forced, when there is no controller, when the message panel holds
     * more than one component, or when the left toolbar component is not a JLabel with the
     * new-conversation title. A null left component also counts.
     */
    override fun update(e: AnActionEvent) {
        // Hidden while the session is still empty and already shows the "new conversation" title
        e.presentation.isEnabledAndVisible = alwaysEnable
                || editSessionController == null
                || editSessionController.component.editSessionComponent.messagePanel.componentCount > 1
                || editSessionController.component.editSessionComponent.toolBarComponent?.leftComponent.let {
            it !is JLabel || it.text != CopilotBundle.get("copilot.edit.session.action.new.conversation")
        }

        super.update(e)
    }

    private fun showConfirmationDialog(project: Project?, pendingFilesCount: Int): Int {
        return Messages.showYesNoCancelDialog(
            project,
            CopilotBundle.get("copilot.edit.session.action.new.conversation.confirmation.message", pendingFilesCount),
            CopilotBundle.get("copilot.edit.session.action.new.conversation"),
            CopilotBundle.get("copilot.edit.session.action.new.conversation.confirmation.accept"),
            CopilotBundle.get("copilot.edit.session.action.new.conversation.confirmation.discard"),
            CopilotBundle.get("copilot.edit.session.action.new.conversation.confirmation.cancel"),
            Messages.getQuestionIcon()
        )
    }

    /**
     * Only files that report changes are accepted, and the same holds for discarding below.
     */
    private fun acceptAllChanges() {
        vm?.let { viewModel ->
            currentWorkingSet.forEach { file ->
                if (viewModel.hasChanges(file)) {
                    viewModel.acceptChanges(file)
                }
            }
        }
    }

    private fun discardAllChanges() {
        vm?.let { viewModel ->
            currentWorkingSet.forEach { file ->
                if (viewModel.hasChanges(file)) {
                    viewModel.discardChanges(file)
                }
            }
        }
    }

    private fun createNewSession(e: AnActionEvent) {
        // The old session is deleted before the request goes out, so pending changes must already
        // be resolved.
        editSessionController?.deleteSession()
        ApplicationManager.getApplication().messageBus.syncPublisher(EditSessionCreateRequestListener.topic)
            .onEditSessionCreateRequest(e.project)
    }

    /**
     * Without a view model this is false, so the dialog is skipped.
     */
    private fun hasPendingChanges(): Boolean = vm?.let {
        currentWorkingSet.any { file -> it.hasChanges(file) }
    } ?: false
}
