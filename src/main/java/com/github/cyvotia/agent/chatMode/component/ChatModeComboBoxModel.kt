package com.github.cyvotia.agent.chatMode.component

import javax.swing.DefaultComboBoxModel

/**
 * Model for chat mode combo box that intercepts action link item selection.
 * When an action item is selected, the associated action is invoked instead of changing selection.
 */
class ChatModeComboBoxModel : DefaultComboBoxModel<ChatModeItem>() {

    /**
     * Holds the last mode chosen; while one is set, it takes priority over the superclass's
     * selection when read.
     */
    private var selectedNonSeparatorItem: ChatModeItem? = null

    @Suppress("OVERRIDE_DEPRECATION")
    override fun setSelectedItem(anItem: Any?) {
        if (anItem is ChatModeItem) {
            when (anItem) {
                is ChatModeItem.Action -> {
                    // An action item never becomes the selection: clicking runs its link and the
                    // previous mode stays selected.
                    anItem.actionLink.doClick()
                }

                is ChatModeItem.Mode -> {
                    selectedNonSeparatorItem = anItem
                    super.setSelectedItem(anItem)
                }
            }
        } else {
            // Null or foreign values reach the superclass and clear the stored mode.
            selectedNonSeparatorItem = null
            super.setSelectedItem(anItem)
        }
    }

    override fun removeAllElements() {
        selectedNonSeparatorItem = null
        super.removeAllElements()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getSelectedItem(): Any? {
        return selectedNonSeparatorItem ?: super.getSelectedItem()
    }
}
