/*
 * Extension functions on the IntelliJ UI DSL Row that add a component cell and then run a
 * caller-supplied init block on it, returning that cell so calls can be chained. The
 * property-bound variants read a KMutableProperty0 once when the cell is built to seed the
 * component. They then write the component's value back on each change, so updates flow from UI to
 * property but not the reverse. A few helpers also restyle their component: a slimmer combo box
 * border, line borders on color panel text fields, and non-opaque buttons.
 */
package com.github.cyvotia.ui.dsl

import com.github.cyvotia.ui.BorderFactory
import com.github.cyvotia.ui.component.LabelButton
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxBorder
import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxUI
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.ColorPanel
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.ui.components.fields.IntegerField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import java.awt.Component
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JTextField
import kotlin.reflect.KMutableProperty0

/**
 * Overload of the DSL's own cell(component) that runs init on the created cell before returning
 * it.
 */
fun <T : JComponent> Row.cell(
    component: T,
    init: Cell<T>.() -> Unit
): Cell<T> = cell(component).apply { init() }

fun Row.html(
    text: String,
    init: Cell<JEditorPane>.() -> Unit
) = text(text).apply { init() }

fun Row.icon(
    icon: Icon,
    init: Cell<JComponent>.() -> Unit
) = (icon(icon)).apply { init() }

fun Row.label(
    text: String,
    init: Cell<JComponent>.() -> Unit
) = (label(text)).apply { init() }

fun Row.description(
    comment: String,
    init: Cell<JComponent>.() -> Unit
) = comment(comment).apply { init() }

/**
 * Each click opens the given url through BrowserUtil; init defaults to doing nothing.
 */
fun Row.link(
    text: String,
    url: String,
    init: Cell<JComponent>.() -> Unit = {}
): Cell<ActionLink> = link(text) {
    BrowserUtil.browse(url)
}.apply { init() }

/**
 * Same link cell, but the click runs the caller's action instead of opening a browser.
 */
fun Row.link(
    text: String,
    action: () -> Unit,
    init: Cell<JComponent>.() -> Unit = {}
): Cell<ActionLink> = link(text) { action() }.apply { init() }

fun Row.extendableTextField(
    text: String,
    columns: Int = 20,
    init: Cell<ExtendableTextField>.() -> Unit = {}
): Cell<ExtendableTextField> = cell(ExtendableTextField(text, columns)).apply { init() }

/**
 * The property is read only here at build time, so later changes to it are not shown in the field.
 */
fun Row.passwordField(
    prop: KMutableProperty0<String>,
    init: Cell<JBPasswordField>.() -> Unit = {}
) = passwordField().applyToComponent {
    text = prop.get()
}.onChanged {
    // The password char array is turned into a new String on every change before being stored.
    prop.set(String(it.password))
}.apply { init() }

fun Row.integerField(
    min: Int,
    max: Int,
    prop: KMutableProperty0<Int>,
    init: Cell<IntegerField>.() -> Unit = {}
): Cell<IntegerField> = cell(IntegerField(null, min, max)).applyToComponent {
    value = prop.get()
}.onChanged {
    prop.set(it.value)
}.apply { init() }

fun Row.textField(
    prop: KMutableProperty0<String>,
    init: Cell<JBTextField>.() -> Unit = {}
): Cell<JBTextField> = textField().applyToComponent {
    text = prop.get()
}.onTextChange {
    prop.set(text)
}.apply { init() }

fun Row.textField(
    label: String,
    prop: KMutableProperty0<String>,
    init: Cell<JBTextField>.() -> Unit = {}
): Cell<JBTextField> = textField().label(label).applyToComponent {
    text = prop.get()
}.onTextChange {
    prop.set(text)
}.apply { init() }

fun Row.titledSeparator(
    text: String,
    init: Cell<TitledSeparator>.() -> Unit = {},
): Cell<TitledSeparator> = cell(TitledSeparator(text)) {
    // Stretches the separator across the row's width.
    horizontalAlignFill()
}.apply { init() }

fun Row.checkBox(
    text: String,
    prop: KMutableProperty0<Boolean>,
    init: Cell<JBCheckBox>.() -> Unit = {}
): Cell<JBCheckBox> = checkBox(text).applyToComponent {
    isSelected = prop.get()
}.onChange {
    prop.set(it.isSelected)
}.apply { init() }

fun Row.colorPicker(
    init: Cell<ColorPanel>.() -> Unit = {}
): Cell<ColorPanel> = cell(ColorPanel()).apply {
    applyToComponent {
        // Only the ColorPanel's direct JTextField children get the line border; other children
        // keep their look.
        components.filterIsInstance<JTextField>().forEach {
            it.border = BorderFactory.createLineBorder()
        }
    }
}.apply(init)

fun <T> Row.dropdown(
    items: Collection<T>,
    init: Cell<ComboBox<T>>.() -> Unit = {}
): Cell<ComboBox<T>> = comboBox(items).apply {
    applyToComponent {
        // Darcula combo box with a slimmer border
        setUI(object : DarculaComboBoxUI() {
            override fun installDefaults() {
                super.installDefaults()
                // The border is swapped after super.installDefaults, so it replaces the default
                // Darcula border. The insets are 0 on top and bottom and 5 on each side.
                comboBox.border = object : DarculaComboBoxBorder() {
                    override fun getBorderInsets(c: Component): JBInsets {
                        return JBUI.insets(0, 5)
                    }
                }
            }
        })
    }
    // Removes the cell's gaps around the combo box.
    noGaps()
}.apply { init() }

fun Row.button(
    text: String,
    onClick: JButton.() -> Unit,
    init: Cell<JButton>.() -> Unit = {}
): Cell<JButton> = cell(JButton(text).apply<JButton> {
    // The button does not fill its own background.
    isOpaque = false
    addActionListener {
        // onClick runs with the button as receiver on every action event.
        this.onClick()
    }
}).apply { init() }

fun Row.labelButton(
    text: String,
    init: Cell<LabelButton>.() -> Unit = {}
): Cell<LabelButton> = cell(LabelButton(text)).apply { init() }
