/*
 * Handles the add-context action: with a project present, it opens a ContextPopup anchored to the
 * supplied component and passes each selected file to the reference listener for agent and chat
 * UIs.
 */
package com.github.cyvotia.context

import com.github.cyvotia.UiKindType
import com.github.cyvotia.agent.references.AgentReferenceAdditionListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon
import javax.swing.JComponent

class ContextAddAction(
    private val getCurrentContextFiles: () -> Set<String>,
    private val above: JComponent,
    private val uiKindType: UiKindType,
    icon: Icon,
) : AnAction("", "Add context…", icon) {
    override fun getActionUpdateThread() = ActionUpdateThread.EDT
    override fun actionPerformed(e: AnActionEvent) {
        // Without a project in the event, the action does nothing.
        val project = e.project ?: return
        val popup = ContextPopup(
            project,
            { item ->
                if (item is VirtualFile) {
                    when (uiKindType) {
                        UiKindType.AGENT, UiKindType.CHAT -> {
                            AgentReferenceAdditionListener.onReferenceAddition(project, item)
                        }
                        UiKindType.EDITS -> TODO()
                    }
                }
            },
            getCurrentContextFiles
        )
        // The popup also receives the current context files through the supplier passed in at
        // construction.
        popup.show(above)
    }
}
