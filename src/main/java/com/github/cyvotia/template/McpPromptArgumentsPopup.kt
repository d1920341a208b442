/*
 * Shows an argument form in a popup and returns the entered values. show() builds one row per map
 * entry, in the map's iteration order, and records each combo box in fields. submit() later reads
 * those same boxes back. The popup reference is kept so that both buttons can close it. Nothing is
 * collected unless the Submit button passes its required-argument check.
 */
package com.github.cyvotia.template

import com.github.cyvotia.mcp.McpPromptArgument
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.github.cyvotia.ui.popup.showAbove
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Asks for the arguments of an MCP prompt above the input: one editable combo box per argument,
 * pre-filled with the server's completion suggestions. Submit passes the values by argument name;
 * empty optional arguments are left out.
 */
class McpPromptArgumentsPopup(
    private val parentComponent: JComponent,
    private val argumentsWithSuggestions: Map<McpPromptArgument, List<String>>,
    private val onSubmit: (Map<String, String>) -> Unit,
) {
    /**
     * Stays null until show() runs; the Cancel button and submit() use safe calls on it.
     */
    private var popup: JBPopup? = null
    /**
     * Insertion-ordered, so reading it back follows the row order. Its first value becomes the
     * popup's initially focused component.
     */
    private val fields = linkedMapOf<McpPromptArgument, ComboBox<String>>()

    fun show() {
        val content = JPanel(BorderLayout()).apply { border = JBUI.Borders.empty(8) }
        val form = JPanel(GridBagLayout())
        val constraints = GridBagConstraints().apply {
            insets = JBUI.insets(2)
            anchor = GridBagConstraints.WEST
        }
        // The shared constraints object is mutated for every cell. Each row therefore sets every
        // property it relies on: the label sits in column 0 at natural width, and the box sits in
        // column 1 and takes all extra width (weightx 1.0). Three arguments fill rows 0, 1 and 2.
        argumentsWithSuggestions.entries.forEachIndexed { row, (argument, suggestions) ->
            val required = argument.required == true
            constraints.gridy = row
            constraints.gridx = 0
            constraints.fill = GridBagConstraints.NONE
            constraints.weightx = 0.0
            // Only required == true counts as required, so a null flag marks the argument as
            // optional.
            form.add(JLabel(argument.name + if (required) " *" else "").apply {
                toolTipText = argument.description
            }, constraints)
            val field = ComboBox(suggestions.toTypedArray()).apply {
                isEditable = true
                // The box is editable, so the user may type a value that is not among the
                // suggestions. With no suggestions it starts empty.
                selectedItem = suggestions.firstOrNull() ?: ""
                toolTipText = argument.description
            }
            fields[argument] = field
            constraints.gridx = 1
            constraints.fill = GridBagConstraints.HORIZONTAL
            constraints.weightx = 1.0
            form.add(field, constraints)
        }
        content.add(form, BorderLayout.CENTER)

        val submit = JButton("Submit").apply { addActionListener { submit() } }
        val cancel = JButton("Cancel").apply { addActionListener { popup?.cancel() } }
        content.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(cancel)
            add(submit)
        }, BorderLayout.SOUTH)

        // With an empty argument map the preferred focus is null, and the popup shows only the
        // buttons.
        popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(content, fields.values.firstOrNull())
            .setRequestFocus(true)
            .setFocusable(true)
            .setCancelOnClickOutside(true)
            .setTitle("MCP Prompt Arguments")
            .createPopup()
        popup?.showAbove(parentComponent)
    }

    private fun submit() {
        // The editor item is read first so that typed text counts even when it was never committed
        // as the selection. Values are trimmed, and null becomes "". Example: an optional argument
        // holding "  " is dropped, while a required one is kept as "" and then blocked by the
        // check below.
        val values = fields.mapNotNull { (argument, field) ->
            val value = (field.editor.item ?: field.selectedItem)?.toString()?.trim().orEmpty()
            if (value.isEmpty() && argument.required != true) null else argument.name to value
        }.toMap()
        // A required argument left empty keeps the popup open.
        if (fields.any { (argument, _) -> argument.required == true && values[argument.name].isNullOrEmpty() }) return
        // The popup closes before the callback runs, so onSubmit never runs while the form is
        // still showing.
        popup?.cancel()
        onSubmit(values)
    }
}
