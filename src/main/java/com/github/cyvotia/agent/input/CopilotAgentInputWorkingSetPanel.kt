/*
 * Builds the agent input working-set panel from one view model shared by a header and an item
 * list, then lays them out.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetPanel
import com.intellij.openapi.project.Project

class CopilotAgentInputWorkingSetPanel(
    project: Project
) : AbstractCopilotWorkingSetPanel(project) {

    override val workingSetViewModel: CopilotAgentInputWorkingSetViewModel =
        CopilotAgentInputWorkingSetViewModel(project)

    override val headerPanel: HeaderPanel = HeaderPanel(
        workingSetViewModel
    )

    override val itemListPanel: ItemListPanel = ItemListPanel(
        workingSetViewModel
    )

    /**
     * Runs here rather than in the superclass constructor, because the overridden properties above
     * are only set once subclass initializers run.
     */
    init {
        initializeUI()
    }
}
