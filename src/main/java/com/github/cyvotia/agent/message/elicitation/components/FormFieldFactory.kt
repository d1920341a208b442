package com.github.cyvotia.agent.message.elicitation.components

class FormFieldFactory {
    // The first handler that accepts a config wins, so order matters
    private val handlers: List<FormFieldHandler> = listOf(
        EnumFormField,
        BooleanFormField,
        DateFormField,
        DateTimeFormField,
        NumberFormField,
        StringFormField      // keep this last
    )

    /**
     * Throws when no handler accepts the config.
     */
    fun createField(config: FieldConfig): FormField {
        return handlers.firstOrNull { it.canHandle(config) }?.createField(config)
            ?: throw IllegalStateException("Cannot handle unsupported schema configuration for ${config.propertyName}")
    }
}
