/*
 * Extends IntelliJ UI DSL cells with chainable shortcuts for size, font, spacing, alignment,
 * border, colors, mouse clicks and change listeners. Most of them forward to the component through
 * applyToComponent or apply, then return the cell so calls can continue inside a row builder.
 */
package com.github.cyvotia.ui.dsl

import com.github.cyvotia.ui.Spacing
import com.github.cyvotia.ui.component.border
import com.github.cyvotia.ui.component.font
import com.github.cyvotia.ui.component.horizontalScrollBarAsNeeded
import com.github.cyvotia.ui.component.minimumSize
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.component.onTextChange
import com.github.cyvotia.ui.component.preferredSize
import com.github.cyvotia.ui.component.verticalScrollBarAsNeeded
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Cell

import java.awt.Color
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener

import javax.swing.JComponent
import javax.swing.border.Border

/**
 * Each default reads the component's current value, so passing only a width keeps the existing
 * minimum height.
 */
fun Cell<out JComponent>.minimumSize(
    width: Int = component.minimumSize.width,
    height: Int = component.minimumSize.height
): Cell<JComponent> =
    applyToComponent { minimumSize(width, height) }

/**
 * Uses the same defaulting as minimumSize: an omitted dimension keeps the component's current
 * preferred value.
 */
fun Cell<out JComponent>.preferredSize(
    width: Int = component.preferredSize.width,
    height: Int = component.preferredSize.height
): Cell<JComponent> =
    applyToComponent { preferredSize(width, height) }

fun Cell<out JComponent>.font(font: Font): Cell<JComponent> =
    applyToComponent { font(font) }

/**
 * The block configures a fresh Spacing, whose unscaled gaps replace the cell's gaps through
 * customize.
 */
fun Cell<out JComponent>.gaps(init: Spacing.() -> Unit): Cell<JComponent> =
    customize(Spacing().apply(init).toUnscaledGaps())

/**
 * Sets every side of the Spacing to zero before it is converted.
 */
fun Cell<out JComponent>.noGaps(): Cell<JComponent> =
    gaps { all(0) }

fun Cell<out JComponent>.horizontalAlignCenter(): Cell<JComponent> =
    align(AlignX.CENTER)

fun Cell<out JComponent>.horizontalAlignFill(): Cell<JComponent> =
    align(AlignX.FILL)

fun Cell<out JComponent>.horizontalAlignLeft(): Cell<JComponent> =
    align(AlignX.LEFT)

fun Cell<out JComponent>.horizontalAlignRight(): Cell<JComponent> =
    align(AlignX.RIGHT)

fun Cell<out JComponent>.verticalAlignFill(): Cell<JComponent> =
    align(AlignY.FILL)

fun Cell<out JComponent>.border(border: Border?): Cell<JComponent> =
    applyToComponent { border(border) }

fun Cell<out JComponent>.opaque(isOpaque: Boolean): Cell<JComponent> =
    applyToComponent { this.isOpaque = isOpaque }

fun Cell<out JComponent>.foreground(color: Color): Cell<JComponent> =
    applyToComponent { this.foreground = color }

fun Cell<out JComponent>.background(color: Color): Cell<JComponent> =
    applyToComponent { this.background = color }

/**
 * The foreground is always set, while a null background leaves the component's current background
 * untouched.
 */
fun Cell<out JComponent>.colored(foreground: JBColor, background: JBColor? = null): Cell<JComponent> = apply {
    component.foreground = foreground
    if (null != background) {
        component.background = background
    }
}

fun Cell<out JComponent>.addMouseListener(listener: MouseListener): Cell<JComponent> =
    applyToComponent { addMouseListener(listener) }

/**
 * Fires only for the primary mouse button, so null events and other buttons are ignored.
 */
fun Cell<out JComponent>.onLeftClick(onClick: () -> Unit): Cell<JComponent> =
    addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            if (null != e && e.button == MouseEvent.BUTTON1) {
                onClick()
            }
        }
    })

/**
 * Delegates to the checkbox extension of the same name and returns this same cell.
 */
fun Cell<out JBCheckBox>.onChange(onChange: (JBCheckBox) -> Unit): Cell<JBCheckBox> = apply {
    component.onChange(onChange)
}

fun Cell<out JBTextField>.onTextChange(onTextChange: JBTextField.() -> Unit): Cell<JBTextField> = apply {
    component.onTextChange(onTextChange)
}

/**
 * Read-only is expressed by disabling the checkbox, which also stops the user from toggling it.
 */
fun Cell<out JBCheckBox>.readOnly(isReadOnly: Boolean): Cell<JBCheckBox> = apply {
    component.isEnabled = !isReadOnly
}

/**
 * Both scroll bar helpers forward to the scroll pane extensions of the same name.
 */
fun Cell<out JBScrollPane>.horizontalScrollBarAsNeeded(): Cell<JBScrollPane> =
    applyToComponent { horizontalScrollBarAsNeeded() }

fun Cell<out JBScrollPane>.verticalScrollBarAsNeeded(): Cell<JBScrollPane> =
    applyToComponent { verticalScrollBarAsNeeded() }
