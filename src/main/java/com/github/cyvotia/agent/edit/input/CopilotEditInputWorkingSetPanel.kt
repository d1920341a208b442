/*
 * Builds the edit input working set panel from a project or an edit session controller, wiring its
 * header, item list and bottom panels to one shared view model.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetPanel
import com.intellij.openapi.project.Project
import java.awt.BorderLayout

class CopilotEditInputWorkingSetPanel(project: Project) : AbstractCopilotWorkingSetPanel(project) {
    constructor(editSessionController: EditSessionController) : this(editSessionController.editSessionManager.project)

    override val workingSetViewModel = CopilotEditInputWorkingSetViewModel(project)
    override val headerPanel = HeaderPanel(workingSetViewModel)
    override val itemListPanel = ItemListPanel(workingSetViewModel)
    private val bottomPanel = BottomPanel(workingSetViewModel)

    /**
     * The override properties are declared above this block, so they are already set when
     * initializeUI runs. The bottom panel is added after that, at SOUTH.
     */
    init {
        initializeUI()
        add(bottomPanel, BorderLayout.SOUTH)
    }
}
