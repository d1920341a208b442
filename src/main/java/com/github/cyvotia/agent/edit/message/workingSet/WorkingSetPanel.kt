/*
 * Stacks one row per file edit reference in a transparent, borderless vertical GridBag panel. Each
 * row's component is built synchronously during construction, and adding it to the panel is then
 * queued onto the EDT. References of other kinds, and references whose component comes back null,
 * add no row.
 */
package com.github.cyvotia.agent.edit.message.workingSet

import com.github.cyvotia.platform.utils.runOnEdt
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

class WorkingSetPanel(
    private val project: Project,
    references: List<EditReference>,
) : JPanel(GridBagLayout()) {

    /**
     * A RELATIVE gridy places each added row below the previous one, stretched to full width with
     * a 4-pixel top gap.
     */
    private val gridBagConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = GridBagConstraints.RELATIVE
        fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
        insets = JBUI.insetsTop(4)
    }

    init {
        border = BorderFactory.createEmptyBorder()
        isOpaque = false
        references.forEach { reference ->
            when (reference) {
                is FileEditReference -> addFileReference(reference)
            }
        }
    }

    private fun addFileReference(reference: FileEditReference) =
        FileEditReferenceComponent(project, reference)?.let { component ->
            runOnEdt {
                add(component, gridBagConstraints)
            }
        }

}
