/*
 * Fires the callback only for SELECTED item events, ignoring deselection, and returns the box.
 */
package com.github.cyvotia.ui.component

import com.intellij.openapi.ui.ComboBox
import java.awt.event.ItemEvent

fun <T> ComboBox<T>.onChange(onChange: (ComboBox<T>) -> Unit): ComboBox<T> {
    addItemListener { if (it.stateChange == ItemEvent.SELECTED) onChange(this) }
    return this
}
