/*
 * Combo box for picking a model from a list that mixes selectable items with separator rows. Its
 * preferred width follows the text of the selected item plus the arrow button, capped by
 * setMaxWidth if one was set. Separators are kept from being chosen in three ways: clicks on them
 * are consumed, the popup will not close while the pointer is over one, and the up and down keys
 * skip past them.
 */
package com.github.cyvotia.chat.input

import com.intellij.openapi.ui.ComboBox
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

open class ModelPickComboBox : ComboBox<CopilotModelItem>() {
    /**
     * A value of -1 means no cap. setMaxWidth accepts only positive values, so once a cap is set
     * it cannot be cleared.
     */
    private var maxWidth: Int = -1

    init {
        isOpaque = false
        maximumRowCount = 30
        model = CopilotModelComboBoxModel()
        renderer = CopilotModelListCellRenderer()
        addPopupMouseListener()
        addKeyboardNavigation()
        maxWidth = -1
    }

    fun setMaxWidth(maxWidth: Int) {
        require(maxWidth > 0) { "Max width must be greater than 0" }

        this.maxWidth = maxWidth
    }

    override fun getPreferredSize(): Dimension {
        val height = super.getPreferredSize().height

        val selectedItem = selectedItem
        // Example: text 100 px wide gives 100 plus 18 scaled px of padding. With no selection, the
        // current width is reused.
        val selectedItemWidth = if (selectedItem != null) {
            getFontMetrics(font).stringWidth(selectedItem.toString()) + JBUI.scale(18)
        } else {
            width
        }

        // Child 0 is taken to be the arrow button.
        val arrowButton = getComponent(0)
        val arrowButtonWidth = arrowButton.preferredSize.width

        val calculatedWidth = selectedItemWidth + arrowButtonWidth

        // Example: 118 for the text plus a 20 px arrow gives 138, which is reduced to 120 if the
        // cap is 120.
        val finalWidth = if (maxWidth > 0) {
            minOf(calculatedWidth, maxWidth)
        } else {
            calculatedWidth
        }

        return Dimension(finalWidth, height)
    }

    override fun setPopupVisible(v: Boolean) {
        // A close request is ignored while the pointer is over a separator, so clicking one leaves
        // the popup open.
        if (!v && isMouseOverSeparator()) {
            return
        }

        super.setPopupVisible(v)
    }

    private fun isMouseOverSeparator(): Boolean {
        val popup = getPopup() ?: return false
        val list = popup.list ?: return false
        val mousePosition = list.mousePosition ?: return false

        val index = list.locationToIndex(mousePosition)
        // locationToIndex returns -1 when the point hits no row.
        if (index < 0 || index >= model.size) {
            return false
        }

        val item = model.getElementAt(index)
        return item.isSeparator
    }

    private fun addPopupMouseListener() {
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                val comboPopup = this@ModelPickComboBox.popup
                if (comboPopup != null && comboPopup.isVisible) {
                    val list = comboPopup.list ?: return
                    val point = e.point

                    val index = list.locationToIndex(point)
                    if (index >= 0 && index < this@ModelPickComboBox.model.size) {
                        val item = this@ModelPickComboBox.model.getElementAt(index)
                        if (item.isSeparator) {
                            e.consume()
                        }
                    }
                }
            }
        })
    }

    private fun addKeyboardNavigation() {
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                val popup = this@ModelPickComboBox.popup
                // If the popup exists but is hidden, keys are left to default handling. A null
                // popup still gets the handling below.
                if (popup != null && !popup.isVisible) {
                    return
                }

                when (e.keyCode) {
                    KeyEvent.VK_UP -> {
                        e.consume()
                        selectNonSeparatorItemByStep(-1)
                    }

                    KeyEvent.VK_DOWN -> {
                        e.consume()
                        selectNonSeparatorItemByStep(1)
                    }
                }
            }
        })
    }

    private fun selectNonSeparatorItemByStep(step: Int) {
        val itemCount = model.size
        if (itemCount <= 0) {
            return
        }

        val currentIndex = this.selectedIndex
        // Example: with items [A, sep, B] and A selected, step 1 skips the separator at index 1
        // and selects B. If the scan runs off either end, the selection stays as it was.
        var nextIndex = currentIndex + step
        if (nextIndex < 0 || nextIndex >= itemCount) {
            return
        }
        while (model.getElementAt(nextIndex).isSeparator) {
            nextIndex += step
            if (nextIndex < 0 || nextIndex >= itemCount) {
                return
            }
        }
        if (nextIndex == currentIndex || model.getElementAt(nextIndex).isSeparator) {
            return
        }
        this.selectedIndex = nextIndex
    }
}
