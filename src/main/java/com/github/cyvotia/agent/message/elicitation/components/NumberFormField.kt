/*
 * Shows a number or integer schema property as one text field; the companion handler picks this
 * field when the property's type is "number" or "integer". createInputComponent must run before
 * inputComponent, getValue or setValue, since they all read the lateinit text field. getValue and
 * validateInput parse the text in the same way and apply the same minimum and maximum bounds.
 * getValue returns null for blank, unparsable or out-of-range text, while validateInput returns a
 * message saying why.
 */
package com.github.cyvotia.agent.message.elicitation.components

import com.intellij.ui.components.JBTextField

import java.awt.Dimension

import javax.swing.JComponent

/**
 * Number/Integer field component
 */
class NumberFormField(config: FieldConfig) : BaseFormField(config) {
    
    private lateinit var textField: JBTextField
    /**
     * Falls back to "number" when the key is missing or is not a String; only the exact value
     * "integer" switches parsing and display to whole numbers.
     */
    private val type: String = config.propertyMap["type"] as? String ?: "number"
    /**
     * Bounds are inclusive, so a value equal to minimum or maximum passes both getValue and
     * validateInput; a non-Number entry is treated as no bound.
     */
    private val minimum: Number? = config.propertyMap["minimum"] as? Number
    private val maximum: Number? = config.propertyMap["maximum"] as? Number
    
    override val inputComponent: JComponent get() = textField
    
    override fun createInputComponent(): JComponent {
        textField = JBTextField().apply {
            preferredSize = Dimension(300, preferredSize.height)
            
            // Set default value if provided
            config.defaultValue?.let {
                // Integer fields drop the fraction of a numeric default, because toInt truncates
                // toward zero, so a default of 3.9 shows as "3".
                text = if (type == "integer" && it is Number) {
                    it.toInt().toString()
                } else {
                    it.toString()
                }
            }
            
            // Set placeholder if description is available
            config.description?.let {
                if (it.isNotEmpty() && config.defaultValue == null) {
                    // Long descriptions are cut to 47 characters plus "...", so the placeholder is
                    // at most 50 characters; a 60-character description shows its first 47.
                    emptyText.text = if (it.length > 50) it.substring(0, 47) + "..." else it
                }
            }
            
            // Add real-time validation
            document.addDocumentListener(object : javax.swing.event.DocumentListener {
                // Every insert, removal or attribute change in the document calls
                // enableRealTimeValidation.
                override fun insertUpdate(e: javax.swing.event.DocumentEvent?) { enableRealTimeValidation() }
                override fun removeUpdate(e: javax.swing.event.DocumentEvent?) { enableRealTimeValidation() }
                override fun changedUpdate(e: javax.swing.event.DocumentEvent?) { enableRealTimeValidation() }
            })
        }
        
        return textField
    }
    
    override fun getValue(): Any? {
        val textValue = textField.text
        if (textValue.isBlank()) return null
        
        return try {
            val number = if (type == "integer") {
                // For integers, text like "2.5" or a value beyond the Int range throws
                // NumberFormatException, which the catch turns into null rather than a rounded
                // value.
                textValue.toInt() as Number
            } else {
                textValue.toDouble() as Number
            }
            
            // Check range constraints
            val numValue = number.toDouble()
            // Both types are compared as Double, so an integer 5 against a minimum of 5.5 returns
            // null.
            if (minimum != null && numValue < minimum.toDouble()) return null
            if (maximum != null && numValue > maximum.toDouble()) return null
            
            number
        } catch (e: NumberFormatException) {
            null
        }
    }
    
    override fun setValue(value: Any?) {
        textField.text = when {
            value == null -> ""
            // Uses the same formatting as the default value in createInputComponent, so integer
            // fields never show a fraction.
            type == "integer" && value is Number -> value.toInt().toString()
            else -> value.toString()
        }
    }
    
    override fun validateInput(): List<String> {
        val textValue = textField.text
        val errors = mutableListOf<String>()
        
        // Blank text produces no errors, matching getValue's null for blank input.
        if (textValue.isNotBlank()) {
            try {
                val number = if (type == "integer") {
                    textValue.toInt() as Number
                } else {
                    textValue.toDouble() as Number
                }
                
                val numValue = number.toDouble()
                
                // Check range constraints
                minimum?.let { min ->
                    if (numValue < min.toDouble()) {
                        // Integer fields print the bound as a whole number, so a minimum of 10.0
                        // appears as "10" and not "10.0".
                        errors.add("Must be at least ${if (type == "integer") min.toInt() else min}")
                    }
                }
                
                maximum?.let { max ->
                    if (numValue > max.toDouble()) {
                        errors.add("Must be at most ${if (type == "integer") max.toInt() else max}")
                    }
                }
                
            } catch (e: NumberFormatException) {
                errors.add("Invalid ${if (type == "integer") "integer" else "number"} format")
            }
        }
        
        return errors
    }
    
    /**
     * The companion object is itself the FormFieldHandler, so the class name can be passed
     * wherever a handler is expected.
     */
    companion object : FormFieldHandler {
        override fun canHandle(config: FieldConfig): Boolean {
            val type = config.propertyMap["type"] as? String
            return type == "number" || type == "integer"
        }
        
        override fun createField(config: FieldConfig): FormField {
            return NumberFormField(config)
        }
    }
}
