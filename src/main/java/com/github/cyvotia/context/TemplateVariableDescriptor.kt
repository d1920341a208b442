/*
 * Pairs a template variable's name with whether it must be supplied.
 */
package com.github.cyvotia.context

data class TemplateVariableDescriptor(
    val name: String,
    val required: Boolean
)
