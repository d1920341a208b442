/*
 * Bundles the given actions into a popup group that appears as a single toolbar button with the
 * supplied icon and no dropdown arrow.
 */
package com.github.cyvotia.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionButton

import javax.swing.Icon

class PopupActionGroup(
    shortName: String,
    icon: Icon = AllIcons.Actions.MoreHorizontal,
    vararg actions: AnAction
) : DefaultActionGroup(shortName, true) {
    init {
        templatePresentation.icon = icon
        // Hides the small dropdown triangle the button would otherwise draw.
        templatePresentation.putClientProperty(ActionButton.HIDE_DROPDOWN_ICON, true)
        actions.forEach { add(it) }
    }

    override fun getActionUpdateThread() = ActionUpdateThread.EDT
}
