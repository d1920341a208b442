/*
 * Builds a dialog form from a dynamic OAuth request: an optional bold header, then detail text,
 * then one labelled text field per input with optional help text under it. Each field is stored
 * under its input's value. Validation reads that map to reject blank required fields, and
 * getInputValues reads it to return the entered text.
 */
package com.github.cyvotia.mcp.agent.lsp

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.Dimension
import java.awt.Font

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea

class DynamicOAuthDialog(private val request: DynamicOAuthRequest) : DialogWrapper(true) {

    /**
     * Insertion order follows request.inputs, so the first entry is the field that gets initial
     * focus. A duplicate input value replaces the earlier field, which then is neither validated
     * nor returned.
     */
    private val inputFields = mutableMapOf<String, JBTextField>()

    init {
        title = request.title
        // Runs only after the title is set and inputFields exists, because it calls
        // createCenterPanel, which fills that map.
        init()
    }

    override fun createCenterPanel(): JComponent {
        val builder = FormBuilder.createFormBuilder()
            .setFormLeftIndent(0)

        // Header (if present) - displayed as a prominent label
        request.header?.let { header ->
            if (header.isNotBlank()) {
                // A read-only, word-wrapping text area serves as a multi-line label, and the null
                // background and border make it blend into the panel.
                val headerLabel = JTextArea(request.header).apply {
                    isEditable = false
                    lineWrap = true
                    wrapStyleWord = true
                    background = null
                    border = null
                    font = UIUtil.getLabelFont().deriveFont(Font.BOLD, 16f)
                    foreground = UIUtil.getLabelForeground()
                }
                // Adds 10 scaled pixels of space above the header.
                builder.addComponent(headerLabel, JBUI.scale(10))
            }
        }

        // Detail text (if present)
        if (request.detail.isNotBlank()) {
            val detailLabel = JTextArea(request.detail).apply {
                isEditable = false
                lineWrap = true
                wrapStyleWord = true
                background = null
                border = JBUI.Borders.emptyBottom(10)
                font = UIUtil.getLabelFont().deriveFont(13f)
                foreground = UIUtil.getLabelForeground()
            }
            builder.addComponent(detailLabel)
        }

        // Add input fields
        request.inputs.forEach { input ->
            val textField = JBTextField().apply {
                // The placeholder appears as hint text only while the field is empty.
                emptyText.text = input.placeholder
            }
            inputFields[input.value] = textField

            // Required inputs get a trailing asterisk, so the title "Client ID" becomes "Client ID
            // *".
            val label = if (input.required) "${input.title} *" else input.title
            builder.addLabeledComponent(label, textField)

            // Add description as help text if present
            if (input.description.isNotBlank()) {
                val description = JTextArea(input.description).apply {
                    isEditable = false
                    lineWrap = true
                    wrapStyleWord = true
                    background = null
                    border = JBUI.Borders.emptyLeft(5)
                    // Here font.size is the text area's own default font size, read before it is
                    // replaced. With a default of 13, the help text is 12 pt.
                    font = UIUtil.getLabelFont().deriveFont(font.size - 1f)
                    // Uses the theme's info foreground colour if the theme defines it, and
                    // otherwise a fixed gray pair for light and dark themes.
                    foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                }
                // Puts the help text in the field column, 5 scaled pixels below its text field.
                builder.addComponentToRightColumn(description, JBUI.scale(5))
            }
        }

        // An empty filler takes up the remaining height, so the rows stay packed at the top.
        val panel = builder.addComponentFillVertically(JPanel(), 0).panel
        panel.border = JBUI.Borders.empty(10)

        // Set a reasonable width for the dialog
        panel.preferredSize = Dimension(JBUI.scale(650), panel.preferredSize.height)

        return panel
    }

    /**
     * Returns an error for the first required input, in request order, whose field is empty or
     * only whitespace, and anchors it to that field. Null means every required field has text.
     */
    override fun doValidate(): ValidationInfo? {
        // Validate required fields
        request.inputs.forEach { input ->
            if (input.required) {
                val textField = inputFields[input.value]
                if (textField != null && textField.text.isBlank()) {
                    return ValidationInfo("${input.title} is required", textField)
                }
            }
        }
        return null
    }

    /**
     * Maps each input value to the untrimmed text of its field. An optional field left empty maps
     * to an empty string.
     */
    fun getInputValues(): Map<String, String> {
        return inputFields.mapValues { it.value.text }
    }

    /**
     * Returns the first input's field, or null when the request has no inputs.
     */
    override fun getPreferredFocusedComponent(): JComponent? {
        return inputFields.values.firstOrNull()
    }
}
