/*
 * A toggle action that keeps its own selected flag and passes state changes on to registered
 * listeners. When the platform flips it through setSelected(e, state), true runs the selected
 * listeners with the event and then onSelected, while false runs the deselected listeners with the
 * action itself. The one-argument setSelected only changes the flag.
 */
package com.github.cyvotia.platform.action

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import javax.swing.Icon

abstract class MutuallyExclusiveToggleAction(
    text: String?,
    description: String?,
    icon: Icon?,
    val log: Logger = GitHubLogger(MutuallyExclusiveToggleAction::class.java)
) : ToggleAction(text, description, icon) {
    private val selectedListeners = mutableListOf<(AnActionEvent) -> Unit>()
    private val deselectedListeners = mutableListOf<(MutuallyExclusiveToggleAction) -> Unit>()
    private var selected = false

    abstract fun onSelected()

    override fun isSelected(e: AnActionEvent): Boolean {
        return isSelected()
    }

    fun isSelected(): Boolean {
        return selected
    }

    /**
     * Changes only the flag: no listeners run and onSelected is not called.
     */
    fun setSelected(state: Boolean) {
        selected = state
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
        selected = state
        // Listeners run in registration order, and all of them run before onSelected.
        if (state) {
            notifySelectedListeners(e)
            onSelected()
        } else {
            notifyDeselectedListeners()
        }
    }

    fun addSelectedListener(listener: (AnActionEvent) -> Unit) {
        selectedListeners.add(listener)
    }

    private fun notifySelectedListeners(e: AnActionEvent) {
        selectedListeners.forEach {
            it(e)
        }
    }

    fun addDeselectedListener(listener: (MutuallyExclusiveToggleAction) -> Unit) {
        deselectedListeners.add(listener)
    }

    private fun notifyDeselectedListeners() {
        deselectedListeners.forEach {
            it(this)
        }
    }
}
