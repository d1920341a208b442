/*
 * Toolbar button for an action, enabled only while the container's side-by-side diff viewer holds
 * at least one change after its latest rediff.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.message.codeblock.diff.DiffPanelContainer
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.base.DiffViewerListener
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton

internal class ApplyAllDiffsActionButton(
    diffComponent: DiffPanelContainer,
    action: AnAction,
) : ActionButton(action, action.templatePresentation.clone(), "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE) {
    init {
        isEnabled = false

        // Throws ClassCastException here if the viewer is not a SimpleDiffViewer.
        val sideBySideDiffViewer = diffComponent.sideBySideDiffViewer as SimpleDiffViewer

        sideBySideDiffViewer.addListener(
            object : DiffViewerListener() {
                override fun onAfterRediff() {
                    // Re-evaluated after every rediff, so an empty change list disables the button
                    // again.
                    isEnabled = (diffComponent.sideBySideDiffViewer as SimpleDiffViewer).diffChanges.isNotEmpty()
                }
            },
        )
    }
}
