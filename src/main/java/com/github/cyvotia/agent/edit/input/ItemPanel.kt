/*
 * Shows one working-set row for a file; accept and discard delegate to the edit view model for
 * that file, and init builds the UI after vm is assigned.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.ui.AbstractWorkingSetItemPanel
import com.intellij.openapi.vfs.VirtualFile

class ItemPanel(
    vm: CopilotEditInputWorkingSetViewModel,
    file: VirtualFile,
) : AbstractWorkingSetItemPanel(vm, file) {
    override val vm = vm

    override fun acceptChanges() = vm.acceptChanges(file)
    override fun discardChanges() = vm.discardChanges(file)

    init {
        initializeUI()
    }
}
