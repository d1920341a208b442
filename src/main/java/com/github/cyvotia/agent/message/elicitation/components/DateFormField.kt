/*
 * Provides a date input for string properties in ISO year-month-day form: a text field with a
 * button that opens a prompt dialog. createInputComponent assigns both lateinit views, so the
 * value, focus and validation members work only after the container has been built. getValue
 * returns the typed text only when it parses and null otherwise. An unparseable entry in a
 * required field therefore yields both a format error and a required error; the format error is
 * listed first and is the one shown.
 */
package com.github.cyvotia.agent.message.elicitation.components

import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.Dimension
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class DateFormField(config: FieldConfig) : BaseFormField(config) {

    companion object : FormFieldHandler {
        override fun canHandle(config: FieldConfig): Boolean {
            val type = config.propertyMap["type"] as? String
            val format = config.propertyMap["format"] as? String
            // Both conditions must hold; a type or format that is missing or not a String fails
            // the match.
            return type == "string" && format == "date"
        }

        override fun createField(config: FieldConfig): FormField {
            return DateFormField(config)
        }
    }

    private lateinit var panel: JPanel
    private lateinit var textField: JBTextField

    override val inputComponent: JComponent
        get() = panel

    /**
     * Validation is installed on the text field rather than the wrapping panel, so error feedback
     * attaches to the text.
     */
    override fun getActualInputComponent(): JComponent = textField

    override fun createInputComponent(): JComponent {
        panel = JPanel(BorderLayout(4, 0)).apply {
            isOpaque = false
        }

        textField = JBTextField().apply {
            preferredSize = Dimension(
                preferredSize.width,
                preferredSize.height
            )
            emptyText.text = "YYYY-MM-DD"

            // Set default value if provided
            val defaultValue = config.defaultValue
            if (defaultValue != null) {
                // Any non-null default is shown through toString without being checked; a
                // malformed default surfaces as a format error on the first validation. It is set
                // before the listener is added, so it does not trigger validation.
                text = defaultValue.toString()
            }

            // Every edit fires validation, including text set through setValue or the picker.
            document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent?) = enableRealTimeValidation()
                override fun removeUpdate(e: DocumentEvent?) = enableRealTimeValidation()
                override fun changedUpdate(e: DocumentEvent?) = enableRealTimeValidation()
            })
        }

        val calendarButton = JButton("\uD83D\uDCC5").apply {
            preferredSize = Dimension(30, textField.preferredSize.height)
            toolTipText = "Choose date"
            addActionListener { showDatePicker() }
        }

        panel.add(textField, BorderLayout.CENTER)
        panel.add(calendarButton, BorderLayout.EAST)

        if (!config.description.isNullOrEmpty()) {
            panel.toolTipText = config.description
        }

        return panel
    }

    override fun getValue(): Any? {
        val text = textField.text
        // Blank text counts as no value, so a required field reports it as missing.
        if (text.isBlank()) return null

        try {
            // Validate and return in ISO format
            LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE)
            // Returns the original text, not a reformatted one. Strict ISO parsing rejects
            // one-digit months or days and impossible days such as a 30th of February.
            return text
        } catch (e: DateTimeParseException) {
            return null
        }
    }

    override fun setValue(value: Any?) {
        textField.text = value?.toString() ?: ""
    }

    override fun validateInput(): List<String> {
        // DateFormField only does input-specific validation
        // Basic required field validation is handled by BaseFormField.validate()
        val text = textField.text
        val errors = mutableListOf<String>()

        // Blank text is left to the base required check.
        if (text.isNotBlank()) {
            try {
                LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE)
            } catch (e: DateTimeParseException) {
                errors.add("Invalid date format (use YYYY-MM-DD)")
            }
        }

        return errors
    }
    
    override fun requestFocus() {
        textField.requestFocusInWindow()
    }

    private fun showDatePicker() {
        val currentValue = textField.text.takeIf { it.isNotBlank() }

        // Unparseable current text falls back to today's date as the prefilled value.
        val initialDate = try {
            if (currentValue != null) {
                LocalDate.parse(currentValue, DateTimeFormatter.ISO_LOCAL_DATE)
            } else {
                LocalDate.now()
            }
        } catch (e: Exception) {
            // Failed to parse current value, use today
            LocalDate.now()
        }

        // Returns null when the dialog is cancelled.
        val result = JOptionPane.showInputDialog(
            panel,
            "Enter date (YYYY-MM-DD):",
            initialDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
        )

        if (result != null) {
            // Text that does not parse is dropped, and the previous value stays in place.
            try {
                LocalDate.parse(result, DateTimeFormatter.ISO_LOCAL_DATE)
                textField.text = result
                enableRealTimeValidation()
            } catch (e: Exception) {
                // Invalid format, ignore
            }
        }
    }
}
