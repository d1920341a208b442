package com.github.cyvotia.agent.message.elicitation.components

/**
 * Interface for handling schema field creation
 */
interface FormFieldHandler {
    /**
     * Determines if this handler can handle the given field configuration
     */
    fun canHandle(config: FieldConfig): Boolean
    
    /**
     * Creates a FormField component for the given field configuration
     */
    fun createField(config: FieldConfig): FormField
}
