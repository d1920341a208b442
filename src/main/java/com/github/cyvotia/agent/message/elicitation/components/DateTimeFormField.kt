/*
 * Builds the form field for string properties with format date-time: a text field with a button
 * beside it that opens a plain text input dialog, both held in one panel. Incoming values pass
 * through formatToUtc, which leaves text that isValidUtcFormat accepts as it is, turns an ISO
 * local date-time into millisecond text ending in Z, and returns anything else unchanged.
 * validateInput reports one error for non-blank text that fails isValidUtcFormat.
 * createInputComponent must run before any other member is used, because panel and textField are
 * only assigned there.
 */
package com.github.cyvotia.agent.message.elicitation.components

import com.intellij.ui.components.JBTextField

import java.awt.BorderLayout
import java.awt.Dimension
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class DateTimeFormField(config: FieldConfig) : BaseFormField(config) {
    /**
     * lateinit, so reading panel or textField before createInputComponent throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var panel: JPanel
    private lateinit var textField: JBTextField

    override val inputComponent: JComponent
        get() = panel

    /**
     * Returns the inner text field, while inputComponent returns the wrapping panel.
     */
    override fun getActualInputComponent(): JComponent = textField

    override fun createInputComponent(): JComponent {
        panel = JPanel(BorderLayout(4, 0))
        panel.isOpaque = false

        textField = JBTextField().apply {
            // Fixes the preferred size at the value computed here, before any default text is set.
            preferredSize = Dimension(preferredSize.width, preferredSize.height)
            emptyText.text = "YYYY-MM-DDTHH:MM:SS.SSSZ"
            // A default such as a local value ending in T10:30 is shown as T10:30:00.000Z.
            config.defaultValue?.let { text = formatToUtc(it.toString()) }
            // Every insert, removal or attribute change calls enableRealTimeValidation.
            document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent) = enableRealTimeValidation()
                override fun removeUpdate(e: DocumentEvent) = enableRealTimeValidation()
                override fun changedUpdate(e: DocumentEvent) = enableRealTimeValidation()
            })
        }

        val button = JButton("\uD83D\uDCC5").apply {
            // 30 pixels wide and as tall as the text field, so both line up in the BorderLayout
            // row.
            preferredSize = Dimension(30, textField.preferredSize.height)
            toolTipText = "Choose date and time"
            addActionListener { showDateTimePicker() }
        }

        panel.add(textField, BorderLayout.CENTER)
        panel.add(button, BorderLayout.EAST)

        if (!config.description.isNullOrEmpty()) {
            panel.toolTipText = config.description
        }

        return panel
    }

    /**
     * Blank text gives null, so an empty field reports no value.
     */
    override fun getValue(): Any? = textField.text.takeIf { it.isNotBlank() }

    override fun setValue(value: Any?) {
        // null clears the field; any other value is shown as the text formatToUtc returns for its
        // string form.
        textField.text = value?.let { formatToUtc(it.toString()) } ?: ""
    }

    override fun validateInput(): List<String> {
        val text = textField.text
        val errors = mutableListOf<String>()

        // Blank text gives no error here; only non-blank text is format-checked.
        if (text.isNotBlank() && !isValidUtcFormat(text)) {
            errors += "Invalid UTC date-time format (expected YYYY-MM-DDTHH:MM:SS.SSSZ)"
        }

        return errors
    }

    override fun requestFocus() {
        textField.requestFocusInWindow()
    }

    private fun showDateTimePicker() {
        // Without text, the dialog starts from the current UTC time; its fraction, such as
        // .123456789, is cut to .123Z by formatToUtc.
        val currentValue = textField.text.takeIf { it.isNotBlank() }
            ?: formatToUtc(LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))

        val input = JOptionPane.showInputDialog(
            panel,
            "Enter date-time (YYYY-MM-DDTHH:MM:SS.SSSZ):",
            currentValue
        )

        // showInputDialog returns null when the dialog is cancelled, and then nothing changes.
        if (input != null) {
            // Validate the UTC format before setting
            if (isValidUtcFormat(input)) {
                textField.text = input
                enableRealTimeValidation()
            } else {
                // Rejected input leaves the field text unchanged.
                JOptionPane.showMessageDialog(
                    panel,
                    "Invalid UTC date-time format. Please use YYYY-MM-DDTHH:MM:SS.SSSZ format.",
                    "Invalid Format",
                    JOptionPane.WARNING_MESSAGE
                )
            }
        }
    }

    private fun formatToUtc(input: String): String {
        return try {
            if (isValidUtcFormat(input)) {
                input
            } else {
                // Reached only for text without a trailing Z or without a dot; a parse failure
                // jumps to the catch.
                val dateTime = LocalDateTime.parse(input, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                // Convert to UTC timezone to maintain instant
                val instant = dateTime.atZone(ZoneOffset.UTC).toInstant()
                val utcZoned = instant.atZone(ZoneOffset.UTC)
                // SSS prints milliseconds only, so finer digits are dropped.
                utcZoned.format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                )
            }
        } catch (e: Exception) {
            // Unparsable text comes back unchanged, and validateInput then reports it.
            input
        }
    }

    private fun isValidUtcFormat(text: String): Boolean {
        return try {
            // A trailing Z and a dot are both required, so text ending in :00Z with no fraction is
            // rejected.
            if (!text.endsWith("Z") || !text.contains(".")) return false
            // Drop the 'Z' and the fractional part, then check the rest is a valid ISO local date-time
            val dateTimePart = text.dropLast(1).substringBefore(".")
            java.time.LocalDateTime.parse(dateTimePart, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object : FormFieldHandler {
        override fun canHandle(config: FieldConfig): Boolean {
            // Non-string type or format values make the cast give null, so the field is not used.
            val type = config.propertyMap["type"] as? String
            val format = config.propertyMap["format"] as? String
            return type == "string" && format == "date-time"
        }

        override fun createField(config: FieldConfig): FormField {
            return DateTimeFormField(config)
        }
    }
}
