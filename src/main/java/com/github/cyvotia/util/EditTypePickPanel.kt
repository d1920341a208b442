/*
 * Combo box listing the Edit and Agent labels that asks for confirmation before switching modes.
 * When a different label is picked, the selection is first put back to the current mode's label
 * and a yes/no dialog is shown. Only on Yes is the session hook called, currentType updated and
 * the new label reselected.
 */
package com.github.cyvotia.util

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.Messages
import java.awt.event.ItemEvent
import javax.swing.DefaultComboBoxModel

class EditTypePickPanel : ComboBox<String>() {

    // 当前编辑类型
    private var currentType: EditType = EditType.EDIT

    // 下拉框的数据模型
    private val comboBoxModel = DefaultComboBoxModel<String>()

    init {
        // 具体设置下拉框的样式
        this.isOpaque = false
        this.model = comboBoxModel

        // 添加选项
        comboBoxModel.addElement(EditType.EDIT.type)
        comboBoxModel.addElement(EditType.AGENT.type)

        // 添加监听器
        this.addItemListener { e ->
            if (e.stateChange == ItemEvent.SELECTED) {
                // Items are strings because the model holds EditType.type labels, not enum values.
                val selectedItem = e.item as String

                // 检查是否需要转换模式
                if (selectedItem == EditType.EDIT.type && currentType == EditType.EDIT ||
                    selectedItem == EditType.AGENT.type && currentType == EditType.AGENT
                ) {
                    // 如果模式没有发生变化，不做任何操作
                    return@addItemListener
                }

                val oldText = currentType.type
                // Reverting before the dialog leaves the old label showing on Cancel. The SELECTED
                // event this fires matches currentType, so it returns early.
                comboBoxModel.selectedItem = oldText  // 临时恢复为旧值

                // 弹出确认对话框
                val result = Messages.showYesNoDialog(
                    "Changing the edit model will start a new session. Are you sure you want to proceed?",
                    "Start New Session?",
                    "Yes",
                    "Cancel",
                    Messages.getQuestionIcon()
                )

                // Any answer other than Yes keeps the old mode and label.
                if (result == Messages.YES) {
                    // 点击"是"，转换模式
                    when (selectedItem) {
                        EditType.EDIT.type -> {
                            createNewEditSession()
                            // currentType changes before the label is reselected, so the SELECTED
                            // event from reselection hits the early return instead of prompting
                            // again.
                            currentType = EditType.EDIT
                            comboBoxModel.selectedItem = EditType.EDIT.type
                        }

                        EditType.AGENT.type -> {
                            createNewAgentSession()
                            currentType = EditType.AGENT
                            comboBoxModel.selectedItem = EditType.AGENT.type
                        }
                    }
                    // 通知UI更新
                    revalidate()
                    repaint()
                }
            }
        }
    }

    private fun createNewEditSession() {
    }

    private fun createNewAgentSession() {
    }
}
