/*
 * Inspection-widget action that is visible only while the file's URI is content-excluded, and then
 * shows the blocked Copilot icon. Clicking it shows the blocked reason in a popup just below the
 * clicked component.
 */
package com.github.cyvotia.status

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu

public class InspectionWidgetContentExclusionAction(
	private val fileUri: String,
	private val contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService(),
) : AnAction() {

	override fun update(event: AnActionEvent) {
		if (contentExclusionsStatusService.isExcluded(fileUri)) {
			event.presentation.setVisible(true)
			event.presentation.setIcon(CopilotIcons.CopilotBlocked)
		} else {
			event.presentation.setVisible(false)
		}
	}

	override fun actionPerformed(event: AnActionEvent) {
		// Nothing is shown without a source input event, a component to anchor the popup to, or a
		// non-empty reason.
		val evt = event.inputEvent ?: return
		val component = evt.component ?: return
		val text = contentExclusionsStatusService.blockedReason(fileUri)

		if (text.isNullOrEmpty()) return

		val popupMenu = JPopupMenu()
		val panel = JPanel()
		val label = JLabel(text)
		panel.add(label)
		popupMenu.add(panel)
		popupMenu.show(component, 0, component.height)
	}

	/**
	 * Makes update run on the UI thread.
	 */
	override fun getActionUpdateThread() = ActionUpdateThread.EDT

}
