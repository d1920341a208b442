/*
 * Carries one schema property's name, raw map, description, default, required flag and validation
 * callback.
 */
package com.github.cyvotia.agent.message.elicitation.components

data class FieldConfig(
    val propertyName: String,
    val propertyMap: Map<*, *>,
    val description: String?,
    val defaultValue: Any?,
    val isRequired: Boolean,
    val onValidation: (String) -> Unit
)
