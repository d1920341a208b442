/*
 * Builds a combo box form field for schema properties that list enum values: the first item is an
 * empty choice, followed by a label for each non-null enum value. A label comes from enumNames at
 * the same index when present, otherwise from the value's text. getValue maps the selected index
 * back into enumValues, and setValue and the default map a value to its label.
 */
package com.github.cyvotia.agent.message.elicitation.components

import com.intellij.openapi.ui.ComboBox

import javax.swing.JComponent

class EnumFormField(
    config: FieldConfig
) : BaseFormField(config) {
    private lateinit var comboBox: ComboBox<String>
    /**
     * A missing or non-list enum gives an empty list, a case canHandle already rejects.
     */
    private val enumValues: List<*> = config.propertyMap["enum"] as? List<*> ?: emptyList<Any>()
    private val enumNames: List<*>? = config.propertyMap["enumNames"] as? List<*>

    override val inputComponent: JComponent
        get() = comboBox

    override fun createInputComponent(): JComponent {
        comboBox = ComboBox<String>().apply {
            // The empty first item lets index 0 mean no selection.
            addItem("")
            enumValues.forEachIndexed { index, value ->
                value?.let {
                    addItem(
                        enumNames?.getOrNull(index)?.toString()
                            ?: value.toString()
                    )
                }
            }
            config.defaultValue?.let { defaultValue ->
                val index = enumValues.indexOf(defaultValue.toString())
                if (index >= 0) {
                    // With enum a, b and enumNames Alpha, Beta, default b gives index 1 and
                    // selects Beta.
                    selectedItem = enumNames?.getOrNull(index)?.toString() ?: defaultValue.toString()
                }
            }
            addActionListener { enableRealTimeValidation() }
        }
        return comboBox
    }

    override fun getValue(): Any? {
        // Selecting the third item gives 2 - 1 = 1, so enumValues[1] is returned; the empty item
        // gives -1 and null.
        val selectedIndex = comboBox.selectedIndex - 1 // Account for the empty option
        return if (selectedIndex >= 0 && selectedIndex < enumValues.size) {
            enumValues[selectedIndex].toString()
        } else {
            null
        }
    }


    override fun setValue(value: Any?) {
        if (value != null) {
            val valueIndex = enumValues.indexOf(value.toString())
            if (valueIndex >= 0) {
                // A value not in enumValues leaves the current selection unchanged.
                comboBox.selectedItem = enumNames?.getOrNull(valueIndex)?.toString() ?: value.toString()
            }
        } else {
            comboBox.selectedIndex = 0 // Select empty option
        }
    }


    /**
     * Only listed choices or the empty item can be picked, so no errors are produced.
     */
    override fun validateInput(): List<String> = emptyList()

    companion object : FormFieldHandler {
        override fun canHandle(config: FieldConfig): Boolean {
            val enumValues = config.propertyMap["enum"] as? List<*>
            // FormFieldFactory checks EnumFormField first, so any property with a non-empty enum
            // list becomes a combo box.
            return enumValues != null && enumValues.isNotEmpty()
        }

        override fun createField(config: FieldConfig): FormField {
            return EnumFormField(config)
        }
    }
}
