/*
 * Row for a single file: accept and discard apply the change through the view model's diff-mode
 * routing, then remove that file's item from the list.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.AbstractWorkingSetItemPanel
import com.intellij.openapi.vfs.VirtualFile

internal class ItemPanel(
    override val vm: CopilotAgentInputWorkingSetViewModel,
    file: VirtualFile
) : AbstractWorkingSetItemPanel(vm, file) {

    override fun acceptChanges() {
        vm.acceptChanges(file)
        vm.removeItem(file)
    }

    override fun discardChanges() {
        vm.discardChanges(file)
        vm.removeItem(file)
    }

    init {
        initializeUI()
    }
}
