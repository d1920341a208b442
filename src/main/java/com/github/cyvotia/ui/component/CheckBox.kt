/*
 * Registers a callback run on both check and uncheck, and returns the checkbox for chaining.
 */
package com.github.cyvotia.ui.component

import com.intellij.ui.components.JBCheckBox
import java.awt.event.ItemEvent

fun JBCheckBox.onChange(onChange: (JBCheckBox) -> Unit): JBCheckBox {
    addItemListener { if (it.id == ItemEvent.ITEM_STATE_CHANGED) onChange(it.item as JBCheckBox) }
    return this
}
