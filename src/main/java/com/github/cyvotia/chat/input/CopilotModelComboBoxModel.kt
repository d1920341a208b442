package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.input.byok.BYOKManageModelsDialog
import com.github.cyvotia.util.ApplicationUtil
import javax.swing.DefaultComboBoxModel
import javax.swing.SwingUtilities

/**
 * Model of the model picker. Header rows are never selected, and choosing "Manage models..."
 * opens the BYOK dialog instead of changing the selection.
 */
class CopilotModelComboBoxModel : DefaultComboBoxModel<CopilotModelItem>() {
    override fun setSelectedItem(anObject: Any?) {
        val item = anObject as? CopilotModelItem
        if (item != null && item.isSeparator) return
        if (item != null && item.isManageModels) {
            val project = ApplicationUtil.findCurrentProject() ?: return
            // Opened after the popup closes, so the dialog is not shown under the popup.
            SwingUtilities.invokeLater { BYOKManageModelsDialog(project).show() }
            return
        }
        super.setSelectedItem(anObject)
    }
}
