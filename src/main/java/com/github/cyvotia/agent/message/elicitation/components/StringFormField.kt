/*
 * Shows a string schema property as one text field; the companion handler turns down the date and
 * date-time formats. createInputComponent builds the lateinit text field and must run before
 * inputComponent, getValue or setValue. getValue and validateInput run the same length and format
 * checks. getValue returns the text only when every check passes and null otherwise, while
 * validateInput adds one message for each failed check. Only the email and uri formats are
 * checked; any other format is accepted.
 */
package com.github.cyvotia.agent.message.elicitation.components

import com.intellij.ui.components.JBTextField

import java.awt.Dimension
import java.util.regex.Pattern

import javax.swing.JComponent

/**
 * String field component with support for various formats and validations
 */
class StringFormField(config: FieldConfig) : BaseFormField(config) {
    
    private lateinit var textField: JBTextField
    private val format: String? = config.propertyMap["format"] as? String
    /**
     * Any Number is accepted and truncated to Int, so a maxLength of 10.9 allows 10 characters.
     */
    private val minLength: Int? = (config.propertyMap["minLength"] as? Number)?.toInt()
    private val maxLength: Int? = (config.propertyMap["maxLength"] as? Number)?.toInt()
    private val emailPattern = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}\$")
    
    override val inputComponent: JComponent get() = textField
    
    override fun createInputComponent(): JComponent {
        textField = JBTextField().apply {
            preferredSize = Dimension(300, preferredSize.height)
            
            // Set default value if provided
            config.defaultValue?.let { text = it.toString() }
            
            // Set placeholder if description is available
            config.description?.let { 
                // The placeholder is set only when there is no default, since default text would
                // fill the field.
                if (it.isNotEmpty() && config.defaultValue == null) {
                    emptyText.text = it
                }
            }
            
            // Add real-time validation
            document.addDocumentListener(object : javax.swing.event.DocumentListener {
                // Every edit to the document calls enableRealTimeValidation.
                override fun insertUpdate(e: javax.swing.event.DocumentEvent?) { enableRealTimeValidation() }
                override fun removeUpdate(e: javax.swing.event.DocumentEvent?) { enableRealTimeValidation() }
                override fun changedUpdate(e: javax.swing.event.DocumentEvent?) { enableRealTimeValidation() }
            })
            
            // Add focus listener for format validation
            if (format != null) {
                // Fields with a format also call enableRealTimeValidation when focus leaves, on
                // top of the per-edit document listener.
                addFocusListener(object : java.awt.event.FocusAdapter() {
                    override fun focusLost(e: java.awt.event.FocusEvent?) {
                        enableRealTimeValidation()
                    }
                })
            }
        }
        
        return textField
    }
    
    override fun getValue(): Any? {
        val textValue = textField.text
        // Blank text returns null before the length checks run, so whitespace-only input is not
        // judged against minLength.
        if (textValue.isBlank()) return null
        
        // Basic length validation
        if (minLength != null && textValue.length < minLength) return null
        // Length counts the raw UTF-16 characters, leading and trailing spaces included.
        if (maxLength != null && textValue.length > maxLength) return null
        
        // Format validation
        if (format != null && !isValidFormat(textValue)) return null
        
        // The text is returned untrimmed, exactly as typed.
        return textValue
    }
    
    override fun setValue(value: Any?) {
        // A null value clears the field.
        textField.text = value?.toString() ?: ""
    }
    
    override fun validateInput(): List<String> {
        val textValue = textField.text
        val errors = mutableListOf<String>()
        
        if (textValue.isNotBlank()) {
            // Length validation
            if (minLength != null && textValue.length < minLength) {
                errors.add("Must be at least $minLength characters")
            }
            
            if (maxLength != null && textValue.length > maxLength) {
                errors.add("Must be at most $maxLength characters")
            }
            
            // Format validation
            if (format != null && !isValidFormat(textValue)) {
                // The message uses the raw format name, for example "Invalid email format".
                errors.add("Invalid $format format")
            }
        }
        
        return errors
    }
    
    private fun isValidFormat(value: String): Boolean {
        // Unknown formats return true, so a format such as "hostname" is accepted without any
        // check.
        return when (format) {
            "email" -> isValidEmail(value)
            "uri" -> isValidUri(value)
            else -> true
        }
    }
    
    private fun isValidEmail(email: String): Boolean {
        return emailPattern.matcher(email).matches()
    }
    
    private fun isValidUri(uri: String): Boolean {
        return try {
            val parsedUri = java.net.URI(uri)
            // Requiring a scheme rejects relative forms such as "/path" or "example.com", while
            // "mailto:x" passes; malformed text throws, and the catch returns false.
            parsedUri.scheme != null && parsedUri.isAbsolute
        } catch (e: Exception) {
            false
        }
    }
    
    companion object : FormFieldHandler {
        override fun canHandle(config: FieldConfig): Boolean {
            val type = config.propertyMap["type"] as? String
            val format = config.propertyMap["format"] as? String
            // A missing format is null, which is not in the list, so a plain string property is
            // handled here.
            return type == "string" && format !in listOf("date", "date-time")
        }
        
        override fun createField(config: FieldConfig): FormField {
            return StringFormField(config)
        }
    }
}
