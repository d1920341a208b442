/*
 * Combo box listing chat modes: built-in modes first, then custom modes under a single separator,
 * then an optional action-link entry with its own separator. populateModel rebuilds the
 * ChatModeComboBoxModel from scratch, whose removeAllElements also drops the stored selection.
 * updateChatModes therefore saves the selected mode id before rebuilding and reselects it
 * afterwards. The preferred width follows the selected mode's name, not the widest entry.
 */
package com.github.cyvotia.agent.chatMode.component

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.ActionLink
import com.intellij.ui.util.width
import com.intellij.util.ui.UIUtil

import java.awt.Dimension

import javax.swing.plaf.basic.BasicArrowButton

class ChatModeComboBox(chatModes: List<ChatMode>, actionLink: ActionLink? = null) :
    ComboBox<ChatModeItem>() {
    init {
        isOpaque = false
        maximumRowCount = 30

        model = ChatModeComboBoxModel()
        renderer = ChatModeComboBoxRenderer()
        populateModel(chatModes, actionLink)
        // The width depends on the selected name, so layout is redone on every item change.
        addItemListener {
            revalidate()
            repaint()
        }

        setSwingPopup(false)
    }

    private fun populateModel(chatModes: List<ChatMode>, actionLink: ActionLink?) {
        // The cast holds because init installs this model before the first call.
        val comboBoxModel = model as ChatModeComboBoxModel
        comboBoxModel.removeAllElements()
        val builtInModes = chatModes.filter { it.isBuiltIn }
        val customModes = chatModes.filter { !it.isBuiltIn }

        if (builtInModes.isNotEmpty()) {
            builtInModes.forEach { mode ->
                comboBoxModel.addElement(ChatModeItem.Mode(mode, hasSeparatorAbove = false))
            }
        }

        if (customModes.isNotEmpty()) {
            // Only index 0 gets a separator, so custom modes get one divider, even when there are
            // no built-in modes above them.
            customModes.forEachIndexed { index, mode ->
                comboBoxModel.addElement(ChatModeItem.Mode(mode, hasSeparatorAbove = index == 0))
            }
        }

        if (actionLink != null) {
            comboBoxModel.addElement(ChatModeItem.Action(actionLink, hasSeparatorAbove = true))
        }
    }

    override fun getPreferredSize(): Dimension {
        // With nothing selected, or a non-mode item, the default Swing size is used.
        val selectedItem = selectedItem as? ChatModeItem.Mode ?: return super.getPreferredSize()
        val preferredSize = super.getPreferredSize()
        val fm = getFontMetrics(font)
        val textWidth = fm.stringWidth(selectedItem.mode.name)
        val referenceCharWidth = fm.charWidth('A')
        val arrowButton = UIUtil.findComponentOfType(this, BasicArrowButton::class.java)

        // add extra safety margin to avoid clipping
        val safetyMargin = 2 * referenceCharWidth
        // Example: insets 4, text 60, arrow 16 and an 'A' width of 8 give 4+60+16+16=96 px. The
        // height stays the default.
        val width = insets.width + textWidth + (arrowButton?.preferredSize?.width ?: 0) + safetyMargin
        return Dimension(width, preferredSize.height)
    }

    fun updateChatModes(chatModes: List<ChatMode>, actionLink: ActionLink? = null) {
        // Read the id before the rebuild, which clears the stored selection.
        val currentSelection = (selectedItem as? ChatModeItem.Mode)?.mode?.id
        populateModel(chatModes, actionLink)

        if (currentSelection != null) {
            for (i in 0 until model.size) {
                val item = model.getElementAt(i)
                if (item is ChatModeItem.Mode && item.mode.id == currentSelection) {
                    selectedIndex = i
                    break
                }
            }
        }
    }

    /**
     * Matches by id rather than identity. An unknown id leaves the selection unchanged.
     */
    fun setSelectedMode(mode: ChatMode) {
        for (i in 0 until model.size) {
            val item = model.getElementAt(i)
            if (item is ChatModeItem.Mode && item.mode.id == mode.id) {
                selectedIndex = i
                break
            }
        }
    }
}
